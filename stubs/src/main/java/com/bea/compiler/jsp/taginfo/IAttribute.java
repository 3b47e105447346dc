// Stand-in for the host compiler framework: a tag attribute offered by code completion.
package com.bea.compiler.jsp.taginfo;

public interface IAttribute
{
    String getName();

    /** The text inserted after the name, e.g. "=\"\"". */
    String getAssignmentText();

    /** Where the caret goes within the assignment text. */
    int getAssignmentValuePosition();

    boolean isRequired();
}
