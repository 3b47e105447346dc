/*
 * Holds the AST, the scope object used for completion and the diagnostics of one EL expression,
 * and creates the ELCodeHelper that reads them.
 */
package javelin.jsp.el;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.jsp.expressioninfo.IExpressionObject;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;

/**
 * Locator for the base EL language.
 */
 public class ELLocator
             extends LocatorBase
 {
    IAst _ast;
    IExpressionObject _scope;
    DiagnosticList _diags;


    public ELLocator(IAst ast, IExpressionObject scope, DiagnosticList diags) {
        _ast = ast;
        _scope = scope;
        _diags = diags;
    }

    public CodeHelper createCodeHelper(IHelperEnvironment env) {
        return new ELCodeHelper(this, env);
    }

    public IAst getAst() {
        return _ast;
    }

    public ICheckResult getCheckResult() {
        return null;
    }

    /**
     * Without upstream diagnostics it returns the stored list itself. With them, it builds a new
     * list that combines the stored diagnostics with the AST's own, including the AST's upstream
     * ones, using the token stream's absolute line info.
     */
    public DiagnosticList getDiagnosticList(boolean fIncludeUpstream) {
        if (!fIncludeUpstream)
        {
            return _diags;
        }
        
        DiagnosticList ret = new DiagnosticList
                                        (_diags,
                                         0,
                                         Integer.MAX_VALUE,
                                         0,
                                         _ast.getTokenStream().getAbsoluteLineInfo());
            
        ret.add(_diags);
        ret.add(_ast.getDiagnosticList(true));
    
        return ret;
    }

    public ILanguage getLanguage() {
        return _ast.getLanguage();
    }
}
