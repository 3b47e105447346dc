// Stand-in for the host compiler framework: the web.xml jsp-config feature of a compilation.
package com.bea.compiler.jsp;

import java.util.List;

/**
 * The jsp-config page properties of a web application.
 */
public interface IJspConfigFeature
{
    /**
     * The page properties that apply to one file. A null value means the property is not set.
     */
    interface IJspConfigPropertySet
    {
        Boolean getIgnoreEL();

        Boolean getScriptingInvalid();

        String getPageEncoding();

        /** The include-prelude paths, or null. */
        List getPreludes();

        /** The include-coda paths, or null. */
        List getCodas();

        Boolean getIsXml();

        Boolean getDeferredSyntaxAllowedAsLiteral();

        Boolean getTrimDirectiveWhitespaces();
    }

    /** The properties for a web-application relative path, or null when it is no JSP file. */
    IJspConfigPropertySet findPropertySet(String uri);

    /** Whether the configuration makes the path a JSP file. */
    boolean isJspFile(String uri);
}
