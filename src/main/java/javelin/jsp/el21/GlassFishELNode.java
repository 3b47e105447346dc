/*
 * Wraps a parsed GlassFish EL node together with its source text and answers the ELNode queries by
 * inspecting the node's type, its direct children and its parent. The constructor visits the tree
 * once to collect referenced functions. getFunctions then returns that fixed set, or null when no
 * function was found.
 */
package javelin.jsp.el21;

import com.sun.el.parser.AstCompositeExpression;
import com.sun.el.parser.AstDeferredExpression;
import com.sun.el.parser.AstDynamicExpression;
import com.sun.el.parser.AstFunction;
import com.sun.el.parser.AstLiteralExpression;
import com.sun.el.parser.Node;
import com.sun.el.parser.NodeVisitor;

import java.util.HashSet;
import java.util.Set;

import javax.el.ELException;

/*
 * The ELNode implementation for GlassFish.
 */
class GlassFishELNode extends ELNode implements NodeVisitor {

    GlassFishELNode(String expression, Node node) {
        this.expression = expression;
        this.node = node;
        // Runs after the fields are assigned, because accept hands nodes to visit, which fills
        // functions.
        this.node.accept(this);
    }

    public String getExpression() {
        return expression;
    }

    public Set<ELFunction> getFunctions() {
        return functions;
    }

    public boolean isCompositeExpression() {
        return node instanceof AstCompositeExpression;
    }

    /**
     * For a composite such as "abc#{x}", the direct AstDeferredExpression child makes this true.
     * Only direct children are checked; otherwise the parent's type decides.
     */
    public boolean isDeferredExpression() {
        if (node instanceof AstDeferredExpression) {
            return true;
        } else if (isCompositeExpression()) {
            for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                if (node.jjtGetChild(i)
                        instanceof AstDeferredExpression) {
                    return true;
                }
            }
        }
        return node.jjtGetParent() instanceof AstDeferredExpression;
    }

    public boolean isDynamicExpression() {
        if (node instanceof AstDynamicExpression) {
            return true;
        } else if (isCompositeExpression()) {
            for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                if (node.jjtGetChild(i)
                        instanceof AstDynamicExpression) {
                    return true;
                }
            }
        }
        return node.jjtGetParent() instanceof AstDynamicExpression;
    }

    public boolean isLiteralExpression() {
        return node instanceof AstLiteralExpression;
    }

    /**
     * Each AstFunction adds an ELFunction with no FunctionInfoEx, so two calls to fn:length
     * produce equal entries and the set keeps only one.
     */
    public void visit(Node node)
            throws ELException {
        if (node instanceof AstFunction) {
            AstFunction funcNode = (AstFunction) node;
            ELFunction function = new ELFunction(funcNode.getPrefix(),
                    funcNode.getLocalName());
            if (functions == null) {
                functions = new HashSet<>();
            }
            functions.add(function);
        }
    }

    private String expression;
    private Node node;
    private Set<ELFunction> functions;
}
