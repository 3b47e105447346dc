// Stand-in for the host compiler framework: the structure codes of a markup document.
package com.bea.compiler.jsp;

import com.bea.wlw.lang.StructureCode;

public class DOMStructureX
{
    public static final StructureCode Document = new StructureCode("Document");
    public static final StructureCode Element = new StructureCode("Element");
    public static final StructureCode AttributeList = new StructureCode("AttributeList");
    public static final StructureCode Attribute = new StructureCode("Attribute");
    public static final StructureCode Text = new StructureCode("Text");
    public static final StructureCode CDATASection = new StructureCode("CDATASection");
    public static final StructureCode Comment = new StructureCode("Comment");

    /** Properties. */
    public static final StructureCode NodeName = new StructureCode("NodeName");
    public static final StructureCode NodeValue = new StructureCode("NodeValue");
    public static final StructureCode QuoteDelimiter = new StructureCode("QuoteDelimiter");
    public static final StructureCode Unparseable = new StructureCode("Unparseable");
    public static final StructureCode SourceText = new StructureCode("SourceText");
    public static final StructureCode TagLibraryInfoFeature = new StructureCode("TagLibraryInfoFeature");
}
