// Stand-in for the host compiler framework: the parse result of a file or of a nested region.
package com.bea.compiler;

/**
 * A token stream, the root node a parser built over it, and the diagnostics of the parse.
 */
public interface IAst
{
    ILanguage getLanguage();

    ITokenStream getTokenStream();

    IAstNode getRoot();

    void setRoot(IAstNode root);

    /** The parse diagnostics; with fIncludeNested, those of nested regions too. */
    DiagnosticList getDiagnosticList(boolean fIncludeNested);
}
