/*
 * Carries the result of ELAnalyzer.check: the AST the check ran on and the diagnostics it
 * produced. Neither code helpers nor check results are offered, and both return null.
 */
package javelin.jsp.el21;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;

/**
 * ELLocator returns basic information about the underlying
 * file.  See {@link ELAnalyzer#check}.
 *
 */
public class ELLocator extends LocatorBase {

    public ELLocator(IAst ast, DiagnosticList diags) {
        _ast = ast;
        _diags = diags;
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
     * Without aggregation, only the check's own diagnostics are returned. With aggregation, a new
     * list combines them with the AST's aggregated diagnostics, which include the parse errors
     * added by ELAnalyzer.parse.
     */
    public DiagnosticList getDiagnosticList(boolean aggregateUpstream) {
        if (!aggregateUpstream) {
            return _diags;
        } else {
            DiagnosticList ret = new DiagnosticList
                (_diags, 0, Integer.MAX_VALUE, 0,
                 _ast.getTokenStream().getAbsoluteLineInfo());
            ret.add(_diags);
            ret.add(_ast.getDiagnosticList(true));
            return ret;
        }
    }

    public ILanguage getLanguage() {
        return _ast.getLanguage();
    }

    IAst _ast;
    DiagnosticList _diags;
}
