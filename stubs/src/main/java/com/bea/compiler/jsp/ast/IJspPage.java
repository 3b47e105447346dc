// Stand-in for the host compiler framework: the root of a JSP page's tree.
package com.bea.compiler.jsp.ast;

import com.bea.languages.jsp.IJspDirectives;

import java.util.Map;

public interface IJspPage extends IJspNode
{
    /** Tag libraries by prefix. */
    Map getTaglibs();

    IJspDirectives getDirectives();
}
