package javelin.jsp.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsptransition.ILangNode;

/**
 * A single-token node whose text, between its delimiters, may be parsed in a nested language
 * (script or template text).
 */
public abstract class Code extends JspNode {

    protected Code(IIncludeInfo info) {
        _includeInfo = info;
    }

    private final IIncludeInfo _includeInfo;

    /** The nested language parse of the text, or null when it was not parsed. */
    public ILangNode node;

    /** The include the node was read from; null for the page itself. */
    public IIncludeInfo getIncludeInfo() {
        return _includeInfo;
    }

    public IAst getNestedAst() {
        return node == null ? null : node.getAst();
    }

    protected abstract String getPrefix();

    protected abstract String getSuffix();

    /**
     * The text without its delimiters; an unterminated node has no suffix to drop.
     */
    public String getCodeText() {
        // Only the first token is read, because a Code node is one token holding both delimiters
        // and text.
        String text = getFirstToken().getLexeme();
        // Each delimiter is dropped only if present, so an unterminated "<%= x" still gives " x".
        if (text.startsWith(getPrefix()))
            text = text.substring(getPrefix().length());
        // The suffix is tested after the prefix is cut, so "<%!%>" gives "" rather than failing on
        // overlap.
        if (text.endsWith(getSuffix()))
            text = text.substring(0, text.length() - getSuffix().length());
        return text;
    }

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent) {
        IStructureNode me = builder.createNode(getStructureCode(), this);
        // NodeValue holds the text without delimiters, while ELExpression keeps its whole lexeme.
        builder.setProperty(me, DOMStructureX.NodeValue, getCodeText());
        builder.addChild(parent, me);
        return me;
    }
}
