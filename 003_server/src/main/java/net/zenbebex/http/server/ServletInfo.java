/*
 * Immutable pairing of a URL path spec with the servlet class to mount there.
 */
package net.zenbebex.http.server;

import javax.servlet.http.HttpServlet;

public final class ServletInfo {
    private final String path;
    private final Class<? extends HttpServlet> clazz;

    /**
     * Neither argument is checked; both are stored as given.
     */
    public ServletInfo(String path, Class<? extends HttpServlet> clazz) {
        this.path = path;
        this.clazz = clazz;
    }

    public final String path() {
        return path;
    }

    public final Class<? extends HttpServlet> clazz() {
        return clazz;
    }
}
