/*
 * Builds a server with EchoAPI and SignedAPI after registering caller demo with an HMAC-SHA256
 * signer keyed by the UTF-8 bytes of the second argument. server is separate from main so tests
 * can build a server on a port of their choice and start it themselves.
 */
package net.zenbebex.example;

import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import net.zenbebex.cryto.HMAC;
import net.zenbebex.http.BaseCaller;
import net.zenbebex.http.CallerFactory;
import net.zenbebex.http.server.Server;
import net.zenbebex.http.server.ServletInfo;
import net.zenbebex.http.server.jetty.ServerImpl;
import net.zenbebex.util.BytesUtil;

/**
 * Serves EchoAPI on /app and SignedAPI on /internal. Arguments: port, HMAC key of the caller "demo".
 */
public final class Example {

    public static final String CALLER = "demo";

    private Example() {}

    public static void main(String[] args) {
        // args[0] must parse as an int, or parseInt throws before anything is registered.
        server(Integer.parseInt(args[0]), args[1]).start();
    }

    static Server server(int port, String key) {
        HMAC hmac = new HMAC("HmacSHA256", new SecretKeySpec(BytesUtil.fromUTF8String(key), "HmacSHA256"));
        // Registration comes before the server is built, so SignedAPI can find demo by its
        // X-Caller header on the first request.
        CallerFactory.INSTANCE.register(CALLER, new BaseCaller(hmac) {});

        return new ServerImpl(port, Set.of(
                new ServletInfo("/app", EchoAPI.class),
                new ServletInfo("/internal", SignedAPI.class)));
    }
}
