// Stand-in for the host compiler framework: the structure codes of a style sheet.
package com.bea.compiler.css;

import com.bea.wlw.lang.StructureCode;

public class CSSStructure
{
    public static final StructureCode Stylesheet = new StructureCode("Stylesheet");
    public static final StructureCode Import = new StructureCode("Import");
    public static final StructureCode Ruleset = new StructureCode("Ruleset");
    public static final StructureCode Selector = new StructureCode("Selector");
    public static final StructureCode Declaration = new StructureCode("Declaration");

    /** Property: the source text of a node. */
    public static final StructureCode SourceText = new StructureCode("SourceText");
}
