/*
 * Contract for starting and stopping an HTTP server instance.
 */
package net.zenbebex.http.server;

/**
 * @see net.zenbebex.http.server.jetty.ServerImpl
 */
public interface Server {

    void start();

    void stop();
}
