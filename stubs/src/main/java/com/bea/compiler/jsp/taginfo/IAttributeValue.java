// Stand-in for the host compiler framework: an attribute value offered by code completion.
package com.bea.compiler.jsp.taginfo;

public interface IAttributeValue
{
    char getDelimiter();

    String getPreValue();

    String getPostValue();

    Object getValue();
}
