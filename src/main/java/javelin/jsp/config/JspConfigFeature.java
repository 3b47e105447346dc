/*
 * Answers whether a URI is a JSP file and which JSP config property set applies to it, by
 * delegating to a configuration object. BaseImpl holds the parsed configuration and an initialized
 * flag, and returns null or false while no configuration is loaded; the outer class forwards calls
 * to its held implementation.
 */
package javelin.jsp.config;

import com.bea.compiler.jsp.IJspConfigFeature;

/**
 * Access to taglib info out of a configuration file.
 */
public class JspConfigFeature implements IJspConfigFeature {
    protected static class BaseImpl implements IJspConfigFeature {
        
        protected static final String WEB_XML = "WEB-INF/web.xml";
        /**
         * Both paths are checked because an archive may store the entry with or without a leading
         * slash.
         */
        protected static final String SLASH_WEB_XML = "/"+WEB_XML;

        public IJspConfigPropertySet findPropertySet(String uri) {
            if (_config == null) return null;
            return _config.findPropertySet(uri);
        }

        public boolean isJspFile(String uri) {
            if (_config == null) return false;
            return _config.isJspFile(uri);
        }

        protected boolean _initialized = false;

        protected JspConfiguration _config;
    }

    public IJspConfigFeature.IJspConfigPropertySet findPropertySet(String uri) {

        assert(_implInstance != null);
        return _implInstance.findPropertySet(uri);
    }

    public boolean isJspFile(String uri) {

        assert(_implInstance != null);
        return _implInstance.isJspFile(uri);
    }

    public Object clone() {
        return new JspConfigFeature();
    }

    private static final String PROP = IJspConfigFeature.class.getName();



    private IJspConfigFeature _implInstance;

    private static JspConfigFeature.BaseImpl implDefault;
}
