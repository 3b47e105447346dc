package javelin.jsp.el21;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An AST node that represents an Expression Language
 * element.  Different nodes represent expressions, statements,
 * functions and so on.
 */
public abstract class ELNode extends AstNode {
	
	public static final int ELNODE = 0;
	
    /**
     * Token setters that expose the first and last tokens so that parser code in this package can
     * set the node's span.
     */
    public void setFirstToken(IToken token) {
    	// make first part publicly available in javelin.jsp.el21
        _first = token;
    }

    public void setLastToken(IToken token) {
    	// make last part publicly available in javelin.jsp.el21
        _last = token;
    }
	
    /**
     * Reports no children; GlassFish's own tree is not exposed as AST nodes.
     */
    public List<IAstNode> getChildren() {
        return Collections.EMPTY_LIST;
    }
	
	/**
	 * Every EL node reports the single ELNODE type, 0.
	 */
	public int getNodeType() {
        return ELNODE;
    }
	
	public boolean hasSyntaxError() {
        return false;
    }
	
    /**
     * Returns the text of the expression.
     * @return String.
     */
    public abstract String getExpression();
    
    /**
     *
     * @return boolean Whether the expression is a dynamic one, i.e.
     * \$\{...\}
     */
    public abstract boolean isDynamicExpression();

    /**
     *
     * @return boolean Whether the expression is a deferred one, i.e.
     * \#\{...\}
     */
    public abstract boolean isDeferredExpression();

    /**
     *
     * @return boolean Whether the expression is a literal text, that is, it does
     * not contain a \$\{\} or \#\{\} section.
     */
    public abstract boolean isLiteralExpression();

    /**
     *
     * @return boolean Whether the expression is a combination such as
     * abc\$\{xyz\}.
     */
    public abstract boolean isCompositeExpression();

    /** @return The set of Function names referenced in the Expression */
    public abstract Set<ELFunction> getFunctions();
}
