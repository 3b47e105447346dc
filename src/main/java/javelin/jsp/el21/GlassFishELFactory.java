/*
 * Supplies the GlassFish EL implementation. One parser and one ExpressionFactory are created per
 * factory instance and returned on every call, while each createVariableMapper call builds a fresh
 * mapper. No semantic checker is supplied, so createELChecker returns null.
 */
package javelin.jsp.el21;

import com.bea.compiler.DiagnosticList;
import com.sun.el.ExpressionFactoryImpl;
import com.sun.el.lang.VariableMapperImpl;

import javax.el.ExpressionFactory;
import javax.el.VariableMapper;

class GlassFishELFactory extends ELFactory {

    public ELParser createELParser() {
        return parser;
    }

    public ExpressionFactory createExpressionFactory() {
        return factory;
    }

    public ELChecker createELChecker(ELNode node, DiagnosticList diags) {
        // No semantic checking is performed for GlassFish expressions.
        return null;
    }

    public VariableMapper createVariableMapper() {
        return new VariableMapperImpl();
    }

    private GlassFishELParser parser = new GlassFishELParser();
    private ExpressionFactory factory = new ExpressionFactoryImpl();

}
