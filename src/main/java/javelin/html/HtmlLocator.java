package javelin.html;

import com.bea.compiler.CheckResultMap;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;

/**
 * The result of checking HTML: the checker's diagnostics over the checked AST (a stand-alone
 * HTML file's, or the JSP page's whose template text is HTML), and the code helper.
 */
public class HtmlLocator extends LocatorBase
{
    final HtmlAnalyzer _analyzer;
    final DiagnosticList _diagnosticList;
    final CheckResultMap _checkResultMap = new CheckResultMap();
    private final IAst _ast;

    public HtmlLocator(HtmlAnalyzer analyzer, IAst ast)
    {
        _analyzer = analyzer;
        _ast = ast;
        // getLanguage reads _analyzer, so _analyzer must be assigned before this line.
        _diagnosticList = new DiagnosticList(getLanguage(), ast.getTokenStream().getAbsoluteLineInfo());
    }

    public IAst getAst()
    {
        return _ast;
    }

    public ILanguage getLanguage()
    {
        return _analyzer._language;
    }

    public void setReadOnly()
    {
        // Freezes only this locator's own list and leaves the AST's list as it is.
        _diagnosticList.setReadOnly();
    }

    /** With aggregateUpstream, the AST's parse diagnostics come too. */
    public DiagnosticList getDiagnosticList(boolean aggregateUpstream)
    {
        if (!aggregateUpstream)
            return _diagnosticList;
        // Each call builds a new list. The AST's diagnostics are added to it rather than to
        // _diagnosticList, and it is made read-only before callers get it.
        DiagnosticList ret = new DiagnosticList(_diagnosticList);
        ret.add(_ast.getDiagnosticList(true));
        ret.setReadOnly();
        return ret;
    }

    /** An empty check result is null. */
    public ICheckResult getCheckResult()
    {
        return _checkResultMap.isEmpty() ? null : _checkResultMap;
    }

    public CodeHelper createCodeHelper(IHelperEnvironment env)
    {
        // Each call builds a new code helper over this locator.
        return new HtmlCodeHelper(this, env);
    }
}
