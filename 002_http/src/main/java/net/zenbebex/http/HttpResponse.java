/*
 * Holds a status code, body text and header map, the latter two filled by package-private chained
 * setters after construction.
 */
package net.zenbebex.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private final int code;
    private String payload;
    private Map<String, List<String>> headers;

    public HttpResponse(int httpCode) {
        this.code = httpCode;
    }

    public int code() {
        return code;
    }

    HttpResponse payload(String payload) {
        this.payload = payload;
        return this;
    }

    public String payload() {
        return payload;
    }

    HttpResponse headers(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Returns the first value for the name, or null when no headers were set, the name is absent
     * or its value list is empty.
     */
    public String getHeader(String headerName) {
        if (null == headers) {
            return null;
        }
        List<String> values = headers.get(headerName);
        if (null != values && !values.isEmpty()) {
            return values.get(0);
        }
        return null;
    }
}
