// Stand-in for the host compiler framework: checks nested regions for an outer language.
package com.bea.languages.jsp.nestedlang;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILocator;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

/**
 * The check context of an outer language (a page, an attribute) whose nested regions are checked
 * with it as their outer argument. The parent is the context of the language this one is nested
 * in, or null.
 */
public class OuterCheckContext implements IOuterCheckContext
{
    public OuterCheckContext(IOuterCheckContext parent, ICPL cpl, IFile file, ILocator locator)
    {
        _cpl = cpl;
        _file = file;
        _locator = locator;
    }

    public ILocator getLocator()
    {
        return _locator;
    }

    /**
     * Names the node whose nested region is checked next; the host caches nested check work by
     * node, the stand-in caches nothing.
     */
    public void setAstNode(IAstNode node)
    {
    }

    /**
     * Checks a nested region with a new analyzer of its language, this context being the outer
     * argument, and returns the analyzer's locator.
     */
    public ILocator checkNestedLanguage(IAnalyzer.ILanguageEnvironment env, IAst nestedAst)
    {
        IAnalyzer analyzer = ((Language) nestedAst.getLanguage()).createAnalyzer(_cpl, _file);
        return analyzer.check(nestedAst, env, this);
    }

    private final ICPL _cpl;
    private final IFile _file;
    private final ILocator _locator;
}
