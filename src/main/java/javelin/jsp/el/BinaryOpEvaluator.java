/*
 * Computes the arithmetic result of a binary EL expression by evaluating both operands against the
 * resolver, reading each operand's type code, and choosing a numeric representation from the
 * opcode and those codes. The chosen pair is coerced through ConversionUtils and passed to one of
 * four overloaded executeBinOp methods, one each for BigDecimal, BigInteger, double and long.
 * Primitive results are boxed into Long or Double, while big-number results are returned as they
 * are. Each overload throws ELException for opcodes it lacks, so evaluate must route an opcode
 * only to an overload that has a case for it.
 */
package javelin.jsp.el;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.servlet.jsp.el.ELException;

/**
 * Handles the arithmetic operators. Opcodes PLUS to MOD are add, subtract, multiply, divide and
 * modulo, and each result is a boxed Long, Double, BigInteger or BigDecimal.
 */
class BinaryOpEvaluator extends Evaluator {

    /**
     * Evaluate the given Expression.
     */
    @Override
    public Object evaluate(ELNode.Expression exp, IResolver resolver)
        throws ELException {

        // The cast assumes the node is a BinaryExpression; any other Expression fails with
        // ClassCastException before either operand is evaluated.
        ELNode.BinaryExpression expr = (ELNode.BinaryExpression)exp;

        Object left = expr.left.evaluate(resolver);
        Object right = expr.right.evaluate(resolver);

        // Both type codes drive the branch choice below and are passed back into every coercion,
        // so they must describe the evaluated values, not the raw nodes.
        int leftType = ConversionUtils.getObjectType(left);
        int rightType = ConversionUtils.getObjectType(right);

        // Two null operands give Long 0 for every opcode, even DIV, and this happens before the
        // opcode is checked, so an unknown opcode with both operands null returns 0 rather than
        // throwing.
        if (left == null && right == null)
            return new Long(0);

        // For +, - and * the widest type present wins: BigDecimal over BigInteger, BigInteger over
        // double, and long only when none of the others applies.
        switch (expr.getOpcode()) {
            // add, subtract, multiply
            case ELNode.Operator.PLUS:
            case ELNode.Operator.MINUS:
            case ELNode.Operator.MULT:
                //Extended arithmetic
                if (ConversionUtils.isBigDecimal(leftType) ||
                    ConversionUtils.isBigDecimal(rightType)) {

                    BigDecimal lVal = ConversionUtils.coerceToBigDecimal(left, leftType);
                    BigDecimal rVal = ConversionUtils.coerceToBigDecimal(right, rightType);
                    return executeBinOp(expr.getOpcode(), lVal, rVal);

                } else if (ConversionUtils.isBigInteger(leftType) ||
                    ConversionUtils.isBigInteger(rightType)) {

                    BigInteger lVal = ConversionUtils.coerceToBigInteger(left, leftType);
                    BigInteger rVal = ConversionUtils.coerceToBigInteger(right, rightType);
                    return executeBinOp(expr.getOpcode(), lVal, rVal);

                } // end if
                else if (ConversionUtils.isDouble(leftType) || ConversionUtils.isFloat(leftType) ||
                           ConversionUtils.isDouble(rightType) || ConversionUtils.isFloat(rightType) ||
                           ConversionUtils.isFloatString(leftType, left) ||
                              ConversionUtils.isFloatString(rightType, right)) {

                  // When isFloatString accepts a string operand, the whole operation runs in
                  // double even if the other operand is a Long.
                  double lVal = ConversionUtils.coerceToDouble(left,  leftType);
                  double rVal = ConversionUtils.coerceToDouble(right,  rightType);
                  double result = executeBinOp(expr.getOpcode(), lVal, rVal);
                  return new Double(result);

                } else {
                    // Long arithmetic wraps silently on overflow, so Long.MAX_VALUE + 1 yields
                    // Long.MIN_VALUE with no promotion to BigInteger.
                    long lVal = ConversionUtils.coerceToLong(left, leftType);
                    long rVal = ConversionUtils.coerceToLong(right, rightType);
                    long result = executeBinOp(expr.getOpcode(), lVal, rVal);
                    return new Long(result);
                } // end else

            // divide
            case ELNode.Operator.DIV:
                //Extended arithmetic
                if (ConversionUtils.isBigDecimal(leftType) ||
                    ConversionUtils.isBigDecimal(rightType)) {

                    BigDecimal lVal = ConversionUtils.coerceToBigDecimal(left, leftType);
                    BigDecimal rVal = ConversionUtils.coerceToBigDecimal(right, rightType);
                    return executeBinOp(expr.getOpcode(), lVal, rVal);

                } else if (ConversionUtils.isBigInteger(leftType) ||
                    ConversionUtils.isBigInteger(rightType)) {

                    // A BigInteger operand is divided as BigDecimal because the BigInteger
                    // overload has no DIV case and would throw.
                    BigDecimal lVal = ConversionUtils.coerceToBigDecimal(left, leftType);
                    BigDecimal rVal = ConversionUtils.coerceToBigDecimal(right, rightType);
                    return executeBinOp(expr.getOpcode(), lVal, rVal);

                } else {
                    // Division has no long branch, so Long 7 divided by Long 2 reaches this line
                    // and gives Double 3.5, not 3.
                    double lVal = ConversionUtils.coerceToDouble(left,  leftType);
                    double rVal = ConversionUtils.coerceToDouble(right,  rightType);

                    double result = executeBinOp(expr.getOpcode(), lVal, rVal);
                    return new Double(result);
                } // end else


            // modulo
            case ELNode.Operator.MOD:
                //Extended arithmetic
                if (ConversionUtils.isBigDecimal(leftType) ||
                    ConversionUtils.isBigDecimal(rightType) ||
                    ConversionUtils.isFloat(leftType) ||
                    ConversionUtils.isFloat(rightType) ||
                    ConversionUtils.isDouble(leftType) ||
                    ConversionUtils.isDouble(rightType) ||
                    ConversionUtils.isFloatString(leftType, left) ||
                    ConversionUtils.isFloatString(rightType, right)) {

                    // MOD never reaches the BigDecimal overload, which has no MOD case; a
                    // BigDecimal operand is reduced to double here, so any precision beyond a
                    // double is lost.
                    double lVal = ConversionUtils.coerceToDouble(left,  leftType);
                    double rVal = ConversionUtils.coerceToDouble(right,  rightType);
                    double result = executeBinOp(expr.getOpcode(), lVal, rVal);
                    return new Double(result);
                } else if (ConversionUtils.isBigInteger(leftType) ||
                    ConversionUtils.isBigInteger(rightType)) {
                    // remainder keeps the sign of the dividend, so -7 mod 3 gives -1; a zero
                    // divisor throws ArithmeticException rather than ELException.
                    BigInteger lVal = ConversionUtils.coerceToBigInteger(left, leftType);
                    BigInteger rVal = ConversionUtils.coerceToBigInteger(right, rightType);
                    return executeBinOp(expr.getOpcode(), lVal, rVal);
                } else {
                    // A long remainder by zero throws ArithmeticException, whereas the double
                    // branch gives NaN for 7.0 mod 0.
                    long lVal = ConversionUtils.coerceToLong(left,  leftType);
                        long rVal = ConversionUtils.coerceToLong(right,  rightType);
                        long result = executeBinOp(expr.getOpcode(), lVal, rVal);
                        return new Long(result);
                    } // end else

            // Any opcode other than the five arithmetic ones ends here, with the numeric opcode in
            // the message.
            default:
                throw new ELException("unknown type: " + expr.getOpcode());
        }
    }

    private static BigDecimal executeBinOp(int opcode,
                                           BigDecimal left,
                                           BigDecimal right)
            throws ELException {

        switch (opcode) {
            case ELNode.Operator.PLUS:
                return left.add(right);
            case ELNode.Operator.MINUS:
                return left.subtract(right);
            case ELNode.Operator.MULT:
                return left.multiply(right);
            case ELNode.Operator.DIV:
                // Dividing with only a rounding mode keeps the left operand's scale, so BigDecimal
                // 10 / 4 gives 3 (2.5 rounded half up) while 10.0 / 4 gives 2.5; a zero divisor
                // throws ArithmeticException.
                return left.divide(right, BigDecimal.ROUND_HALF_UP);
            default:
                throw new ELException("bad type : " + opcode);
        }
    }

    private static BigInteger executeBinOp(int opcode,
                                           BigInteger left,
                                           BigInteger right)
            throws ELException {

        switch (opcode) {
            case ELNode.Operator.PLUS:
                return left.add(right);
            case ELNode.Operator.MINUS:
                return left.subtract(right);
            case ELNode.Operator.MULT:
                return left.multiply(right);
            case ELNode.Operator.MOD:
                return left.remainder(right);
            default:
                throw new ELException("bad type : " + opcode);
        }
    }


    private static double executeBinOp(int opcode, double left, double right)
        throws ELException {

        switch (opcode) {
            case ELNode.Operator.PLUS:
                return left + right;
            case ELNode.Operator.MINUS:
                return left - right;
            case ELNode.Operator.MULT:
                return left * right;
            case ELNode.Operator.DIV:
                // Floating division by zero does not throw: 1.0 / 0 gives Infinity and 0.0 / 0
                // gives NaN.
                return left / right;
            case ELNode.Operator.MOD:
                return left % right;
            default:
                throw new ELException("bad type : " + opcode);
        }

    }


    /**
     * Integer DIV here truncates toward zero and MOD takes the dividend's sign; both throw
     * ArithmeticException when the divisor is zero.
     */
    private static long executeBinOp(int opcode, long left, long right)
        throws ELException {

        switch (opcode) {
            case ELNode.Operator.PLUS:
                return left + right;
            case ELNode.Operator.MINUS:
                return left - right;
            case ELNode.Operator.MULT:
                return left * right;
            case ELNode.Operator.DIV:
                return left / right;
            case ELNode.Operator.MOD:
                return left % right;
            default:
                throw new ELException("bad type : " + opcode);
        }

    }

}
