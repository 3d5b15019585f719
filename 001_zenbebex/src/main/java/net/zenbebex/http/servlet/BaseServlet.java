package net.zenbebex.http.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Common base of the API servlets, so that ServletInfo can map them.
 */
public abstract class BaseServlet extends HttpServlet {
}
