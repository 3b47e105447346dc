// Stand-in for the host compiler framework: the structure codes of a JSP page.
package com.bea.compiler.jsp;

import com.bea.wlw.lang.StructureCode;

public class JspStructureX
{
    public static final StructureCode Document = new StructureCode("JspDocument");
    public static final StructureCode Action = new StructureCode("Action");
    public static final StructureCode Directive = new StructureCode("Directive");
    public static final StructureCode Scriptlet = new StructureCode("Scriptlet");
    public static final StructureCode Declaration = new StructureCode("Declaration");
    public static final StructureCode Expression = new StructureCode("Expression");
    public static final StructureCode ELExpression = new StructureCode("ELExpression");

    /** Properties of the document. */
    public static final StructureCode XMLSyntax = new StructureCode("XMLSyntax");
    public static final StructureCode ELIgnored = new StructureCode("ELIgnored");
}
