/*
 * Wraps one servlet request and response pair for an API handler and builds a JSON log record for
 * that request. The record gets startTime at construction, collects fields from the log methods
 * and the response helpers, and is finished by log(), which adds endTime and passes the text to
 * the registered APILogger, or to slf4j if none is registered. Response helpers set the status,
 * headers and an optional UTF-8 body, and in debug mode also copy these into the record. The
 * request body is read once and cached, and credentials and other values are carried as request
 * attributes.
 */
package net.zenbebex.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zenbebex.json.JsonArray;
import net.zenbebex.json.JsonObject;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API请求相关操作接口
 *
 */
public final class APIContext {

    /**
     * Used by log() only when no APILogger has been registered.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(APIContext.class);

    //保留log content field tags
    private static final String START_TIME = "startTime", END_TIME = "endTime", ERROR_DESCRIPTION = "errDesc", UTF8_CHARSET = "UTF-8",
            LOCATION_HEADER_LOG_FIELD = "locationHeader", ETAG_HEADER_LOG_FIELD = "etagHeader",
            WWW_AUTHENTICATE_HEADER_LOG_FIELD = "wwwAuthenticateHeader", HTTP_RESPONSE_CODE = "httpRespCode", RESPONSE_PAYLOAD = "respPayload",
            ERROR_PAYLOAD = "errPayload", RESPONSE_CODE = "respCode", CREDENTIAL = "credentail";

    /**
     * Static, so one logger is shared by every context. registerLogger sets it at most once, and
     * nothing here clears it.
     */
    private static APILogger API_LOGGER;
    /**
     * Static and never reset once enableDebug runs. It decides whether the helpers copy status,
     * headers and payloads into the log record.
     */
    private static boolean IS_DEBUG;

    /**
     * Both objects belong to this single request, so a context should not be reused across
     * requests.
     */
    private final HttpServletRequest req;
    private final HttpServletResponse resp;

    /**
     * Accumulates every logged field for this request. The constant names above are the keys the
     * helpers write, and caller-chosen names passed to log() share the same record.
     */
    private final JsonObject logBuilder;

    /**
     * Set before the body is read, so a read that throws is never retried. Later calls then return
     * a null payload.
     */
    private volatile boolean readPayload = false;
    /**
     * Each parsed form is cached separately. Asking for an object and then for a Document parses
     * the same raw text twice.
     */
    private JsonObject payloadAsJsonObj;
    private Document payloadAsDoc;
    private JsonArray payloadAsJsonArray;
    /**
     * Stays null when the body is empty, which makes every reqPayloadAs method return null.
     */
    private String rawPayload;
    /**
     * Lazily filled by pathInfo(); null means it has not been computed yet.
     */
    private String[] extraPaths = null;

    /**
     *
     * Construct
     *
     * @param req
     * @param resp
     */
    APIContext(HttpServletRequest req, HttpServletResponse resp) {
        // Package-private, so only code in this package creates contexts.
        this.req = req;
        this.resp = resp;

        // The start time is stamped here, so the logged duration begins when the context is
        // created, not when the handler starts.
        this.logBuilder = new JsonObject().set(START_TIME, System.currentTimeMillis());
    }

    /**
     * Synchronized so two threads cannot both pass the null check. A second registration throws
     * IllegalStateException instead of silently replacing the first logger.
     */
    public static final synchronized void registerLogger(APILogger apiLogger) {
        if (null != API_LOGGER) {
            throw new IllegalStateException("API_LOGGER already set");
        }

        API_LOGGER = apiLogger;
    }

    /**
     * 设置调试开启
     */
    public static final void enableDebug() {
        // One-way switch with no matching disable. It should run before requests are served,
        // because the field is read without synchronization.
        IS_DEBUG = true;
    }

    /**
     *
     * @return request ID
     */
    public final String reqId() {
        // Returns null when the client sent no X-Request-ID header; nothing here generates an ID.
        return req.getHeader("X-Request-ID");
    }

    /**
     * Each log overload returns this, so calls chain, for example ctx.log("user", id).log("count",
     * 3).
     */
    public final APIContext log(String name, String value) {
        logBuilder.set(name, value);
        return this;
    }

    public final APIContext log(String name, int value) {
        logBuilder.set(name, value);
        return this;
    }

    public final APIContext log(String name, long value) {
        logBuilder.set(name, value);
        return this;
    }

    public final APIContext log(String name, boolean value) {
        logBuilder.set(name, value);
        return this;
    }

    public final APIContext log(String name, JsonObject value) {
        logBuilder.set(name, value);
        return this;
    }

    public final APIContext log(String name, JsonArray value) {
        logBuilder.set(name, value);
        return this;
    }

    /**
     * Writes under the same errDesc key that badRequest, forbidden and the unprocessableEntity
     * helpers use.
     */
    public final APIContext logErr(String errDesc) {
        logBuilder.set(ERROR_DESCRIPTION, errDesc);
        return this;
    }

    /**
     * 记录http请求参数
     *
     * @param paramName
     * @return
     */
    public final APIContext logParam(String paramName) {
        // Records getParameter's value, which is the first value for a repeated parameter and null
        // when the parameter is absent.
        logBuilder.set(paramName, req.getParameter(paramName));
        return this;
    }

    /**
     *
     * @return request path
     */
    public final String reqPath() {
        // Drops only the first character of the URI, so "/api/users" becomes "api/users". The
        // query string is not part of getRequestURI.
        return req.getRequestURI().substring(1);
    }

    /**
     * Splits the servlet path info into segments and caches them. For example, "/a/b" gives
     * ["a","b"], "/" gives an empty array, and "/a/" gives ["a"] because split drops trailing
     * empty strings. A null path info returns null and is not cached, so it is looked up again on
     * each call.
     */
    public final String[] pathInfo() {
        if (null == extraPaths) {
            String pathInfo = req.getPathInfo();
            if (null == pathInfo) {
                return null;
            }

            if (pathInfo.length() == 1) {
                extraPaths = new String[0];
            } else {
                extraPaths = pathInfo.substring(1).split("/");
            }
        }

        return extraPaths;
    }

    /**
     *
     *
     * @return request payload as Json object
     */
    public final JsonObject reqPayloadAsJsonObject() {
        // Parses the raw body on first use and caches the result. An empty body returns null and
        // caches nothing. Parse errors come from JsonObject.parse unchanged.
        if (null == payloadAsJsonObj) {
            String payload = rawReqPayload();
            if (null == payload) {
                return null;
            }

            payloadAsJsonObj = JsonObject.parse(payload);
        }

        return payloadAsJsonObj;
    }

    /**
     *
     *
     * @return request payload as doc
     */
    public final Document reqPayloadAsDoc() {
        // Same caching as the JsonObject variant, but it parses with BSON's Document.parse.
        if (null == payloadAsDoc) {
            String payload = rawReqPayload();
            if (null == payload) {
                return null;
            }

            payloadAsDoc = Document.parse(payload);
        }

        return payloadAsDoc;
    }

    /**
     *
     *
     * @return request payload as Json array
     */
    public final JsonArray reqPayloadAsJsonArray() {
        // Same caching pattern, for a body whose top level is a JSON array.
        if (null == payloadAsJsonArray) {
            String payload = rawReqPayload();
            if (null == payload) {
                return null;
            }

            payloadAsJsonArray = JsonArray.parse(payload);
        }

        return payloadAsJsonArray;
    }

    //<editor-fold defaultstate="collapsed" desc="http respons code 2xx">
    /**
     * 200 OK
     *
     * @param respPayload
     */
    public final void ok(String respPayload) {
        // Status and character encoding are set before getWriter, because the servlet writer takes
        // its encoding when it is obtained. An IOException is rethrown unchecked, and the debug
        // fields are recorded only after the print succeeds.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(respPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_OK)
                        .set(RESPONSE_PAYLOAD, respPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * 200 OK
     *
     * @param respPayload
     * @return
     */
    public final APIContext ok(JsonObject respPayload) {
        // Sets the JSON content type before delegating, because the String overload obtains the
        // writer. A null payload throws NullPointerException at toString.
        resp.setContentType("application/json");
        ok(respPayload.toString());
        return this;
    }

    /**
     * 200 OK
     *
     * @param respPayload
     * @return
     */
    public final APIContext ok(Document respPayload) {
        // Serializes the Document compactly through docToStr before writing it.
        resp.setContentType("application/json");
        ok(docToStr(respPayload));
        return this;
    }

    /**
     * 200 OK
     *
     * @param respPayload
     * @return
     */
    public final APIContext ok(JsonArray respPayload) {
        resp.setContentType("application/json");
        ok(respPayload.toString());
        return this;
    }

    /**
     * 201 CREATED
     *
     * @param location
     */
    public final void created(String location) {
        // Sends no body. The Location value is copied into the log only in debug mode.
        resp.setStatus(HttpServletResponse.SC_CREATED);
        resp.setHeader("Location", location);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_CREATED)
                    .set(LOCATION_HEADER_LOG_FIELD, location);
        }
    }

    /**
     * 201 CREATED
     *
     * @param location
     * @param etag
     */
    public final void created(String location, String etag) {
        // Like created(location), but also sends an ETag header so the client gets the new version
        // tag without another request.
        resp.setStatus(HttpServletResponse.SC_CREATED);
        resp.setHeader("Location", location);
        resp.setHeader("ETag", etag);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_CREATED)
                    .set(LOCATION_HEADER_LOG_FIELD, location)
                    .set(ETAG_HEADER_LOG_FIELD, etag);
        }
    }

    /**
     * 202 ACCEPTED
     */
    public final void accepted() {
        // Sets the status only, with no body or headers.
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_ACCEPTED);
        }
    }

    /**
     * 204 NO CONTENT
     */
    public final void noContent() {
        // Bodyless 204; nothing is written to the response.
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * 204 NO CONTENT with ETag header
     *
     * @param etag
     */
    public final void noContent(String etag) {
        // Bodyless 204 that still reports the resource's current ETag.
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        resp.setHeader("ETag", etag);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_NO_CONTENT)
                    .set(ETAG_HEADER_LOG_FIELD, etag);
        }
    }

    /**
     * 302 FOUND
     *
     * @param location
     */
    public final void found(String location) {
        // Redirect by status plus Location header; no body is written.
        resp.setStatus(HttpServletResponse.SC_FOUND);
        resp.setHeader("Location", location);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_FOUND)
                    .set(LOCATION_HEADER_LOG_FIELD, location);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="http respons code 4xx">
    /**
     *
     * 400 BAD REQUEST
     *
     * @param errDesc
     *
     * @throws IOException
     */
    public final void badRequest(String errDesc) throws IOException {
        // The error description is logged even outside debug mode, but it is never sent to the
        // client; the response has only a status and charset.
        logBuilder.set(ERROR_DESCRIPTION, errDesc);

        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        resp.setCharacterEncoding(UTF8_CHARSET);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     *
     * 401 UNAUTHORIZED
     *
     * @param wwwAuthenticateHeader
     * @param errPayload
     */
    public final void unauthorized(String wwwAuthenticateHeader, String errPayload) {
        // Same body-writing pattern as ok(String), with an added WWW-Authenticate header telling
        // the client how to authenticate.
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        resp.setHeader("WWW-Authenticate", wwwAuthenticateHeader);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_UNAUTHORIZED)
                        .set(WWW_AUTHENTICATE_HEADER_LOG_FIELD, wwwAuthenticateHeader)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 401 UNAUTHORIZED
     *
     * @param wwwAuthenticateHeader
     * @param errPayload
     * @return
     */
    public final APIContext unauthorized(String wwwAuthenticateHeader, Document errPayload) {
        // The content type is set first because the delegate obtains the writer.
        resp.setContentType("application/json");
        unauthorized(wwwAuthenticateHeader, docToStr(errPayload));
        return this;
    }

    /**
     * 401 UNAUTHORIZED
     *
     * @param wwwAuthenticateHeader
     * @param errPayload
     * @return
     */
    public final APIContext unauthorized(String wwwAuthenticateHeader, JsonObject errPayload) {
        resp.setContentType("application/json");
        unauthorized(wwwAuthenticateHeader, errPayload.toString());
        return this;
    }

    /**
     * 401 UNAUTHORIZED
     *
     * @param wwwAuthenticateHeader
     */
    public final void unauthorized(String wwwAuthenticateHeader) {
        // Challenge-only variant, with a header and no body.
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        resp.setHeader("WWW-Authenticate", wwwAuthenticateHeader);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_UNAUTHORIZED)
                    .set(WWW_AUTHENTICATE_HEADER_LOG_FIELD, wwwAuthenticateHeader);
        }
    }

    /**
     * 403 FORBIDDEN
     */
    public final void forbidden(String errDesc) {
        // Like badRequest, the description goes only to the log and the response has no body.
        logBuilder.set(ERROR_DESCRIPTION, errDesc);
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * 404 NOT FOUND
     *
     * @param errPayload
     */
    public final void notFound(String errPayload) {
        // Writes the given text as the body, with the same unchecked rethrow on IOException as
        // ok(String).
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_NOT_FOUND)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 404 NOT FOUND
     *
     * @param errPayload
     * @return
     */
    public final APIContext notFound(Document errPayload) {
        resp.setContentType("application/json");
        notFound(docToStr(errPayload));
        return this;
    }

    /**
     * 404 NOT FOUND
     *
     * @param errPayload
     * @return
     */
    public final APIContext notFound(JsonObject errPayload) {
        resp.setContentType("application/json");
        notFound(errPayload.toString());
        return this;
    }

    /**
     * 404 NOT FOUND
     */
    public final void notFound() {
        // Status-only 404 with no body.
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * 409 CONFLICT
     *
     * @param errPayload
     */
    public final void conflict(String errPayload) {
        // Writes the conflict description as a UTF-8 body.
        resp.setStatus(HttpServletResponse.SC_CONFLICT);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_CONFLICT)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 409 CONFLICT
     *
     * @param errPayload
     * @return
     */
    public final APIContext conflict(Document errPayload) {
        resp.setContentType("application/json");
        conflict(docToStr(errPayload));
        return this;
    }

    /**
     * 409 CONFLICT
     *
     * @param errPayload
     * @return
     */
    public final APIContext conflict(JsonObject errPayload) {
        resp.setContentType("application/json");
        conflict(errPayload.toString());
        return this;
    }

    /**
     * 410 GONE
     *
     * @param errPayload
     */
    public final void gone(String errPayload) {
        // Only String and JsonObject payload overloads exist for 410.
        resp.setStatus(HttpServletResponse.SC_GONE);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_GONE)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 410 GONE
     *
     * @param errPayload
     * @return
     */
    public final APIContext gone(JsonObject errPayload) {
        resp.setContentType("application/json");
        gone(errPayload.toString());
        return this;
    }

    /**
     * 412 PRECONDITION FAILED
     *
     * @param errPayload
     */
    public final void preconditionFailed(String errPayload) {
        // Writes the description as the body; the bodyless overload below sets only the status.
        resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_PRECONDITION_FAILED)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 412 PRECONDITION FAILED
     *
     * @param errPayload
     * @return
     */
    public final APIContext preconditionFailed(Document errPayload) {
        resp.setContentType("application/json");
        preconditionFailed(docToStr(errPayload));
        return this;
    }

    /**
     * 412 PRECONDITION FAILED
     *
     * @param errPayload
     * @return
     */
    public final APIContext preconditionFailed(JsonObject errPayload) {
        resp.setContentType("application/json");
        preconditionFailed(errPayload.toString());
        return this;
    }

    /**
     * 412 PRECONDITION FAILED
     */
    public final void preconditionFailed() {
        resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_PRECONDITION_FAILED);
        }
    }

    /**
     * 415 UNSUPPORTED MEDIA TYPE
     *
     * @param errPayload
     */
    public final void unsupportedMediaType(String errPayload) {
        // Writes the description as the body, like the other error helpers.
        resp.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 415 UNSUPPORTED MEDIA TYPE
     *
     * @param errPayload
     * @return
     */
    public final APIContext unsupportedMediaType(Document errPayload) {
        resp.setContentType("application/json");
        unsupportedMediaType(docToStr(errPayload));
        return this;
    }

    /**
     * 415 UNSUPPORTED MEDIA TYPE
     *
     * @param errPayload
     * @return
     */
    public final APIContext unsupportedMediaType(JsonObject errPayload) {
        resp.setContentType("application/json");
        unsupportedMediaType(errPayload.toString());
        return this;
    }

    /**
     * 415 UNSUPPORTED MEDIA TYPE
     */
    public final void unsupportedMediaType() {
        resp.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
        }
    }

    /**
     *
     * 422 Unprocessable Entity
     *
     * @param errDesc
     * @param errPayload
     * @throws IOException
     */
    public final void unprocessableEntity(String errDesc, String errPayload) throws IOException {
        logBuilder.set(ERROR_DESCRIPTION, errDesc);

        // 422 is a literal because HttpServletResponse has no named constant for it.
        resp.setStatus(422);
        resp.setCharacterEncoding(UTF8_CHARSET);
        // Unlike the other body-writing helpers, this one lets an IOException from the writer
        // propagate to the caller.
        resp.getWriter().print(errPayload);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, 422)
                    .set(ERROR_PAYLOAD, errPayload);
        }
    }

    /**
     *
     * 422 Unprocessable Entity
     *
     * @param errPayload
     * @return
     */
    public final APIContext unprocessableEntity(JsonObject errPayload) {
        resp.setContentType("application/json");
        try {
            // Passes null as the description, so the only detail recorded is the payload, and only
            // in debug mode. The IOException is wrapped because this overload declares none.
            unprocessableEntity(null, errPayload.toString());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return this;
    }

    /**
     *
     * 422 Unprocessable Entity
     *
     * @param errPayload
     * @return
     */
    public final APIContext unprocessableEntity(Document errPayload) {
        resp.setContentType("application/json");
        try {
            // Same as the JsonObject overload, with the Document serialized by docToStr.
            unprocessableEntity(null, docToStr(errPayload));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return this;
    }

    /**
     *
     * 422 Unprocessable Entity
     *
     * @param errDesc
     */
    public final void unprocessableEntity(String errDesc) {
        // Description-only variant: logged, not sent, and no body is written.
        logBuilder.set(ERROR_DESCRIPTION, errDesc);

        resp.setStatus(422);
        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, 422);
        }
    }

    /**
     * 423 LOCKED
     *
     * @param errPayload
     */
    public final void locked(String errPayload) {
        // 423 is written as a literal because the servlet constants have no entry for it.
        resp.setStatus(423);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, 423)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 423 LOCKED
     *
     * @param errPayload
     * @return
     */
    public final APIContext locked(Document errPayload) {
        resp.setContentType("application/json");
        locked(docToStr(errPayload));
        return this;
    }

    /**
     * 423 LOCKED
     *
     * @param errPayload
     * @return
     */
    public final APIContext locked(JsonObject errPayload) {
        resp.setContentType("application/json");
        locked(errPayload.toString());
        return this;
    }

    /**
     * 423 LOCKED
     */
    public final void locked() {
        resp.setStatus(423);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, 423);
        }
    }

    /**
     * 429 TOO MANY REQUESTS
     *
     * @param errPayload
     */
    public final void tooManyRequests(String errPayload) {
        // 429 is also a literal with no servlet constant. The body carries the caller's text.
        resp.setStatus(429);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, 429)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 429 TOO MANY REQUESTS
     *
     * @param errPayload
     * @return
     */
    public final APIContext tooManyRequests(Document errPayload) {
        resp.setContentType("application/json");
        tooManyRequests(docToStr(errPayload));
        return this;
    }

    /**
     * 429 TOO MANY REQUESTS
     *
     * @param errPayload
     * @return
     */
    public final APIContext tooManyRequests(JsonObject errPayload) {
        resp.setContentType("application/json");
        tooManyRequests(errPayload.toString());
        return this;
    }

    /**
     * 429 TOO MANY REQUESTS
     */
    public final void tooManyRequests() {
        resp.setStatus(429);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, 429);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="http respons code 5xx">
    /**
     * 500 INTERNAL SERVER ERROR
     *
     * @param errPayload
     */
    public final void internalServerError(String errPayload) {
        // Writes the error text as the body, like the 4xx helpers.
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 500 INTERNAL SERVER ERROR
     *
     * @param errPayload
     * @return
     */
    public final APIContext internalServerError(Document errPayload) {
        resp.setContentType("application/json");
        internalServerError(docToStr(errPayload));
        return this;
    }

    /**
     * 500 INTERNAL SERVER ERROR
     *
     * @param errPayload
     * @return
     */
    public final APIContext internalServerError(JsonObject errPayload) {
        resp.setContentType("application/json");
        internalServerError(errPayload.toString());
        return this;
    }

    /**
     * 500 INTERNAL SERVER ERROR
     */
    public final void internalServerError() {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 503 SERVICE UNAVAILABLE
     *
     * @param errPayload
     */
    public final void serviceUnavailable(String errPayload) {
        // Writes the error text as a UTF-8 body with a 503 status.
        resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        resp.setCharacterEncoding(UTF8_CHARSET);
        try {
            resp.getWriter().print(errPayload);

            if (IS_DEBUG) {
                logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
                        .set(ERROR_PAYLOAD, errPayload);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 503 SERVICE UNAVAILABLE
     *
     * @param errPayload
     * @return
     */
    public final APIContext serviceUnavailable(Document errPayload) {
        resp.setContentType("application/json");
        serviceUnavailable(docToStr(errPayload));
        return this;
    }

    /**
     * 503 SERVICE UNAVAILABLE
     *
     * @param errPayload
     * @return
     */
    public final APIContext serviceUnavailable(JsonObject errPayload) {
        resp.setContentType("application/json");
        serviceUnavailable(errPayload.toString());
        return this;
    }

    /**
     * 503 SERVICE UNAVAILABLE
     */
    public final void serviceUnavailable() {
        resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

        if (IS_DEBUG) {
            logBuilder.set(HTTP_RESPONSE_CODE, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }
    }
    //</editor-fold>

    /**
     * 获取http请求方法
     *
     * @return - http请求方法
     */
    public final String httpMethod() {
        return req.getMethod();
    }

    /**
     * 获取http响应码
     *
     * @return - http响应码
     */
    public final int httpRespCode() {
        // Returns whatever status is currently on the response, which is the last one a helper set
        // or the container's default.
        return resp.getStatus();
    }

    /**
     * 获取http请求Header
     *
     * @param headerName
     * @return
     */
    public final String header(String headerName) {
        return req.getHeader(headerName);
    }

    public final String param(String paramName) {
        return req.getParameter(paramName);
    }

    /**
     * Records an application-level result code as a string, kept apart from the HTTP status.
     */
    public final void respCode(String respCode) {
        logBuilder.set(RESPONSE_CODE, respCode);
    }

    /**
     * write log
     */
    final void log() {
        // Stamps endTime on every call, so calling it twice emits two records with different end
        // times. The logger is checked at call time, so a logger registered later is used for
        // later requests.
        if (null != API_LOGGER) {
            API_LOGGER.write(logBuilder.set(END_TIME, System.currentTimeMillis()).toString());
        } else {
            LOGGER.info(logBuilder.set(END_TIME, System.currentTimeMillis()).toString());
        }
    }

    /**
     * Package-private and status-only. It adds nothing to the log record, even in debug mode.
     */
    final void methodNotAllowed() {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Values are stored on the servlet request, so any code handling the same request can read
     * them. InternalAPI stores the decoded signature this way.
     */
    public APIContext attr(String name, ObjectId value) {
        req.setAttribute(name, value);
        return this;
    }

    public APIContext attr(String name, byte[] value) {
        req.setAttribute(name, value);
        return this;
    }

    /**
     * Returns null when the attribute is absent, and throws ClassCastException if a different type
     * was stored under the name.
     */
    public ObjectId attrAsObjId(String name) {
        return (ObjectId) req.getAttribute(name);
    }

    public byte[] attrAsBytesArr(String name) {
        return (byte[]) req.getAttribute(name);
    }

    /**
     * Uses the fixed attribute name held in CREDENTIAL, which the credentail() and
     * credential(Class) readers also use.
     */
    public APIContext credential(Credential credential) {
        req.setAttribute(CREDENTIAL, credential);

        return this;
    }

    public Credential credentail() {
        return (Credential) req.getAttribute(CREDENTIAL);
    }

    /**
     * Typed read: null when no credential is set, and ClassCastException through clazz.cast when
     * the stored object is another Credential type.
     */
    public <T extends Credential> T credential(Class<T> clazz) {
        Object o = req.getAttribute(CREDENTIAL);
        if (null == o) {
            return null;
        }

        return clazz.cast(o);
    }

    /**
     * Reads the request body once; later calls return the cached value.
     *
     * @return
     */
    private synchronized String rawReqPayload() {
        // The synchronized method plus the flag ensure the input stream is consumed only once,
        // even when several parse methods race. readLine strips line terminators and the lines are
        // joined without separators, so "{\n\"a\":1\n}" becomes "{\"a\":1}".
        if (!readPayload) {
            readPayload = true;

            StringBuilder sb = new StringBuilder();
            String line;
            // Try-with-resources closes the reader, and with it the request input stream, so the
            // body cannot be read again elsewhere.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream(), UTF8_CHARSET))) {
                while (null != (line = reader.readLine())) {
                    sb.append(line);
                }

                if (sb.length() > 0) {
                    rawPayload = sb.toString();
                }

            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        return rawPayload;
    }

    /**
     * Doc To String
     *
     * @param doc
     * @return String
     */
    private String docToStr(Document doc) {
        // Builds compact STRICT-mode JSON with no indentation and an empty newline string, so the
        // response body is a single line.
        return doc.toJson(JsonWriterSettings.builder().indent(false).newLineCharacters("").outputMode(JsonMode.STRICT).build());
    }
}
