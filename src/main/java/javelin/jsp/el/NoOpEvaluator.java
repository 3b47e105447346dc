package javelin.jsp.el;

import javax.servlet.jsp.el.ELException;

/**
 * The evaluator of node types that carry no operation of their own: it yields null.
 */
class NoOpEvaluator extends Evaluator {

    /**
     * Both arguments are ignored, so no variable is resolved for nodes evaluated here.
     */
    public Object evaluate(ELNode.Expression expr, IResolver resolver)
        throws ELException {
        return null;
    }
}
