/*
 * Sends one HTTP request per call through HttpURLConnection and returns the status code, body text
 * and header map as an HttpResponse. The public verb methods all go through call, which sets
 * method, redirect policy and headers, writes an optional body, then reads the input or error
 * stream by status. The same charset encodes the request body and decodes the response.
 */
package net.zenbebex.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient {

    private final boolean followRedirect;
    private final Charset charset;

    public HttpClient(boolean followRedirect, Charset charset) {
        this.followRedirect = followRedirect;
        this.charset = charset;
    }

    /**
     * Defaults to not following redirects and to UTF-8 text.
     */
    public HttpClient() {
        this(false, StandardCharsets.UTF_8);
    }

    public HttpResponse put(String url, Map<String, String> headers, String payload) throws IOException {
        return call(url, "PUT", headers, payload);
    }

    public HttpResponse delete(String url, Map<String, String> headers, String payload) throws IOException {
        return call(url, "DELETE", headers, payload);
    }

    public HttpResponse post(String url, Map<String, String> headers, String payload) throws IOException {
        return call(url, "POST", headers, payload);
    }

    public HttpResponse get(String url) throws IOException {
        return get(url, null);
    }

    public HttpResponse get(String url, Map<String, String> headers) throws IOException {
        // GET passes a null payload, so it never sends a body.
        return call(url, "GET", headers, null);
    }

    private HttpResponse call(String url, String method, Map<String, String> headers, String payload) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(followRedirect);
        // A null or empty map sends no custom headers.
        if (null != headers && !headers.isEmpty()) {
            headers.forEach((h, v) -> conn.setRequestProperty(h,v));
        }
        if (null != payload) {
            // setDoOutput must precede getOutputStream, or the connection refuses to open it; an
            // empty payload still sends a zero-length body.
            conn.setDoOutput(true);
            conn.getOutputStream().write(payload.getBytes(charset));
        }

        // Only 2xx codes read the input stream; any other code reads the error stream, which may
        // be null and then gives a null payload.
        int respCode = conn.getResponseCode();
        // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so 299 takes this branch and 300 does not.
        if (HttpURLConnection.HTTP_OK <= respCode && respCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            return new HttpResponse(respCode)
                    .payload(getData(conn.getInputStream()))
                    .headers(conn.getHeaderFields());
        }

        return new HttpResponse(respCode)
                .payload(getData(conn.getErrorStream()))
                .headers(conn.getHeaderFields());
    }

    /**
     * Concatenates lines without their terminators, so "a\nb" becomes "ab"; try-with-resources
     * closes the stream afterward.
     */
    private String getData(InputStream is) throws IOException {
        if (null == is) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset))) {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
