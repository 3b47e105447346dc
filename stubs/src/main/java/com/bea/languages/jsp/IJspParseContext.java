// Stand-in for the host compiler framework: what a JSP page offers a nested language it parses.
package com.bea.languages.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;

/**
 * Parse context handed to a nested language by the JSP parser.
 */
public interface IJspParseContext extends IAnalyzer.IOuterLangParseArgument
{
    /** The page's AST. */
    IAst getAst();

    boolean isXMLDocument();

    IIncludeInfo getIncludeInfo();

    /** The page's scripting language. */
    ILanguage getNestedScriptLanguage();

    /** Whether the nested language should check the script syntax it expects. */
    void setValidatedScript(boolean validate);

    boolean performValidation();

    ITransducer[] getAttributeTransducers();
}
