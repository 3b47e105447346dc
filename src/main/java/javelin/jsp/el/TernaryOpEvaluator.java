package javelin.jsp.el;

import javax.servlet.jsp.el.ELException;

/**
 * Evaluates A ? B : C. The condition is coerced to Boolean, then only the chosen branch is
 * evaluated.
 */
class TernaryOpEvaluator extends Evaluator {

    public Object evaluate(ELNode.Expression exp, IResolver resolver)
        throws ELException {

        ELNode.TernaryExpression expr = (ELNode.TernaryExpression) exp;

        Object first = expr.getFirst().evaluate(resolver);
        int firstType = ConversionUtils.getObjectType(first);
        // The condition's runtime type chooses the Boolean coercion.
        Boolean condition = ConversionUtils.coerceToBoolean(firstType, first);

        // The branch not taken is never evaluated, so any error it would raise does not occur.
        if (condition.booleanValue())
            return expr.getSecond().evaluate(resolver);
        else
            return expr.getThird().evaluate(resolver);
    }
}
