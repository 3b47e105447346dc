/*
 * Maps each kind of ELNode to its evaluation strategy: each node class calls makeEvaluator once
 * with its node-type code, keeps the result in a static field and forwards evaluate to it.
 */
package javelin.jsp.el;

import javax.servlet.jsp.el.ELException;

abstract public class Evaluator {

    abstract public Object evaluate(ELNode.Expression node, IResolver resolver ) throws ELException;

    public static Evaluator makeEvaluator(int nodetype) {

	switch (nodetype) {
	case ELNode.UNARYEXPRESSION:
	    return new UnaryOpEvaluator();
	case ELNode.BINARYEXPRESSION:
	    return new BinaryOpEvaluator();
	case ELNode.RELATIONALEXPRESSION:
	    return new RelationalOpEvaluator();
	case ELNode.LOGICALEXPRESSION:
	    return new LogicalOpEvaluator();
	case ELNode.TERNARYEXPRESSION:
	    return new TernaryOpEvaluator();

	// Array and ref expressions share one evaluator class, ArrayRefEvaluator, which is the only
	// one on which RefExpression and ArrayExpression can call update.
	case ELNode.ARRAYEXPRESSION:
	case ELNode.REFEXPRESSION:
	    return new ArrayRefEvaluator();

	case ELNode.FUNCTION:
	    return new FunctionEvaluator();
	case ELNode.EXPRESSION:
	case ELNode.LITERAL:
	case ELNode.NAME:
	case ELNode.OPERATOR:
	case ELNode.TYPES:
	case ELNode.FUNCTIONARGUMENT:
	case ELNode.STRINGEXPRESSION:
	// Any other value, including an unknown code, also gets a NoOpEvaluator instead of an
	// exception.
	default:
	    return new NoOpEvaluator();
		}
    }
}
