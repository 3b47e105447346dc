package javelin.jsp.el;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Locator for an attribute value holding EL expressions; it keeps the locators of the nested
 * expressions, whose diagnostics it adds to its own. See ELAttributeLanguage.
 */
public class ELAttributeLocator extends LocatorBase {

    /**
     * The AST this locator was made for; its own diagnostics are included when aggregating
     * upstream.
     */
    IAst _ast;
    DiagnosticList _diags;
    Map _nestedLocators = new HashMap();

    public ELAttributeLocator(IAst ast) {
        _ast = ast;
        _diags = new DiagnosticList(ast.getLanguage(), ast.getTokenStream().getAbsoluteLineInfo());
    }

    public void setNestedLocator(IAst nestedAst, ILocator locator) {
        // Keyed by the nested AST, so setting a locator again for the same AST replaces the
        // earlier one and its diagnostics are gathered once.
        _nestedLocators.put(nestedAst, locator);
    }

    public CodeHelper createCodeHelper(IHelperEnvironment env) {
        return null;
    }

    public IAst getAst() {
        return _ast;
    }

    public ICheckResult getCheckResult() {
        return null;
    }

    /**
     * With aggregation, the list also holds the AST's diagnostics and those of every nested
     * expression.
     */
    public DiagnosticList getDiagnosticList(boolean aggregateUpstream) {
        if (!aggregateUpstream) {
            return _diags;
        }
        // A new list is built on every aggregated call, so _diags itself only ever holds this
        // locator's own diagnostics.
        DiagnosticList ret = new DiagnosticList
            (_diags, 0, Integer.MAX_VALUE, 0,
             _ast.getTokenStream().getAbsoluteLineInfo());
        ret.add(_diags);
        ret.add(_ast.getDiagnosticList(true));
        for (Iterator it = _nestedLocators.values().iterator(); it.hasNext(); ) {
            // Each nested locator is also asked to aggregate, so diagnostics are collected through
            // any depth of nesting.
            ret.add(((ILocator) it.next()).getDiagnosticList(true));
        }
        return ret;
    }

    public ILanguage getLanguage() {
        return _ast.getLanguage();
    }
}
