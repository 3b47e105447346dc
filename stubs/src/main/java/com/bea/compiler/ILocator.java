// Stand-in for the host compiler framework: the check result of an AST, for locating and completion.
package com.bea.compiler;

import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;

/**
 * What a check gives back: the AST, its diagnostics, its check result, and code helpers.
 */
public interface ILocator
{
    IAst getAst();

    ILanguage getLanguage();

    /** The check diagnostics; with aggregateUpstream, those of the parse and nested checks too. */
    DiagnosticList getDiagnosticList(boolean aggregateUpstream);

    ICheckResult getCheckResult();

    CodeHelper createCodeHelper(IHelperEnvironment env);
}
