/*
 * Base servlet that sends GET, POST, PUT and DELETE down one path. Each final servlet method wraps
 * the request and response in an APIContext and records the module, method and path. It then
 * requires an X-Request-ID header before it calls the matching APIContext overload. Subclasses
 * override only the overloads they support, and the rest answer method-not-allowed. The context's
 * closing log() call sits in a finally block, so it runs for accepted, rejected and failing
 * requests alike.
 */
package net.zenbebex.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zenbebex.http.servlet.BaseServlet;
import net.zenbebex.util.StringUtil;

public abstract class RestAPI extends BaseServlet {
    public static final String REQUESTER = "requester";
    private static final String MODULE_ENV_KEY = "application.name";
    private static final String MODULE = "module";
    private static final String HTTP_METHOD = "httpMethod";
    private static final String OPERATION = "op";

    private static final String REQUEST_ID = "requestId";
    private static final String REQUEST_ID_KEY = "X-Request-ID";

    /**
     * Returns false after it sends a bad-request response for a missing or empty X-Request-ID, and
     * the caller then skips the handler. The three fields are recorded before the header check, so
     * rejected requests still carry them. The module value comes from the application.name system
     * property and is null if that property is unset.
     */
    protected boolean logReq(APIContext apiCtx) throws IOException {
        apiCtx
                .log(MODULE, System.getProperty(MODULE_ENV_KEY))
                .log(HTTP_METHOD, apiCtx.httpMethod())
                .log(OPERATION, apiCtx.reqPath());

        String reqId = apiCtx.header(REQUEST_ID_KEY);
        if (StringUtil.isNullOrEmpty(reqId)) {
            apiCtx.badRequest(REQUEST_ID_KEY + " nullOrEmpty");
            return false;
        }
        apiCtx.log(REQUEST_ID, reqId);

        return true;
    }

    // HTTP Delegators

    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        APIContext apiCtx = new APIContext(req, resp);
        // The finally makes the closing log() run even when logReq rejects the request or the
        // handler throws.
        try {
            if (logReq(apiCtx))
                doGet(apiCtx);
        } finally {
            apiCtx.log();
        }
    }

    /**
     * Default for subclasses that do not support GET; the other three defaults answer the same
     * way.
     */
    protected void doGet(APIContext apiCtx) throws IOException {
        apiCtx.methodNotAllowed();
    }

    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        APIContext apiCtx = new APIContext(req, resp);
        try {
            if (logReq(apiCtx))
                doPost(apiCtx);
        } finally {
            apiCtx.log();
        }
    }

    protected void doPost(APIContext apiCtx) throws IOException {
        apiCtx.methodNotAllowed();
    }

    @Override
    protected final void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        APIContext apiCtx = new APIContext(req, resp);
        try {
            if (logReq(apiCtx))
                doPut(apiCtx);
        } finally {
            apiCtx.log();
        }
    }

    protected void doPut(APIContext apiCtx) throws IOException {
        apiCtx.methodNotAllowed();
    }

    @Override
    protected final void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        APIContext apiCtx = new APIContext(req, resp);
        try {
            if (logReq(apiCtx))
                doDelete(apiCtx);
        } finally {
            apiCtx.log();
        }
    }

    protected void doDelete(APIContext apiCtx) throws IOException {
        apiCtx.methodNotAllowed();
    }



}
