// Stand-in for the host compiler framework: what a JSP page's check offers nested languages and checkers.
package com.bea.languages.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.languages.IAnalyzer;

import java.util.ResourceBundle;
import java.util.Set;

/**
 * Check context of a JSP page, handed to nested languages, extension checkers and validators.
 */
public interface IJspCheckContext extends IAnalyzer.IOuterLangCheckArgument
{
    IAst getAst();

    /** The page's locator. */
    ILocator getLocator();

    /** The file reference context of the page, or null. */
    IFileReferences.IFileReferenceContext getFileReferenceContext();

    IAnalyzer.ILanguageEnvironment getLanguageEnvironment();

    /** The dependencies that changed since the last check, or null. */
    Set getOutdatedDependencies();

    Object getCheckResultCookie(Object key);

    void setCheckResultCookie(Object key, Object value);

    void addDiagnostic(IAstNode node, String messageId, Object[] messageArgs, int severity, ResourceBundle resourceOverride);

    boolean isCommandline();
}
