/*
 * Evaluates the EL relational operators ==, !=, <, >, <= and >= on the values of the node's left
 * and right children. evaluate settles identical and null operands first. For the four ordering
 * operators it then picks one comparison domain, trying each in turn: BigDecimal, double (float or
 * double), long, String, and finally the operands' own Comparable. Equality goes through
 * executeEquals instead, which tries a similar sequence with BigInteger and Boolean steps added
 * and falls back on Object.equals. The three executeOp overloads turn either a compareTo sign or
 * two primitive values into Boolean.TRUE or Boolean.FALSE for the given opcode.
 */
package javelin.jsp.el;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.servlet.jsp.el.ELException;

class RelationalOpEvaluator extends Evaluator {

    /**
     * Both operands are evaluated before any check, so each child's evaluation runs even when
     * identity or null settles the answer. Every path returns a Boolean or throws an ELException.
     */
    public Object evaluate(ELNode.Expression exp, IResolver resolver)
        throws ELException {
        ELNode.RelationalExpression expr = (ELNode.RelationalExpression) exp;

        Object left = expr.left.evaluate(resolver);
        Object right = expr.right.evaluate(resolver);

        // The type codes are computed once and shared by every branch below and by executeEquals.
        int leftType = ConversionUtils.getObjectType(left);
        int rightType = ConversionUtils.getObjectType(right);

        // This is reference identity, and it also covers two nulls: null == null sets isEqual, so
        // == gives true and != gives false before the null checks run.
        boolean isEqual = (left == right);

        switch(expr.getOpcode()) {
            case ELNode.Operator.EQEQ: { // ==
                if (isEqual)
                    return Boolean.TRUE;
                // Exactly one side is null here, because two nulls were caught by isEqual. Such a
                // pair is never equal, and no coercion is attempted.
                if (left == null || right == null)
                    return Boolean.FALSE;
                return executeEquals(left, leftType, right, rightType);
            }

            case ELNode.Operator.NOTEQ: { // !=
                if (isEqual)
                    return Boolean.FALSE;
                if (left == null || right == null)
                    return Boolean.TRUE;

                Boolean result = executeEquals(left, leftType, right, rightType);
                // Negating the equality result keeps != the exact opposite of == for every pair of
                // non-identical, non-null operands.
                return  (result.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
            }

            case ELNode.Operator.LT: // <
            case ELNode.Operator.GT: // >
            case ELNode.Operator.LE: // <=
            case ELNode.Operator.GE: { // >=
                // Identical operands, including two nulls, compare as 0: executeOp(0, LE) gives
                // true, and executeOp(0, LT) gives false.
                if (isEqual)
                    return executeOp(0, expr.getOpcode());

                // A single null operand makes every ordering false, so both null < 5 and null >= 5
                // are false.
                if (left == null || right == null) {
                    return Boolean.FALSE;
                }

                // BigDecimal takes precedence whenever either side is one. compareTo ignores
                // scale, so 2.0 and 2.00 give 0.
                if (ConversionUtils.isBigDecimal(leftType) || ConversionUtils.isBigDecimal(rightType)) {
                    // Use BigDecimal..
                    BigDecimal lValue = ConversionUtils.coerceToBigDecimal(left, leftType);
                    BigDecimal rValue = ConversionUtils.coerceToBigDecimal(right, rightType);
                    int  result = lValue.compareTo(rValue);
                    return executeOp(result, expr.getOpcode());
                }
                // Reached only when neither side is BigDecimal. An Integer 3 and a Double 2.5 both
                // become doubles, and 3.0 > 2.5 gives true.
                if (ConversionUtils.isFloat(leftType) || ConversionUtils.isDouble(leftType) ||
                    ConversionUtils.isFloat(rightType) || ConversionUtils.isDouble(rightType)) {
                    // Use double
                    double lValue = ConversionUtils.coerceToDouble(left, leftType);
                    double rValue = ConversionUtils.coerceToDouble(right, rightType);
                    return executeOp(lValue, rValue, expr.getOpcode());
                }

                // INTEGER, Byte, Character and Long go through long. Comparing 'a' with 97
                // compares the char's code, so both sides are 97.
                if (leftType == ELNode.Types.INTEGER || rightType == ELNode.Types.INTEGER ||
                    left.getClass() == Byte.class || right.getClass() == Byte.class ||
                    left.getClass() == Character.class || right.getClass() == Character.class ||
                    left.getClass() == Long.class || right.getClass() == Long.class) {
                    // Use long
                    long lVal = ConversionUtils.coerceToLong(left, leftType);
                    long rVal = ConversionUtils.coerceToLong(right, rightType);
                    return executeOp(lVal, rVal, expr.getOpcode());
                }

                // Reached only when neither side belongs to the BigDecimal, floating or long
                // group. String.compareTo is lexicographic, so "10" < "9" is true because '1'
                // sorts before '9'.
                if (leftType == ELNode.Types.STRING || rightType == ELNode.Types.STRING) {
                    // Use String
                    String lVal = ConversionUtils.coerceToString(leftType, left);
                    String rVal = ConversionUtils.coerceToString(rightType, right);
                    int result = lVal .compareTo(rVal);
                    return executeOp(result, expr.getOpcode());
                }
                // This is a raw compareTo call. If left cannot accept right's type, the exception
                // is printed and every ordering operator returns false rather than an error.
                if (left instanceof Comparable) {
                    int result = 0;
                    try {
                        result = ((Comparable) left).compareTo(right);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        return Boolean.FALSE;
                    }
                    return executeOp(result, expr.getOpcode());
                }
                // Only right is Comparable, so the call is right.compareTo(left). The sign of that
                // result is the reverse of left-versus-right, so it is turned round for executeOp.
                if (right instanceof Comparable) {
                    int result = 0;
                    try {
                        result = ((Comparable) right).compareTo(left);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        return Boolean.FALSE;
                    }
                    return executeOp(-Integer.signum(result), expr.getOpcode());
                }

                // Neither side is Comparable and no earlier domain applied, so the operator has no
                // meaning for these values.
                throw new ELException("Cannot apply relational operator on given objects : " +
                    "'" + left + " ', right : '" + right + "'");
            }
        }

        // Reached only for an opcode outside EQEQ to GE.
        return Boolean.TRUE;
    }



    /**
     * Only the sign of result matters, so -5 and -1 both count as "less". For example, a compareTo
     * result of 3 with GE gives 3 >= 0, which is true.
     */
    private static Boolean executeOp(int result, int opcode) throws ELException {
        switch(opcode) {
            case ELNode.Operator.EQEQ:
                return (result == 0 ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.NOTEQ:
                return (result != 0 ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.LT:
                return (result < 0 ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.GT:
                return (result > 0 ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.LE:
                return (result <= 0 ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.GE:
                return (result >= 0 ? Boolean.TRUE : Boolean.FALSE);
            default:
                throw new ELException("unknown RelationalOperator : " + opcode);
        }
    }

    /**
     * Uses Java's primitive double comparison, so a NaN operand makes ==, <, >, <= and >= false
     * and != true.
     */
    private static Boolean executeOp(double left, double right, int opcode) throws ELException {
        switch(opcode) {
            case ELNode.Operator.EQEQ:
                return (left == right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.NOTEQ:
                return (left != right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.LT:
                return (left < right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.GT:
                return (left > right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.LE:
                return (left <= right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.GE:
                return (left >= right ? Boolean.TRUE : Boolean.FALSE);
            default:
                throw new ELException("unknown RelationalOperator : " + opcode);
        }
    }


    /**
     * Compares the two longs directly rather than by subtracting them, so values at the ends of
     * the long range keep their order.
     */
    private static Boolean executeOp(long left, long right, int opcode) throws ELException {
        switch(opcode) {
            case ELNode.Operator.EQEQ:
                return (left == right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.NOTEQ:
                return (left != right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.LT:
                return (left < right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.GT:
                return (left > right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.LE:
                return (left <= right ? Boolean.TRUE : Boolean.FALSE);
            case ELNode.Operator.GE:
                return (left >= right ? Boolean.TRUE : Boolean.FALSE);
            default:
                throw new ELException("unknown RelationalOperator : " + opcode);
        }
    }


    /**
     * Called only with two non-null operands that are not the same reference, because evaluate
     * filters those cases out first. The first step whose test matches decides the result.
     */
    private static Boolean executeEquals(Object left, int leftType, Object right, int rightType)
        throws ELException {

        if (ConversionUtils.isBigDecimal(leftType) || ConversionUtils.isBigDecimal(rightType)) {
            // Use BigDecimal..
            BigDecimal lVal = ConversionUtils.coerceToBigDecimal(left, leftType);
            BigDecimal rVal = ConversionUtils.coerceToBigDecimal(right, rightType);
            return (lVal.equals(rVal) ? Boolean.TRUE : Boolean.FALSE);
        }
        if (ConversionUtils.isFloat(leftType) || ConversionUtils.isFloat(rightType) ||
            ConversionUtils.isDouble(leftType) || ConversionUtils.isDouble(rightType)) {
            // Use double
            double lval = ConversionUtils.coerceToDouble(left, leftType);
            double rval = ConversionUtils.coerceToDouble(right, rightType);
            // Integer 1 and Float 1.0f both become 1.0 here, so they are equal.
            return (lval == rval ? Boolean.TRUE : Boolean.FALSE);
        }

        // This step comes after the floating step, so a BigInteger paired with a Double is
        // compared as two doubles.
        if (ConversionUtils.isBigInteger(leftType) || ConversionUtils.isBigInteger(rightType)) {
            // Use BigInteger
            BigInteger lVal = ConversionUtils.coerceToBigInteger(left, leftType);
            BigInteger rVal = ConversionUtils.coerceToBigInteger(right, rightType);
            return (lVal.equals(rVal) ? Boolean.TRUE : Boolean.FALSE);
        }

        if (leftType == ELNode.Types.INTEGER || rightType == ELNode.Types.INTEGER ||
            left.getClass() == Byte.class  || right.getClass() == Byte.class ||
            left.getClass() == Character.class  || right.getClass() == Character.class ||
            left.getClass() == Long.class  || right.getClass() == Long.class) {

            long lVal = ConversionUtils.coerceToLong(left, leftType);
            long rVal = ConversionUtils.coerceToLong(right, rightType);
            return (lVal == rVal ? Boolean.TRUE : Boolean.FALSE);
        }

        // A BOOLEAN operand makes both sides Boolean: a String one is coerced before comparing.
        if (leftType == ELNode.Types.BOOLEAN || rightType == ELNode.Types.BOOLEAN) {
            Boolean lVal = ConversionUtils.coerceToBoolean(left);
            Boolean rVal = ConversionUtils.coerceToBoolean(right);
            return (lVal.equals(rVal)  ? Boolean.TRUE : Boolean.FALSE);
        }

        // After the other side is coerced to a String, the match is exact and case-sensitive.
        if (leftType == ELNode.Types.STRING || rightType == ELNode.Types.STRING) {
            String lVal = ConversionUtils.coerceToString(leftType, left);
            String rVal = ConversionUtils.coerceToString(rightType, right);
            return (lVal.equals(rVal) ? Boolean.TRUE : Boolean.FALSE);
        }

        Boolean ret = Boolean.TRUE;           

        // Falls back on left's own equals, so the answer follows left's class. Any Throwable
        // raised inside equals is reported as an ELException rather than as false.
        try {
            ret = (left.equals(right) ? Boolean.TRUE : Boolean.FALSE);
        } catch(Throwable e) {
            ret = Boolean.FALSE;
            throw new ELException("Failed to equal different objects!!!");
        }

        return ret;
    }
}
