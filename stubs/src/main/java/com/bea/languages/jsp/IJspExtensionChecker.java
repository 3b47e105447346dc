// Stand-in for the host compiler framework: an extra checker other plug-ins run over JSP pages.
package com.bea.languages.jsp;

import com.bea.languages.IAnalyzer;

/**
 * Runs after a page's own checks; afterCheck runs once every checker and nested language has
 * checked.
 */
public interface IJspExtensionChecker
{
    void check(IJspCheckContext context, IAnalyzer.ILanguageEnvironment env);

    void afterCheck(IJspCheckContext context);
}
