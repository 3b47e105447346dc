/*
 * Holds an EL expression as a leaf node of type 10. It carries the include it was read from and,
 * once set, its nested EL parse. Its structure node stores the token's whole lexeme as the node
 * value, with nothing stripped, unlike Code nodes.
 */
package javelin.jsp.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.compiler.jsp.JspStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsptransition.ILangNode;
import com.bea.wlw.lang.StructureCode;

/**
 * An EL expression in template text, ${...} or #{...}, parsed in the EL language.
 */
public class ELExpression extends JspNode {
    public ELExpression(IIncludeInfo info) {
        _includeInfo = info;
    }

    private final IIncludeInfo _includeInfo;

    /** The EL parse of the expression. */
    public ILangNode node;

    public IIncludeInfo getIncludeInfo() {
        return _includeInfo;
    }

    public IAst getNestedAst() {
        // Null until the EL parse is attached; after that, the nested AST comes from that parse.
        return node == null ? null : node.getAst();
    }

    public int getNodeType() {
        return 10;
    }

    public StructureCode getStructureCode() {
        return JspStructureX.ELExpression;
    }

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent) {
        IStructureNode me = builder.createNode(getStructureCode(), this);
        // The lexeme is taken unchanged, so the stored value is the full token text.
        builder.setProperty(me, DOMStructureX.NodeValue, getFirstToken().getLexeme());
        builder.addChild(parent, me);
        return me;
    }
}
