// Stand-in for the host compiler framework: the web application project a compilation belongs to.
package com.bea.compiler.jsp;

import java.net.URI;

/**
 * The web application a compilation works in: its roots, context path and servlet version.
 */
public interface IWebAppProjectFeature
{
    /** The web content roots. */
    URI[] getRoots();

    /** The file a web-application path names, or null when there is none. */
    URI findResource(String path);

    /** The root a file or URL lies under, or null. */
    URI findRoot(String uri);

    /** The context path, "/" for the default application. */
    String getContextPath();

    /** The servlet specification version of web.xml, such as "2.5". */
    String getVersion();

    /** All web application projects of the application, or null. */
    IWebAppProjectFeature[] getWebAppProjects();
}
