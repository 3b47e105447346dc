// Stand-in for the host compiler framework: a tag element of a JSP page.
package com.bea.compiler.jsp.ast;

import com.bea.compiler.jsp.ITagLibraryFeature;

import java.util.Collection;

public interface IJspElement extends IJspNode
{
    String getTagName();

    /** The named attribute, or null. */
    IJspAttribute getAttribute(String name);

    /** The IJspAttributes of the tag. */
    Collection getAttributes();

    ITagLibraryFeature.ITagInfoEx getTagInfoEx();
}
