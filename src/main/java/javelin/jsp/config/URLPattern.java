package javelin.jsp.config;

/**
 * <p>A representation of a <code>&lt;url-pattern&gt;</code> or
 * actual URI (that is, not a pattern), split into its path and
 * extension portions.</p>
 */
public class URLPattern {

    // ------------------------------------------------------- Member Variables


    /**
     * The path portion of the pattern/URI.
     */
    private String _path;


    /**
     * The extension portion of the pattern/URI.
     */
    private String _extension;


    // ------------------------------------------------------------ Constructor


    /**
     * <p/>
     * Creates a new URLPattern based on the specified val.
     *
     * @param val            the <code>&lt;url-pattern&gt;</code> to crack or
     *                       request URI.
     * @param asURLPattern   if <code>true</code>, <code>val</code> will
     *                       be treated as a <code>&lt;url-pattern&gt;</code>,
     *                       otherwise, it's a request URI.
     * @throws IllegalArgumentException if the pattern cannot be
     *                                  cracked.
     */
    public URLPattern(String val, boolean asURLPattern)
            throws IllegalArgumentException {

        assert (val != null) : "Pattern or URI must be passed.";

        // A value that starts with neither "*." nor "/" gets a leading slash, so "foo.jsp" becomes
        // "/foo.jsp". Extension patterns such as "*.jsp" are kept as they are.
        if (!val.startsWith("*.") && !val.startsWith("/")) {
            val = "/" + val;
        }

        if (asURLPattern) {
            crackPattern(val);
        } else {
            crackURI(val);
        }

    }


    /**
     * @return the cracked request URI or <code>&lt;url-pattern</code>'s
     *         path.
     */
    public String getPath() {

        return _path;

    }


    /**
     * @return the cracked request URI or <code>&lt;url-pattern</code>'s
     *         extension.
     */
    public String getExtension() {

        return _extension;

    }


    /**
     * <p/>
     * Cracks the URI to separate the URI's path from extension.
     * </p>
     *
     * @param uri the request URI
     */
    private void crackURI(final String uri) throws IllegalArgumentException {

        int index = uri.lastIndexOf('/');
        if (index >= 0) {
            // The path keeps its trailing slash: "/a/b.jsp" gives the path "/a/".
            _path = uri.substring(0, index + 1);
        }

        // The last dot anywhere in the URI is used, not only one in the final segment. With no
        // dot, the extension stays null.
        index = uri.lastIndexOf('.');
        if (index >= 0) {
            _extension = uri.substring(index + 1);
        }

    }


    /**
     * <p/>
     * Cracks the provided <code>&lt;url-pattern&gt;</code> separating
     * path and extension patterns.
     * </p>
     *
     * @param urlPattern the <code>&lt;url-pattern&gt;</code>
     * @throws IllegalArgumentException if an invalid pattern is detected
     */
    private void crackPattern(final String urlPattern)
            throws IllegalArgumentException {

        // A pattern without '*' is an exact path, and its extension stays null.
        if (urlPattern.indexOf('*') < 0) {
            _path = urlPattern;
            return;
        } else {
            String file;
            int pos = urlPattern.lastIndexOf('/');
            if (pos >= 0) {
                _path = urlPattern.substring(0, pos + 1);
                file = urlPattern.substring(pos + 1);
            } else {
                file = urlPattern;
            }
            if ("*".equals(file)) {
                _extension = "*";
            } else if (file.startsWith("*.")) {
                _extension = file.substring(file.indexOf('.') + 1);
            } else {
                throw new IllegalArgumentException("Invalid URL Pattern "
                        + urlPattern);
            }
        }

    }


}
