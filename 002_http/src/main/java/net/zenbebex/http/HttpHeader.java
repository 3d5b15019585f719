/*
 * Shares the Content-Type header name as a constant for callers.
 */
package net.zenbebex.http;

public interface HttpHeader {
    String CONTENT_TYPE = "Content-Type";
}
