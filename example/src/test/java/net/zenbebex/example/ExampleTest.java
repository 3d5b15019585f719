/*
 * Starts two servers on free ports once for the class: one built by Example, and one serving the
 * test APIs below. The tests then drive both over HTTP with a shared HttpClient and check codes,
 * bodies, headers and the JSON log lines that APIContext hands to the registered logger. The
 * logger is registered before either server starts and appends every line to LOG. Each log check
 * reads the last entry right after its request, so it relies on no other request landing in
 * between.
 */
package net.zenbebex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zenbebex.cryto.HMAC;
import net.zenbebex.http.APIContext;
import net.zenbebex.http.HttpClient;
import net.zenbebex.http.HttpHeader;
import net.zenbebex.http.HttpResponse;
import net.zenbebex.http.RestAPI;
import net.zenbebex.http.SimpleCredential;
import net.zenbebex.http.server.Server;
import net.zenbebex.http.server.ServletInfo;
import net.zenbebex.http.server.jetty.ServerImpl;
import net.zenbebex.json.JsonObject;
import net.zenbebex.util.BytesUtil;
import net.zenbebex.util.StringUtil;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExampleTest {

    /**
     * BODY holds a non-ASCII letter, so a round trip shows that UTF-8 is kept. ID is a
     * 24-hex-digit ObjectId string.
     */
    private static final String KEY = "test-key", BODY = "{\"msg\":\"héllo\"}", ID = "5f1d7c3e2a1b4c5d6e7f8091";
    /**
     * A copy-on-write list, so that appends from server threads and reads from the test thread do
     * not conflict.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final HttpClient CLIENT = new HttpClient();
    private static Server example, own;
    private static String exampleUrl, ownUrl;

    /**
     * Reads the request through APIContext and answers what it read.
     */
    public static class ReadAPI extends RestAPI {
        @Override
        protected void doPost(APIContext apiCtx) {
            // Stores an ObjectId attribute and a credential that are read back in the answer
            // below. attr returns an object that credential can be chained on.
            apiCtx.attr("id", new ObjectId(ID)).credential(new SimpleCredential("u1", "admin"));
            // Names the params whose values go into the log line. The request has no y, so the
            // test expects "y":null.
            apiCtx.logParam("x").logParam("y");
            // The test expects reqPath as read/a/b, with no leading slash, and pathInfo as the
            // segments after /read, joined here as a|b.
            apiCtx.ok(new JsonObject()
                    .set("header", apiCtx.header("X-Test"))
                    .set("param", apiCtx.param("x"))
                    .set("reqId", apiCtx.reqId())
                    .set("reqPath", apiCtx.reqPath())
                    .set("pathInfo", String.join("|", apiCtx.pathInfo()))
                    .set("json", apiCtx.reqPayloadAsJsonObject())
                    .set("doc", apiCtx.reqPayloadAsDoc().getString("msg"))
                    .set("attr", apiCtx.attrAsObjId("id").toHexString())
                    .set("credential", apiCtx.credential(SimpleCredential.class).id()));
        }

        @Override
        protected void doPut(APIContext apiCtx) {
            apiCtx.ok(apiCtx.reqPayloadAsJsonArray());
        }

        @Override
        protected void doGet(APIContext apiCtx) {
            // A GET with no body reads as null, and String.valueOf turns that into the text null
            // that the test expects.
            apiCtx.ok(String.valueOf(apiCtx.reqPayloadAsJsonObject()));
        }
    }

    /**
     * Answers with a JSON body, with headers only, or with a redirect.
     */
    public static class AnswerAPI extends RestAPI {
        @Override
        protected void doPost(APIContext apiCtx) {
            // Sets the error text and response code for the log line, where the test finds errDesc
            // taken, respCode E409 and httpRespCode 409.
            apiCtx.logErr("taken").respCode("E409");
            apiCtx.conflict(new JsonObject().set("code", "E409"));
        }

        @Override
        protected void doPut(APIContext apiCtx) {
            // Answers 201 with Location and ETag headers. The quotes are part of the ETag value.
            apiCtx.created("/answer/1", "\"v1\"");
        }

        @Override
        protected void doDelete(APIContext apiCtx) {
            // With no body the answer is 202. With a body, the doc param picks the Doc form, whose
            // printing has a space after the colon, {"msg": "héllo"}, while the JsonObject form
            // stays compact.
            if (null == apiCtx.reqPayloadAsJsonObject()) {
                apiCtx.accepted();
            } else if (null == apiCtx.param("doc")) {
                apiCtx.unprocessableEntity(apiCtx.reqPayloadAsJsonObject());
            } else {
                apiCtx.unprocessableEntity(apiCtx.reqPayloadAsDoc());
            }
        }

        @Override
        protected void doGet(APIContext apiCtx) {
            // With no moved param, this redirects to itself with moved=1, so a client that follows
            // redirects lands on the else branch and gets 200.
            if (null == apiCtx.param("moved")) {
                apiCtx.found("/answer?moved=1");
            } else {
                apiCtx.ok("moved");
            }
        }
    }

    /**
     * Answers 201 with a body, which no APIContext method does.
     */
    public static class CreatedServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The status is set before the writer is used, so the 201 goes out with the body.
            resp.setStatus(201);
            resp.getWriter().print("{\"id\":1}");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Must be set before the servers start, because the test expects this value as module in
        // the log.
        System.setProperty("application.name", "example-test");
        // A logger can be registered only once. A second call throws IllegalStateException, as a
        // later test checks.
        APIContext.registerLogger(LOG::add);

        int port = freePort();
        example = Example.server(port, KEY);
        exampleUrl = serve(example, port);

        port = freePort();
        own = new ServerImpl(port, Set.of(new ServletInfo("/read/*", ReadAPI.class), new ServletInfo("/answer", AnswerAPI.class),
                new ServletInfo("/created", CreatedServlet.class)));
        ownUrl = serve(own, port);
    }

    @AfterAll
    static void stop() {
        example.stop();
        own.stop();
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS pick an unused port, and closing the socket frees it for the server
        // to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String serve(Server server, int port) throws Exception {
        // start runs on its own thread so this method can poll until the server takes connections.
        new Thread(server::start).start();
        String url = "http://localhost:" + port;
        // Tries up to 101 times, 100 ms apart, about 10 s. Only ConnectException is retried, so
        // any call that returns, even with an error code, counts as up. The 101st failure is
        // rethrown.
        for (int i = 0;; i++) {
            try {
                CLIENT.get(url);
                return url;
            } catch (ConnectException ex) {
                if (i == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The content type is always JSON, and the arguments then go in name, value pairs. An odd
     * count makes namesAndValues[i + 1] go out of bounds and throw.
     */
    private static Map<String, String> headers(String... namesAndValues) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeader.CONTENT_TYPE, "application/json");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return headers;
    }

    /**
     * Signs the UTF-8 bytes of data and Base64-encodes the result, which is the form X-Signature
     * must take.
     */
    private static String sign(String key, String data) {
        HMAC hmac = new HMAC("HmacSHA256", new SecretKeySpec(BytesUtil.fromUTF8String(key), "HmacSHA256"));
        return StringUtil.toBase64Str(hmac.generate(BytesUtil.fromUTF8String(data)));
    }

    private static String lastLog() {
        // Throws IndexOutOfBoundsException if nothing has been logged yet.
        return LOG.get(LOG.size() - 1);
    }

    @Test
    void servesPostedJsonWithoutDateOrServerHeader() throws IOException {
        // With request ID, app version and device ID all present, the app gate lets the call
        // through to EchoAPI.
        HttpResponse resp = CLIENT.post(exampleUrl + "/app", headers("X-Request-ID", "r1", "X-APP-Ver", "1.0", "X-Device-ID", "d1"), BODY);

        assertEquals(200, resp.code());
        assertEquals(BODY, resp.payload());
        assertEquals("application/json;charset=utf-8", resp.getHeader(HttpHeader.CONTENT_TYPE));
        assertNull(resp.getHeader("Date"));
        assertNull(resp.getHeader("Server"));
    }

    @Test
    void restGateNeedsRequestIdAndLogsEachRequest() throws IOException {
        // Without X-Request-ID the answer is 400, and the log line has no requestId key at all.
        assertEquals(400, CLIENT.post(exampleUrl + "/app", headers("X-APP-Ver", "1.0", "X-Device-ID", "d1"), BODY).code());
        assertTrue(lastLog().contains("\"errDesc\":\"X-Request-ID nullOrEmpty\""));
        assertFalse(lastLog().contains("requestId"));

        // EchoAPI has only POST, so GET gives 405. It is still logged, with op app taken from the
        // path and the fields in this order.
        assertEquals(405, CLIENT.get(exampleUrl + "/app", headers("X-Request-ID", "r2", "X-APP-Ver", "1.0", "X-Device-ID", "d1")).code());
        assertTrue(lastLog().matches("\\{\"startTime\":\\d+,\"module\":\"example-test\",\"httpMethod\":\"GET\",\"op\":\"app\","
                + "\"requestId\":\"r2\",.*\"endTime\":\\d+}"));

        assertThrows(IllegalStateException.class, () -> APIContext.registerLogger(LOG::add));
    }

    @Test
    void appGateNeedsAppVersionThenDeviceId() throws IOException {
        // The app version is checked first. Only once it is present does the missing device ID
        // become the error.
        assertEquals(400, CLIENT.post(exampleUrl + "/app", headers("X-Request-ID", "r3", "X-Device-ID", "d1"), BODY).code());
        assertTrue(lastLog().contains("X-APP-Ver nullOrEmpty"));
        assertEquals(400, CLIENT.post(exampleUrl + "/app", headers("X-Request-ID", "r3", "X-APP-Ver", "1.0"), BODY).code());
        assertTrue(lastLog().contains("X-Device-ID nullOrEmpty"));
    }

    @Test
    void internalGateNeedsKnownCallerAndBase64Signature() throws IOException {
        String url = exampleUrl + "/internal";

        // An unknown caller is rejected with 400 even though the signature is valid. A known
        // caller with a non-Base64 signature also gets 400.
        assertEquals(400, CLIENT.post(url, headers("X-Request-ID", "r4", "X-Caller", "nobody", "X-Signature", sign(KEY, BODY)), BODY).code());
        assertTrue(lastLog().contains("Invalid X-Caller"));
        assertEquals(400, CLIENT.post(url, headers("X-Request-ID", "r4", "X-Caller", Example.CALLER, "X-Signature", "not base64!"), BODY).code());
        assertTrue(lastLog().contains("Invalid X-Signature"));
    }

    @Test
    void internalCallVerifiesWithCallersKey() throws IOException {
        String url = exampleUrl + "/internal";

        HttpResponse resp = CLIENT.post(url, headers("X-Request-ID", "r5", "X-Caller", Example.CALLER, "X-Signature", sign(KEY, BODY)), BODY);
        assertEquals(200, resp.code());
        assertEquals(BODY, resp.payload());
        // A signature made with another key is valid Base64, so it passes the gate. It then fails
        // verify in SignedAPI, which answers 401 with WWW-Authenticate HMAC.
        resp = CLIENT.post(url, headers("X-Request-ID", "r5", "X-Caller", Example.CALLER, "X-Signature", sign("other-key", BODY)), BODY);
        assertEquals(401, resp.code());
        assertEquals("HMAC", resp.getHeader("WWW-Authenticate"));
    }

    @Test
    void readsRequestThroughContext() throws IOException {
        HttpResponse resp = CLIENT.post(ownUrl + "/read/a/b?x=1", headers("X-Request-ID", "r6", "X-Test", "t"), BODY);

        assertEquals("{\"header\":\"t\",\"param\":\"1\",\"reqId\":\"r6\",\"reqPath\":\"read/a/b\",\"pathInfo\":\"a|b\",\"json\":" + BODY
                + ",\"doc\":\"héllo\",\"attr\":\"" + ID + "\",\"credential\":\"u1\"}", resp.payload());
        assertTrue(lastLog().contains("\"x\":\"1\",\"y\":null"));
        assertEquals("[1,2]", CLIENT.put(ownUrl + "/read", headers("X-Request-ID", "r7"), "[1,2]").payload());
        assertEquals("null", CLIENT.get(ownUrl + "/read", headers("X-Request-ID", "r8")).payload());
    }

    @Test
    void answersWithBodyOrHeadersAndLogsThemInDebug() throws IOException {
        // Debug is not turned off anywhere in this class, so later tests in the JVM also run with
        // it on.
        APIContext.enableDebug();

        HttpResponse resp = CLIENT.post(ownUrl + "/answer", headers("X-Request-ID", "r9"), BODY);
        assertEquals(409, resp.code());
        assertEquals("{\"code\":\"E409\"}", resp.payload());
        assertEquals("application/json;charset=utf-8", resp.getHeader(HttpHeader.CONTENT_TYPE));
        assertTrue(lastLog().contains("\"errDesc\":\"taken\",\"respCode\":\"E409\",\"httpRespCode\":409"));

        resp = CLIENT.put(ownUrl + "/answer", headers("X-Request-ID", "r10"), BODY);
        assertEquals(201, resp.code());
        assertEquals("/answer/1", resp.getHeader("Location"));
        assertEquals("\"v1\"", resp.getHeader("ETag"));
        // In debug the log carries the Location and ETag headers, with the ETag quotes escaped
        // inside the JSON string.
        assertTrue(lastLog().contains("\"locationHeader\":\"/answer/1\",\"etagHeader\":\"\\\"v1\\\"\""));

        // A null body reaches doDelete as a null payload, which gives 202.
        assertEquals(202, CLIENT.delete(ownUrl + "/answer", headers("X-Request-ID", "r11"), null).code());

        resp = CLIENT.delete(ownUrl + "/answer", headers("X-Request-ID", "r11"), BODY);
        assertEquals(422, resp.code());
        assertEquals(BODY, resp.payload());
        assertEquals("{\"msg\": \"héllo\"}", CLIENT.delete(ownUrl + "/answer?doc=1", headers("X-Request-ID", "r11"), BODY).payload());
    }

    @Test
    void followsRedirectsOnlyWhenAsked() throws IOException {
        HttpResponse resp = CLIENT.get(ownUrl + "/answer", headers("X-Request-ID", "r12"));
        assertEquals(302, resp.code());
        assertEquals("/answer?moved=1", resp.getHeader("Location"));

        // true turns on following redirects, so the 302 is followed to the moved answer.
        resp = new HttpClient(true, StandardCharsets.UTF_8).get(ownUrl + "/answer", headers("X-Request-ID", "r12"));
        assertEquals(200, resp.code());
        assertEquals("moved", resp.payload());

        // No headers at all, not even X-Request-ID, still get 201, because CreatedServlet is a
        // plain servlet and not a RestAPI.
        resp = CLIENT.post(ownUrl + "/created", null, "");
        assertEquals(201, resp.code());
        assertEquals("{\"id\":1}", resp.payload());
    }
}
