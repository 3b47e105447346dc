/*
 * Holds the analysis state of one JSP page: the parsed ast and its Page root, a diagnostic list
 * built from the token stream's line info, a check-result map, and maps for cookies, nested
 * locators by ast and tag variable info that are created on first write. getDiagnosticList(true)
 * merges this page's list with those of the ast, the template and script locators and every nested
 * locator into a new read-only list. The analyzer passed in supplies the CPL and file and is
 * handed on to each code helper.
 */
package javelin.jsp;

import com.bea.compiler.CheckResultMap;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;
import com.bea.languages.jsp.IJspLocator;
import com.bea.wlw.filesystem.IFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.ast.Page;
import javelin.jsp.tag.TagNode;

/**
 * Locator for a JSP page; holds its diagnostics, cookies and nested locators.
 *
 */
public class JspLocator extends LocatorBase implements IJspLocator
{
    private final IAst _ast;
    /**
     * Diagnostics reported directly on this page; setReadOnly freezes it, and the aggregated view
     * copies from it rather than sharing it.
     */
    final   DiagnosticList  _diagnosticList;
    private boolean _readOnly;
    private final Page _page;
    private final JspAnalyzer _analyzer;
    private Map _cookies;
    private Map _locators;
    /**
     * Starts empty on every instance, the private copy constructor included, so copies never carry
     * check results over.
     */
    CheckResultMap _checkResultMap = new CheckResultMap();
    private Map _variableInfo; // maps Tag to VariableInfo[]
    ILocator _locatorTemplate;
    JspScriptLocator _locatorScript;

    /**
     * Shared zero-length array returned for tags with no recorded variable info, so
     * getVariableInfo never returns null.
     */
    private static final javax.servlet.jsp.tagext.VariableInfo[] EMPTY_VARIABLEINFO =
        new javax.servlet.jsp.tagext.VariableInfo[0];

    /**
     * The ast's root must be a Page or the cast throws ClassCastException; outdatedDependencies is
     * not read here.
     */
    public JspLocator(IAst ast, JspAnalyzer analyzer, Set outdatedDependencies)
    {
        _ast = ast;
        _page = (Page)_ast.getRoot();
        _analyzer = analyzer;

        /*ASSERT*/ assert _ast != null;

        // getLanguage reads _ast, so this line must stay after _ast is assigned.
        _diagnosticList = new DiagnosticList(getLanguage(), _ast.getTokenStream().getAbsoluteLineInfo());
    }

    /**
     * Gives the copy its own copied diagnostic list while sharing the ast, page, analyzer and
     * template locator; cookies, nested locators, variable info and the script locator start out
     * null.
     */
    private JspLocator(JspLocator other)
    {
        _ast = other._ast;
        _diagnosticList = new DiagnosticList(other._diagnosticList);

        // Copy these exactly
        _page = other._page;
        _analyzer = other._analyzer;
        _locatorTemplate = other._locatorTemplate;
    }

    public IAst getAst()
    {
        return _ast;
    }

    /**
     * Freezes only this page's own list; lists built by getDiagnosticList(true) are made read-only
     * separately.
     */
    public synchronized void setReadOnly()
    {
        _diagnosticList.setReadOnly();
        _readOnly = true;
    }

    public DiagnosticList getDiagnosticList(boolean aggregateUpstream)
    {
        if (aggregateUpstream)
        {
            // Collect this locator's diagnostics together with those of the ast and nested locators
            DiagnosticList ret = new DiagnosticList(_diagnosticList, 0, Integer.MAX_VALUE, 0,
                _ast.getTokenStream().getAbsoluteLineInfo());
            // The ast's diagnostics are also gathered upstream, so parse errors appear next to
            // page errors.
            ret.add(_ast.getDiagnosticList(true));

            if (_locatorTemplate != null)
                ret.add(_locatorTemplate.getDiagnosticList(true));

            if (_locatorScript != null)
                ret.add(_locatorScript.getDiagnosticList(true));

            if (_locators != null)
            {
                for (Iterator it = _locators.values().iterator(); it.hasNext(); )
                {
                    ILocator locator = (ILocator)it.next();
                    DiagnosticList diags = locator.getDiagnosticList(true);
                    // A nested locator may return null, which is skipped rather than added.
                    if (diags != null)
                        ret.add(diags);
                }
            }

            // The merged list is a fresh snapshot, so it is frozen; adding to it could never reach
            // the source lists.
            ret.setReadOnly();
            return ret;
        }

        // Without aggregation the live list is returned, and it stays writable until setReadOnly
        // is called.
        return _diagnosticList;
    }

    public void addDiagnosticList(DiagnosticList diagnosticList)
    {
        _diagnosticList.add(diagnosticList);
    }

    public void addDiagnostic(int startingOffset, int endingOffset, String messageId, Object[] messageArgs, Diagnostic.Severity severity)
    {
        _diagnosticList.add(startingOffset, endingOffset, messageId, messageArgs, severity);
    }

    public ILanguage getLanguage()
    {
        return _ast.getLanguage();
    }

    public List getUses(CodeHelper.IdentifierInfo idInfo)
    {
        // TBD
        return null;
    }

    public Page getPage()
    {
        return _page;
    }

    public CodeHelper createCodeHelper(IHelperEnvironment env)
    {
        return new JspCodeHelper(this, _analyzer, env);
    }

    public void setTemplateLocator(ILocator locator)
    {
        _locatorTemplate = locator;
    }

    public ICPL getCPL()
    {
        return _analyzer.getCPL();
    }

    public IFile getFile()
    {
        return _analyzer.getFile();
    }

    /**
     * Synchronized with setCookie, because the map is created lazily and may be read while another
     * thread first writes to it.
     */
    public synchronized Object getCookie(Object key)
    {
        if (_cookies == null)
            return null;
        else
            return _cookies.get(key);
    }

    public synchronized void setCookie(Object key, Object obj)
    {
        if (_cookies == null)
            _cookies = new HashMap();

        _cookies.put(key, obj);
    }

    public ICheckResult getCheckResult()
    {
        // An empty map is reported as null, meaning no check results, rather than as an empty
        // result.
        if (_checkResultMap.size() == 0)
            return null;
        else
            return _checkResultMap;
    }

    public ILocator getLocator(IAst ast)
    {
        if (_locators == null)
            return null;
        else
            return (ILocator)_locators.get(ast);
    }

    /**
     * Keys are ast objects under HashMap equality, and a second call for the same ast replaces the
     * earlier locator.
     */
    public void setLocator(IAst ast, ILocator locator)
    {
        if (_locators == null)
            _locators = new HashMap();

        _locators.put(ast, locator);
    }

    public void setCheckResultCookie(Object key, Object value)
    {
        _checkResultMap.put(key, value);
    }

    public Object getCheckResultCookie(Object key)
    {
        return _checkResultMap.get(key);
    }

    public JspScriptLocator getScriptLocator()
    {
        return _locatorScript;
    }

    public VariableInfo[] getVariableInfo(TagNode.Tag tag)
    {
        if (_variableInfo == null)
            return EMPTY_VARIABLEINFO;

        VariableInfo[] ret = (VariableInfo[])_variableInfo.get(tag);

        if (ret == null)
            return EMPTY_VARIABLEINFO;

        return ret;
    }

    /**
     * Replaces any array stored earlier for the same tag; a null array later reads back as the
     * empty array.
     */
    public void putVariableInfo(TagNode.Tag tag, VariableInfo[] variableInfo)
    {
        if (_variableInfo == null)
            _variableInfo = new HashMap();

        _variableInfo.put(tag, variableInfo);
    }
}
