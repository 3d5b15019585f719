/*
 * Wraps an embedded Jetty server that is fully configured in the constructor: one plain HTTP
 * connector on the given port, plus a root-context servlet handler with one servlet per
 * ServletInfo. The start method blocks the calling thread until the server stops, so stop has to
 * be called from another thread.
 */
package net.zenbebex.http.server.jetty;

import java.util.Set;

import net.zenbebex.http.server.Server;
import net.zenbebex.http.server.ServletInfo;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ServerImpl implements Server {

    private final org.eclipse.jetty.server.Server server;

    public ServerImpl(final int httpPort, final Set<ServletInfo> servletInfos) {
        this.server = new org.eclipse.jetty.server.Server();
        HttpConfiguration httpConfig = new HttpConfiguration();
        // Omits the Date, Server and X-Powered-By response headers.
        httpConfig.setSendDateHeader(false);
        httpConfig.setSendServerVersion(false);
        httpConfig.setSendXPoweredBy(false);
        ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        httpConnector.setPort(httpPort);
        server.addConnector(httpConnector);
        // Sessions are disabled for every mounted servlet.
        final ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        contextHandler.setContextPath("/");
        servletInfos.iterator().forEachRemaining(si -> {
            // The holder gets only the class, so Jetty creates the servlet instance itself.
            final ServletHolder servletHolder = new ServletHolder(si.clazz());
            contextHandler.addServlet(servletHolder, si.path());
        });
        server.setHandler(contextHandler);
    }

    @Override
    public void start() {
        try {
            server.start();
            // join blocks until the server stops, so start returns only after that.
            server.join();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void stop() {
        try {
            server.stop();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
