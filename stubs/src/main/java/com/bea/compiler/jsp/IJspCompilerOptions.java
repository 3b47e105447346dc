// Stand-in for the host compiler framework: the JSP compiler options feature of a compilation.
package com.bea.compiler.jsp;

/**
 * Named JSP compiler options (for example "backwardCompatible", "superclass", "jspEncoding").
 */
public interface IJspCompilerOptions
{
    /** The option's value, or null when it is not set. */
    String getCompilerOption(String option);

    void setCompilerOption(String option, String value);
}
