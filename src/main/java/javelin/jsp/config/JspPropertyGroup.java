package javelin.jsp.config;

/**
 * One <code>&lt;url-pattern&gt;</code> of a <code>&lt;jsp-property-group&gt;</code>
 * together with the page properties the group defines. A group with several
 * url-patterns becomes several JspPropertyGroups sharing one JspPropertySet.
 */
public class JspPropertyGroup {

    /**
     * Each object holds one pattern; objects made from one group share one JspPropertySet, so a
     * change to that set reaches all of them.
     */
    private URLPattern _urlPattern;

    private JspPropertySet _propertySet;

    /**
     * @param urlPattern  the url-pattern the properties apply to.
     * @param propertySet the page properties of the group.
     */
    public JspPropertyGroup(URLPattern urlPattern, JspPropertySet propertySet) {
        // Neither argument is checked for null.
        _urlPattern = urlPattern;
        _propertySet = propertySet;
    }

    /**
     * @return the url-pattern of this group.
     */
    public URLPattern getUrlPattern() {
        return _urlPattern;
    }

    /**
     * @return the page properties of this group.
     */
    public JspPropertySet getPropertySet() {
        return _propertySet;
    }
}
