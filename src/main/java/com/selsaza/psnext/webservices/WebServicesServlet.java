/*
 * Lets JAX-WS endpoints run inside the servlet container instead of on their own HTTP server. init
 * publishes each service implementation onto a Context, and the JAX-WS runtime then places its
 * HttpHandler in that context. service rebuilds the request path, finds the matching Context and
 * passes the runtime an Exchange that adapts the servlet request and response. The contexts map is
 * the only state shared across requests; it is written during init and only read afterwards.
 * Response headers stay buffered in the Exchange until the body stream is first requested.
 */
package com.selsaza.psnext.webservices;

import com.selsaza.psnext.webservices.session.SessionServiceImpl;
import com.selsaza.psnext.webservices.timesheet.TimesheetServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.spi.http.HttpContext;
import javax.xml.ws.spi.http.HttpExchange;
import javax.xml.ws.spi.http.HttpHandler;

/**
 * Hosts the SOAP services beside PSServlet in the same web application: the session service at
 * WebServices/SessionService and the timesheet service at WebServices/TimesheetService. Each
 * endpoint is published on the JAX-WS HTTP SPI (javax.xml.ws.spi.http), so the servlet request
 * reaches the services' WebServiceContext as MessageContext.SERVLET_REQUEST.
 */
public class WebServicesServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by the full path that service rebuilds. init, which the container completes before any
     * request, is the only writer, so request threads only read this unsynchronized map.
     */
    private final Map<String, Context> contexts = new HashMap<String, Context>();

    public void init() throws ServletException {
        // These keys must equal the servlet path plus the path info of an incoming request, or
        // service answers 404.
        publish("/WebServices/SessionService", new SessionServiceImpl());
        publish("/WebServices/TimesheetService", new TimesheetServiceImpl());
    }

    private void publish(String path, Object implementor) {
        Context context = new Context(path);
        // Publishing onto an HttpContext makes the runtime call setHandler on it; the map entry is
        // added only after publishing succeeds.
        Endpoint.create(implementor).publish(context);
        contexts.put(path, context);
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        Context context = contexts.get(path);
        // A context whose runtime never set a handler is treated like an unknown path.
        if (context == null || context.handler() == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
            return;
        }
        // A fresh Exchange per request holds that request's header maps, so nothing from one call
        // carries into another.
        context.handler().handle(new Exchange(context, req, res));
    }

    /** The context of one endpoint, at its path below the web application. */
    private class Context extends HttpContext {
        private final String path;

        Context(String path) {
            this.path = path;
        }

        /**
         * Exposes the handler field that HttpContext keeps, which setHandler fills when the
         * endpoint is published.
         */
        HttpHandler handler() {
            return handler;
        }

        public String getPath() {
            return path;
        }

        /**
         * Endpoint-level attributes are the servlet context's attributes, so a value set there is
         * visible to every endpoint.
         */
        public Object getAttribute(String name) {
            return getServletContext().getAttribute(name);
        }

        public Set<String> getAttributeNames() {
            Set<String> names = new HashSet<String>();
            // Copies the names into a new set on each call; later changes to the servlet context
            // do not alter a set already returned.
            for (Enumeration e = getServletContext().getAttributeNames(); e.hasMoreElements();) {
                names.add((String) e.nextElement());
            }
            return names;
        }
    }

    /** One request and its response, as the JAX-WS runtime sees them. */
    private class Exchange extends HttpExchange {
        private final Context context;
        private final HttpServletRequest req;
        private final HttpServletResponse res;
        /**
         * Snapshot of the request headers, taken once in the constructor. Keys keep the
         * container's spelling, so lookups in this map are case-sensitive, while getRequestHeader
         * asks the request directly.
         */
        private final Map<String, List<String>> requestHeaders = new HashMap<String, List<String>>();
        /**
         * Headers the runtime adds before the body is opened; getResponseBody moves them onto the
         * servlet response.
         */
        private final Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();

        Exchange(Context context, HttpServletRequest req, HttpServletResponse res) {
            this.context = context;
            this.req = req;
            this.res = res;
            for (Enumeration names = req.getHeaderNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                List<String> values = new ArrayList<String>();
                for (Enumeration e = req.getHeaders(name); e.hasMoreElements();) {
                    values.add((String) e.nextElement());
                }
                requestHeaders.put(name, values);
            }
        }

        public Map<String, List<String>> getRequestHeaders() {
            return requestHeaders;
        }

        public String getRequestHeader(String name) {
            return req.getHeader(name);
        }

        public Map<String, List<String>> getResponseHeaders() {
            return responseHeaders;
        }

        /**
         * Appends rather than replaces, so adding the same header twice keeps both values in
         * order.
         */
        public void addResponseHeader(String name, String value) {
            List<String> values = responseHeaders.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                responseHeaders.put(name, values);
            }
            values.add(value);
        }

        public String getRequestURI() {
            return req.getRequestURI();
        }

        public String getContextPath() {
            return req.getContextPath();
        }

        public String getRequestMethod() {
            return req.getMethod();
        }

        public HttpContext getHttpContext() {
            return context;
        }

        /**
         * Goes through getResponseBody so that headers still pending are written before the stream
         * is closed.
         */
        public void close() throws IOException {
            getResponseBody().close();
        }

        public InputStream getRequestBody() throws IOException {
            return req.getInputStream();
        }

        /** The headers gathered so far are written before the body. */
        public OutputStream getResponseBody() throws IOException {
            // Once the response is committed, headers can no longer be set, so pending ones are
            // left in the map unwritten.
            if (!res.isCommitted()) {
                for (Iterator<Map.Entry<String, List<String>>> it = responseHeaders.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, List<String>> header = it.next();
                    for (String value : header.getValue()) {
                        // Content-Type goes through setContentType so the container records it as
                        // the response type; with several values, the last call wins.
                        if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                            res.setContentType(value);
                        } else {
                            res.addHeader(header.getKey(), value);
                        }
                    }
                }
                // Clearing stops a second getResponseBody call from adding each header again,
                // since addHeader appends.
                responseHeaders.clear();
            }
            return res.getOutputStream();
        }

        public void setStatus(int status) {
            res.setStatus(status);
        }

        public InetSocketAddress getRemoteAddress() {
            // Built from the textual address and port that the container reports.
            return new InetSocketAddress(req.getRemoteAddr(), req.getRemotePort());
        }

        public InetSocketAddress getLocalAddress() {
            return new InetSocketAddress(req.getLocalAddr(), req.getLocalPort());
        }

        public String getProtocol() {
            return req.getProtocol();
        }

        public String getScheme() {
            return req.getScheme();
        }

        /**
         * Each context matches exactly one full path in service, so there is never extra path
         * below the endpoint to report.
         */
        public String getPathInfo() {
            return null;
        }

        public String getQueryString() {
            return req.getQueryString();
        }

        public Object getAttribute(String name) {
            // The three MessageContext servlet keys resolve to this exchange's own objects; every
            // other name falls through to the request attributes.
            if (MessageContext.SERVLET_REQUEST.equals(name)) {
                return req;
            } else if (MessageContext.SERVLET_RESPONSE.equals(name)) {
                return res;
            } else if (MessageContext.SERVLET_CONTEXT.equals(name)) {
                return getServletContext();
            }
            return req.getAttribute(name);
        }

        public Set<String> getAttributeNames() {
            Set<String> names = new HashSet<String>();
            // The fixed keys are always listed, even when the request has no attributes; the set
            // drops any duplicate names.
            Collections.addAll(names, MessageContext.SERVLET_REQUEST, MessageContext.SERVLET_RESPONSE, MessageContext.SERVLET_CONTEXT);
            for (Enumeration e = req.getAttributeNames(); e.hasMoreElements();) {
                names.add((String) e.nextElement());
            }
            return names;
        }

        public Principal getUserPrincipal() {
            // Null when the container has not authenticated the caller.
            return req.getUserPrincipal();
        }

        public boolean isUserInRole(String role) {
            return req.isUserInRole(role);
        }
    }
}
