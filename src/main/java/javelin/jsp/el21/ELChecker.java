package javelin.jsp.el21;

/**
 * A checker for the Expression Language grammar.  This analyzes
 * statements and expressions to flag semantic errors.  This is
 * intended to be called from {@link ELAnalyzer#check}.
 *
 */
public interface ELChecker {

    /**
     * Analyzes the Expression Language syntax and checks for semantic
     * errors, reporting diagnostics as appropriate.
     */
    void check();
}
