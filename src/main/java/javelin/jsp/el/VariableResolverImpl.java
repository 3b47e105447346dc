/*
 * Resolves names in JSP expression-language evaluation against a PageContext. Eleven reserved
 * names (pageContext, the four scope maps, param, paramValues, header, headerValues, cookie and
 * initParam) return fixed objects, and any other name falls back to PageContext.findAttribute. The
 * implicit maps live in one ImplicitMaps object that is stored as a page-scope attribute, so
 * resolvers built on the same page context share it. Each map inside it is created on its first
 * request and reused afterwards. Apart from cookie and paramValues, these maps are AttributeMap
 * views that read through to the request, session, servlet context or page context on every call
 * rather than copying values.
 */
package javelin.jsp.el;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.VariableResolver;

public class VariableResolverImpl implements VariableResolver {
    /**
     * Page-scope attribute name under which the shared ImplicitMaps instance is stored and looked
     * up.
     */
    private static final String IMPLICIT_MAPS = "javelin.jsp.el.ImplicitMaps";

    private PageContext pageContext;

    /**
     * Filled on the first implicit-map lookup; it stays null while only pageContext or ordinary
     * attribute names are resolved.
     */
    private ImplicitMaps _iMaps;

    public VariableResolverImpl(PageContext pCtx) {
        this.pageContext = pCtx;
    }

    /**
     * Matches the name against the implicit object names with exact case, so a name such as
     * "Param" matches none of them and is looked up as an attribute instead.
     */
    public Object resolveVariable(String name) throws ELException {

        if ("pageContext".equals(name)) {
            return pageContext;
        } else if ("requestScope".equals(name)) {
            return getImplicitMap().getRequestScopeMap();
        } else if ("pageScope".equals(name)) {
            return getImplicitMap().getPageScopeMap();
        } else if ("sessionScope".equals(name)) {
            return getImplicitMap().getSessionScopeMap();
        } else if ("applicationScope".equals(name)) {
            return getImplicitMap().getApplicationScopeMap();
        } else if ("param".equals(name)) {
            return getImplicitMap().getParamMap();
        } else if ("paramValues".equals(name)) {
            return getImplicitMap().getParamValuesMap();
        } else if ("header".equals(name)) {
            return getImplicitMap().getHeadersMap();
        } else if ("headerValues".equals(name)) {
            return getImplicitMap().getHeaderValuesMap();
        } else if ("cookie".equals(name)) {
            return getImplicitMap().getCookieMap();
        } else if ("initParam".equals(name)) {
            return getImplicitMap().getInitParamMap();
        }

        // findAttribute searches the page, request, session and application scopes in turn and
        // returns null when nothing matches, so an unknown name resolves to null rather than
        // raising ELException. An attribute that shares a name with an implicit object, such as
        // "param", is never reached here because the checks above return first.
        return pageContext.findAttribute(name);
    }

    /**
     * Goes to the page context only on the first call; later calls reuse the cached field.
     */
    private ImplicitMaps getImplicitMap() {
        if (_iMaps == null) {
            findOrCreateImplicitMaps(pageContext);
        }
        return _iMaps;
    }

    /**
     * Reuses an ImplicitMaps that is already stored in page scope, for example by another resolver
     * on the same page, and otherwise creates one and stores it so that later resolvers find it.
     * The lookup and the store use the pageContext field, while the new instance is built from
     * ctx.
     */
    synchronized void findOrCreateImplicitMaps(PageContext ctx) {
        _iMaps = (ImplicitMaps) pageContext.getAttribute(IMPLICIT_MAPS, PageContext.PAGE_SCOPE);
        if (_iMaps == null) {
            _iMaps = new ImplicitMaps(ctx);
            pageContext.setAttribute(IMPLICIT_MAPS, _iMaps, PageContext.PAGE_SCOPE);
        }
    }

    /**
     * Holds one lazily created map per implicit object; each getter builds its map on the first
     * call and returns that same object afterwards.
     */
    static class ImplicitMaps {
        private PageContext ctx;
        private Map pageScopeMap;
        private Map requestScopeMap;
        private Map sessionScopeMap;
        private Map applicationScopeMap;
        private Map paramMap;
        private Map paramValuesMap;
        private Map headerMap;
        private Map headerValuesMap;
        private Map cookieMap;
        private Map initParamMap;

        public ImplicitMaps(PageContext ctx) {
            this.ctx = ctx;
        }

        private Map getPageScopeMap() {
            if (pageScopeMap != null) return pageScopeMap;

            pageScopeMap = new ScopedMap(ctx, PageContext.PAGE_SCOPE);
            return pageScopeMap;
        }

        private Map getRequestScopeMap() {
            if (requestScopeMap != null) return requestScopeMap;

            requestScopeMap = new ScopedMap(ctx, PageContext.REQUEST_SCOPE);
            return requestScopeMap;
        }

        private Map getSessionScopeMap() {
            if (sessionScopeMap != null) return sessionScopeMap;

            sessionScopeMap = new ScopedMap(ctx, PageContext.SESSION_SCOPE);
            return sessionScopeMap;
        }

        private Map getApplicationScopeMap() {
            if (applicationScopeMap != null) return applicationScopeMap;

            applicationScopeMap = new ScopedMap(ctx, PageContext.APPLICATION_SCOPE);
            return applicationScopeMap;
        }

        private Map getParamMap() {
            if (paramMap != null) return paramMap;

            paramMap = new ParamMap(ctx);
            return paramMap;
        }

        private Map getParamValuesMap() {
            if (paramValuesMap != null) return paramValuesMap;

            // Returns the request's own parameter map, whose values are String arrays, instead of
            // an AttributeMap view.
            paramValuesMap = ctx.getRequest().getParameterMap();
            return paramValuesMap;
        }

        private Map getHeadersMap() {
            if (headerMap != null) return headerMap;

            headerMap = new HeaderMap(ctx);
            return headerMap;
        }

        private Map getHeaderValuesMap() {
            if (headerValuesMap != null) return headerValuesMap;

            headerValuesMap = new HeaderValuesMap(ctx);
            return headerValuesMap;
        }

        private Map getCookieMap() {
            if (cookieMap != null) return cookieMap;

            // The cast requires an HTTP request; any other ServletRequest fails here with
            // ClassCastException.
            HttpServletRequest request = (HttpServletRequest) ctx.getRequest();

            Cookie[] cookies = request.getCookies();

            // The map is cached before the null check, so a request with no cookies yields an
            // empty map that is reused on later calls.
            cookieMap = new HashMap();
            if (cookies == null) {
                return cookieMap;
            }

            for (int i = 0; i < cookies.length; i++) {
                Cookie c = cookies[i];
                // Only the first cookie with a given name is kept: if two cookies are both named
                // "id", the second is skipped because get already returns the first.
                if (cookieMap.get(c.getName()) == null) cookieMap.put(c.getName(), c);
            }
            return cookieMap;
        }

        private Map getInitParamMap() {
            if (initParamMap != null) return initParamMap;

            initParamMap = new InitParamMap(ctx);
            return initParamMap;
        }
    }

    /**
     * Adapts a name/value source to java.util.Map. Subclasses supply names through _keys and
     * values through getAttribute, and they override setAttribute to allow writes. The map holds
     * no entries of its own, so every query goes to the source.
     */
    static abstract class AttributeMap extends AbstractMap {

        public void clear() {
            throw new UnsupportedOperationException();
        }

        /**
         * Builds a new set view on each call; its iterator and size each start a fresh enumeration
         * from _keys, so they reflect the source at that moment.
         */
        public Set entrySet() {
            return new AbstractSet() {
                public Iterator iterator() {
                    final Enumeration e = AttributeMap.this._keys();
                    return new Iterator() {
                        public boolean hasNext() {
                            return e.hasMoreElements();
                        }

                        // Each entry captures only the name, so getValue and setValue look the
                        // value up again and see later changes to the source. Once the enumeration
                        // is exhausted, next returns null.
                        public Object next() {
                            if (hasNext()) {
                                final String name = (String) e.nextElement();
                                return new Map.Entry() {

                                    public Object getKey() {
                                        return name;
                                    }

                                    public Object getValue() {
                                        return getAttribute(name);
                                    }

                                    public Object setValue(Object val) {
                                        Object oldVal = getAttribute(name);
                                        setAttribute(name, val);
                                        return oldVal;
                                    }

                                    public int hashCode() {
                                        return name.hashCode();
                                    }

                                    // Two entries are equal only when their names match and this
                                    // entry's value is non-null and equal to the other entry's
                                    // value; hashCode uses the name alone.
                                    public boolean equals(Object obj) {
                                        if (!(obj instanceof Map.Entry)) {
                                            return false;
                                        }

                                        Map.Entry entry = (Map.Entry) obj;
                                        return name.equals(entry.getKey())
                                                && (getValue() != null
                                                && getValue().equals(entry.getValue()));
                                    }
                                };
                            }
                            return null;
                        }

                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }

                // Counts by walking the whole enumeration, so size takes time proportional to the
                // number of names.
                public int size() {
                    int count = 0;
                    final Enumeration e = AttributeMap.this._keys();
                    while (e.hasMoreElements()) {
                        count++;
                        e.nextElement();
                    }
                    return count;
                }
            };
        }

        /**
         * Only checks whether the enumeration yields a first name.
         */
        public boolean isEmpty() {
            Enumeration e = _keys();
            if (e.hasMoreElements()) {
                return false;
            }

            return true;
        }

        /**
         * Non-String keys are ignored. The previous value is never fetched, so put returns null;
         * for subclasses that keep the default setAttribute, the call throws
         * UnsupportedOperationException.
         */
        public Object put(Object key, Object value) {
            if (key instanceof String) {
                setAttribute((String) key, value);
            }

            return null;
        }

        /**
         * A key whose attribute value is null counts as absent.
         */
        public boolean containsKey(Object key) {
            if (key instanceof String) {
                return getAttribute((String) key) != null;
            }
            return false;
        }

        public Object get(Object key) {
            if (key instanceof String) {
                return getAttribute((String) key);
            }

            return null;
        }

        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        // subclass responsibilities
        abstract Enumeration _keys();

        abstract Object getAttribute(String name);

        /**
         * The default rejects writes; only the request, session, application and scoped maps
         * override it.
         */
        void setAttribute(String name, Object value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * View of a servlet request's attributes that supports both reads and writes.
     */
    static class RequestMap extends AttributeMap {
        private ServletRequest _request;

        public RequestMap(ServletRequest request) {
            _request = request;
        }

        public Enumeration _keys() {
            return _request.getAttributeNames();
        }

        public Object getAttribute(String name) {
            return _request.getAttribute(name);
        }

        public void setAttribute(String name, Object value) {
            _request.setAttribute(name, value);
        }
    }

    /**
     * These factories return writable views over the given session, request or servlet context;
     * resolveVariable itself serves the scopes through ScopedMap instead.
     */
    public static SessionMap getSessionScope(HttpSession session) {
        return new SessionMap(session);
    }

    public static RequestMap getRequestScope(ServletRequest request) {
        return new RequestMap(request);
    }

    public static ApplicationMap getApplicationScope(ServletContext application) {
        return new ApplicationMap(application);
    }

    static class SessionMap extends AttributeMap {
        private HttpSession _session;

        public SessionMap(HttpSession session) {
            _session = session;
        }

        public Enumeration _keys() {
            return _session.getAttributeNames();
        }

        public Object getAttribute(String name) {
            return _session.getAttribute(name);
        }

        public void setAttribute(String name, Object value) {
            _session.setAttribute(name, value);
        }
    }

    static class ApplicationMap extends AttributeMap {
        private ServletContext _application;

        public ApplicationMap(ServletContext application) {
            _application = application;
        }

        public Enumeration _keys() {
            return _application.getAttributeNames();
        }

        public Object getAttribute(String name) {
            return _application.getAttribute(name);
        }

        public void setAttribute(String name, Object value) {
            _application.setAttribute(name, value);
        }
    }

    /**
     * View of a single PageContext scope chosen by its scope constant, for example
     * PageContext.SESSION_SCOPE; reads and writes go through the page context for that scope only.
     */
    static class ScopedMap extends AttributeMap {
        private PageContext pageContext;
        private int scope;

        public ScopedMap(PageContext ctx, int scope) {
            this.pageContext = ctx;
            this.scope = scope;
        }

        public Enumeration _keys() {
            return pageContext.getAttributeNamesInScope(scope);
        }

        public Object getAttribute(String name) {
            return pageContext.getAttribute(name, scope);
        }

        public void setAttribute(String name, Object value) {
            pageContext.setAttribute(name, value, scope);
        }
    }

    /**
     * Read-only view that maps each request parameter name to the first value, as returned by
     * getParameter.
     */
    static class ParamMap extends AttributeMap {
        private HttpServletRequest request;

        public ParamMap(PageContext ctx) {
            this.request = (HttpServletRequest) ctx.getRequest();
        }

        Enumeration _keys() {
            return request.getParameterNames();
        }

        Object getAttribute(String name) {
            return request.getParameter(name);
        }
    }

    /**
     * Read-only view that maps each header name to the single value getHeader returns.
     */
    static class HeaderMap extends AttributeMap {
        private HttpServletRequest request;

        public HeaderMap(PageContext ctx) {
            this.request = (HttpServletRequest) ctx.getRequest();
        }

        Enumeration _keys() {
            return request.getHeaderNames();
        }

        Object getAttribute(String name) {
            return request.getHeader(name);
        }
    }

    /**
     * Read-only view that maps each header name to all of its values as a String array.
     */
    static class HeaderValuesMap extends AttributeMap {
        private HttpServletRequest request;

        public HeaderValuesMap(PageContext ctx) {
            this.request = (HttpServletRequest) ctx.getRequest();
        }

        Enumeration _keys() {
            return request.getHeaderNames();
        }

        /**
         * Overridden because getAttribute never returns null: for an absent header it returns an
         * empty array, which the inherited check would count as present. Here a header counts only
         * if getHeaders yields at least one value.
         */
        public boolean containsKey(Object key) {
            if (key instanceof String) {
                Enumeration values = request.getHeaders((String) key);
                return values != null && values.hasMoreElements();
            }
            return false;
        }

        /**
         * Copies the enumeration into an array, so an Accept header sent twice gives a two-element
         * array.
         */
        Object getAttribute(String name) {
            Enumeration header = request.getHeaders(name);
            List l = new ArrayList();
            while (header.hasMoreElements()) {
                l.add((String) header.nextElement());
            }

            return l.toArray(new String[l.size()]);
        }
    }

    /**
     * Read-only view of the servlet context's init parameters.
     */
    static class InitParamMap extends AttributeMap {
        private ServletContext servletContext;

        public InitParamMap(PageContext ctx) {
            this.servletContext = ctx.getServletContext();
        }

        Enumeration _keys() {
            return servletContext.getInitParameterNames();
        }

        Object getAttribute(String name) {
            return servletContext.getInitParameter(name);
        }
    }


}
