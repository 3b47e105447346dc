// Stand-in for the host compiler framework: a tag offered by code completion.
package com.bea.compiler.jsp.taginfo;

public interface ITag
{
    String getPrefixString();

    String getTagName();

    /** The text that closes the inserted start tag, e.g. ">" or " />". */
    String getTagEnd();

    /** The attributes to offer, or null. */
    IAttribute[] getIAttributes();
}
