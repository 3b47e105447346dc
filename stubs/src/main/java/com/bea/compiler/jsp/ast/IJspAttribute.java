// Stand-in for the host compiler framework: an attribute of a JSP tag element.
package com.bea.compiler.jsp.ast;

public interface IJspAttribute
{
    String getName();

    /** The unquoted value, or null. */
    String getValue();

    IJspElement getOwnerElement();
}
