package javelin.jsp.el21;

import java.util.Set;

/**
 * Stands for an EL expression that could not be parsed.
 * Its method hasSyntaxError will return true; it reports no functions
 * and none of the expression kinds.
 */
public class SyntaxErrorELNode extends ELNode {
	private String expression;
	
	SyntaxErrorELNode(String expr){
		this.expression = expr;
	}

	public boolean hasSyntaxError() {
		return true;
	}
	
	public String getExpression() {
		return expression;
	}

	public Set<ELFunction> getFunctions() {
		// getFunctions returns null rather than an empty set, so callers must check for null
		// before iterating.
		return null;
	}

	public boolean isCompositeExpression() {
		return false;
	}

	public boolean isDeferredExpression() {
		return false;
	}

	public boolean isDynamicExpression() {
		return false;
	}

	public boolean isLiteralExpression() {
		return false;
	}

}
