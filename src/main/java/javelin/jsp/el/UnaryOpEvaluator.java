/*
 * Evaluates the EL unary operators -, not and empty on the value of the node's single child, held
 * in left. evaluate dispatches on the opcode to one helper per operator, and an unknown opcode
 * raises ELException. Each helper evaluates the child once, then decides from the child's static
 * typeInfo where that settles the case and from the value's run-time class otherwise.
 */
package javelin.jsp.el;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.el.ELException;

class UnaryOpEvaluator extends Evaluator {

    public Object evaluate(ELNode.Expression exp, IResolver resolver)
        throws ELException {

        ELNode.UnaryExpression expr = (ELNode.UnaryExpression) exp;

        switch (expr.getOpcode()) {
            case ELNode.Operator.MINUS: // unary minus
                return evaluateUMinus(expr, resolver);
            case ELNode.Operator.NOT:
                return evaluateNot(expr, resolver);
            case ELNode.Operator.EMPTY:
                return evaluateEmpty(expr, resolver);
        }

        throw new ELException("unknown opcode for UnaryExpression");
    }


    private Object evaluateNot(ELNode.UnaryExpression expr,
        IResolver resolver) throws ELException {

        Object result = expr.left.evaluate(resolver);
        try {
            // A BOOLEAN operand is negated directly.
            if (expr.left.typeInfo == ELNode.Types.BOOLEAN) {
                // A null value here throws, and the catch below turns that into an ELException.
                return !((Boolean) result).booleanValue();
            }
            // Strings are not parsed: only the exact lowercase "true" negates to false. "TRUE", "
            // true", any other text, and a null with STRING type all give true.
            if (expr.left.typeInfo == ELNode.Types.STRING || result instanceof String) {
                return "true".equals((String)result) ? Boolean.FALSE : Boolean.TRUE;
            }

            Boolean not = ConversionUtils.coerceToBoolean(result);
            return (not.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
            
        } catch(Exception ex) {
            // Any conversion failure is an evaluation error.
            throw new ELException(ex);
        }
    }


    private Object evaluateEmpty(ELNode.UnaryExpression expr,
        IResolver resolver) throws ELException {

        Object result = expr.left.evaluate(resolver);
        // A null value counts as empty for every static type.
        if (result == null)
            return Boolean.TRUE;

        // The static type code is used when it is known, with UNDEFINED sending the value to the
        // run-time checks below.
        if (expr.left.typeInfo != ELNode.Types.UNDEFINED) {
            if (expr.left.typeInfo == ELNode.Types.STRING) {
                // Only the exact string "" is empty, so " " is not.
                return "".equals((String)result) ? Boolean.TRUE : Boolean.FALSE;
            } else if (ConversionUtils.isMapType(expr.left.typeInfo)) {
                return (((Map) result).isEmpty() ? Boolean.TRUE : Boolean.FALSE);
            } else if (expr.left.typeInfo == ELNode.Types.PAGECONTEXT) {
                // A page-context value is never empty.
                return Boolean.FALSE;
            }
        }

        // Values with UNDEFINED type, or with a known type not handled above, fall through to
        // these run-time class checks.
        if (result instanceof List)
            return (((List) result).isEmpty() ? Boolean.TRUE : Boolean.FALSE);
        if (result instanceof Map)
            return (((Map) result).isEmpty() ? Boolean.TRUE : Boolean.FALSE);

        // Arrays of any component type are measured through reflection, so new int[0] is empty.
        if (result.getClass().isArray())
            return (java.lang.reflect.Array.getLength(result) == 0 ? Boolean.TRUE : Boolean.FALSE);

        if (result instanceof String)
            return ("".equals(result) ? Boolean.TRUE : Boolean.FALSE);

        if (result instanceof Collection)
            return (((Collection) result).isEmpty() ? Boolean.TRUE : Boolean.FALSE);


        // Any other value, such as a number or a Boolean, is never empty.
        return Boolean.FALSE;
    }


    private Object evaluateUMinus(ELNode.UnaryExpression expr,
        IResolver resolver) throws ELException {

        Object result = expr.left.evaluate(resolver);
        // A null operand negates to Long 0.
        if (result == null)
            return new Long(0L);
        // Each numeric class is negated within its own type, so an Integer gives an Integer and a
        // BigDecimal gives a BigDecimal.
        if (result instanceof BigDecimal) {
            return ((BigDecimal) result).negate();
        } else if (result instanceof BigInteger) {
            return ((BigInteger) result).negate();
        } else if (result instanceof Double) {
            return new Double( - ((Double) result).doubleValue());
        } else if (result instanceof Float) {
            return new Float( - ((Float) result).floatValue());
        } else if (result instanceof String) {
            // A String becomes a Double when containsDotE accepts it and a Long otherwise, and is
            // then negated.
            if (ConversionUtils.containsDotE((String)result)) {
                Number d = ConversionUtils.coerceToNumber(result, Double.class);
                return new Double( - d.doubleValue());
            } else {
                Number n = ConversionUtils.coerceToNumber(result, Long.class);
                return new Long( - n.longValue());
            }
        } else if (result instanceof Integer) {
            return new Integer( -((Integer) result).intValue());
        } else if (result instanceof Long) {
            return new Long( - ((Long) result).longValue());
        } else if (result instanceof Byte) {
            return new Byte( (byte) - ((Byte) result).byteValue());
        } else if (result instanceof Short) {
            return new Short( (short) - ((Short) result).shortValue());
        } else {
            // Any other class, such as Boolean or Character, yields Long 0 rather than an error.
            return new Long( 0l);
        }

    }
}
