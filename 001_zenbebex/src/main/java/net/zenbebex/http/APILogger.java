/*
 * Pluggable sink that receives each finished request log record as one JSON string.
 */
package net.zenbebex.http;

/**
 *
 * 用户自定义日志记录
 *
 */
public interface APILogger {

    void write(String logContent);

}
