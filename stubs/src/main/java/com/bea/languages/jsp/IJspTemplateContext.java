// Stand-in for the host compiler framework: what a JSP page offers the template language parsing its text.
package com.bea.languages.jsp;

/**
 * Parse context for the template language (such as HTML): the structure node its nodes go under
 * and the state it left at the end of the previous template segment.
 */
public interface IJspTemplateContext extends IJspParseContext
{
    IStructureAstNode getTopNode();

    Object getTemplateState();

    void setTemplateState(IStructureAstNode astNode, Object oState);
}
