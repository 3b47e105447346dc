package javelin.jsp.el21;

import com.bea.compiler.DiagnosticList;

import javax.el.ExpressionFactory;
import javax.el.VariableMapper;

/**
 * A factory for obtaining different implementations of the Expression Language
 * parsing API.  The default factory returns the one in GlassFish.
 */
public abstract class ELFactory {

    /**
     * Returns the singleton instance of this factory.
     */
    public static ELFactory getInstance() {
        // The holder class defers creating the factory until first use, and class initialization
        // makes that creation thread-safe.
        return ELFactoryHolder.GLASSFISH;
    }

    /**
     * Returns an implementation of the interface that represents the JSP EL.
     */
    public abstract ELParser createELParser();

    /**
     * Returns a checker for an expression.
     */
    public abstract ELChecker createELChecker(ELNode node, DiagnosticList diagnostics);

    /**
     * Returns an instance of {@code javax.el.ExpressionFactory}.
     */
    public abstract ExpressionFactory createExpressionFactory();

    /**
     * Returns an instance of a default {@code javax.el.VariableMapper}.
     */
    public abstract VariableMapper createVariableMapper();

    /**
     * Initialization-on-demand holder for the single factory instance.
     */
    private static class ELFactoryHolder {
        static final ELFactory GLASSFISH = new GlassFishELFactory();
    }
}
