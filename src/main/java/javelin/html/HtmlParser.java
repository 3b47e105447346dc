package javelin.html;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.IStructureAstNode;

import java.util.ArrayList;
import java.util.List;

import javelin.html.ast.HtmlAttribute;
import javelin.html.ast.HtmlAttributeList;
import javelin.html.ast.HtmlElement;
import javelin.html.ast.HtmlNode;
import javelin.html.ast.HtmlTextNode;

/**
 * Builds the HTML tree while the scanner adds tokens: the builder from getTokenStreamBuilder
 * hands each token on and then through an HtmlEventParser, whose events grow the tree.
 * <p>
 * The tree hangs under a top node. When that node is an open element, start tag or attribute
 * (the topNode() an earlier parser left, as in the template text of a JSP page cut up by JSP
 * elements), the parser goes on inside it and the elements above it, up to the first node that is
 * not an HTML element.
 */
public class HtmlParser
{
    public HtmlParser(IStructureAstNode top, IAnalyzer.ITokenStreamBuilder builder)
    {
        _builder = builder;
        // The walk goes attribute, then start tag, then elements, because an attribute hangs under
        // its attribute list and that list hangs under its element. Any other top node skips
        // straight to the loop or to _base.
        IStructureAstNode node = top;
        if (node instanceof HtmlAttribute)
        {
            _attribute = (HtmlAttribute)node;
            node = node.getStructureParent();
        }
        if (node instanceof HtmlAttributeList)
        {
            _attributeList = (HtmlAttributeList)node;
            node = node.getStructureParent();
        }
        while (node instanceof HtmlElement)
        {
            // Inserting at 0 keeps _elements outermost first, since the walk climbs from the
            // innermost element outwards.
            _elements.add(0, node);
            node = node.getStructureParent();
        }
        // The first node that is not an HTML element, or null when the walk runs off the root. New
        // nodes hang here when no element is open.
        _base = node;
        _eventParser.setEventHandler(new TreeBuilder());
    }

    /** The builder the scanner is to add its tokens to. */
    public IAnalyzer.ITokenStreamBuilder getTokenStreamBuilder()
    {
        return _tokenBuilder;
    }

    /**
     * The tokens are all in: the open nodes end at the last token. They stay unterminated and
     * open, for a parser that goes on from topNode().
     */
    public void parseComplete()
    {
        // With no token scanned, every open node keeps the last token it already had.
        if (_lastToken == null)
            return;
        // An open element, start tag or attribute reaches to the end of the text scanned so far.
        for (int i = 0; i < _elements.size(); i++)
            ((HtmlNode)_elements.get(i)).setLastToken(_lastToken);
        if (_attributeList != null)
            _attributeList.setLastToken(_lastToken);
        if (_attribute != null)
            _attribute.setLastToken(_lastToken);
    }

    /** The innermost open node: attribute, start tag, element, or else the top node given. */
    public IStructureAstNode topNode()
    {
        if (_attribute != null)
            return _attribute;
        if (_attributeList != null)
            return _attributeList;
        return getContainer();
    }

    private IStructureAstNode getContainer()
    {
        return _elements.isEmpty() ? _base : (IStructureAstNode)_elements.get(_elements.size() - 1);
    }

    /** Without a parent (the top node of a statically included file) the node hangs nowhere. */
    private void add(IStructureAstNode parent, HtmlNode child, IToken token)
    {
        // A new node spans only its first token until later events move its last token on.
        child.setFirstToken(token);
        child.setLastToken(token);
        if (parent != null)
        {
            parent.addStructureChild(child);
            child.setStructureParent(parent);
        }
    }

    /**
     * Adds the token to the text node that is the parent's last child, or to a new one. Text
     * goes on in the next piece of text unless something (a JSP node) stands between.
     */
    private void addText(IStructureAstNode parent, IToken token)
    {
        if (parent == null)
            return;
        List children = parent.getStructureChildren();
        // Only the parent's very last child is extended. A JSP node or element added after the
        // text starts a new text node.
        Object last = children.isEmpty() ? null : children.get(children.size() - 1);
        if (last instanceof HtmlTextNode)
            ((HtmlTextNode)last).setLastToken(token);
        else
            add(parent, new HtmlTextNode(), token);
    }

    private class TreeBuilder implements HtmlEventHandler
    {
        public void onText(IToken tk)
        {
            if (_attribute != null)
            {
                // Every token inside an attribute extends it. Only the quotes and the value become
                // its text node, so the name, '=' and whitespace never show in the value.
                _attribute.setLastToken(tk);
                int type = tk.getType();
                if (type == HtmlScanner.OPEN_QUOTE || type == HtmlScanner.VALUE
                    || type == HtmlScanner.CLOSE_QUOTE)
                    addText(_attribute, tk);
            }
            else if (_attributeList == null)
                addText(getContainer(), tk);
        }

        public void onStartTagBegin(String strTag, IToken tk)
        {
            HtmlAttributeList attributeList = new HtmlAttributeList();
            attributeList.setFirstToken(tk);
            attributeList.setLastToken(tk);
            HtmlElement element = new HtmlElement(strTag, attributeList);
            // The element is added before it is pushed, so its parent is the enclosing element and
            // not the element itself.
            add(getContainer(), element, tk);
            _elements.add(element);
            _attributeList = attributeList;
        }

        public void onBeginAttribute(String strName, IToken tk)
        {
            _attribute = new HtmlAttribute(strName);
            add(_attributeList, _attribute, tk);
        }

        public void onEndAttribute(IToken tk, boolean fBefore)
        {
            // fBefore means the attribute ended before tk, so tk is not part of it.
            if (!fBefore)
                _attribute.setLastToken(tk);
            _attribute = null;
        }

        public void onStartTagEnd(IToken tk, boolean fEmpty)
        {
            _attributeList.setLastToken(tk);
            _attributeList = null;
            // The innermost open element is the one whose start tag this is.
            HtmlElement element = (HtmlElement)_elements.get(_elements.size() - 1);
            element.setLastToken(tk);
            // For "<br/>" the element closes at its own start tag and is never left open for
            // content.
            if (fEmpty)
            {
                element.setUnterminated(false);
                _elements.remove(_elements.size() - 1);
            }
        }

        /** An element closed before tk (fAutoClose) keeps ending at its last token so far. */
        public void onEndTag(String strTag, IToken tk, boolean fAutoClose)
        {
            // Pops the innermost element; the handler relies on end events coming only while an
            // element is open.
            HtmlElement element = (HtmlElement)_elements.remove(_elements.size() - 1);
            if (!fAutoClose)
            {
                element.setLastToken(tk);
                element.setUnterminated(false);
            }
            else if (_lastToken != null)
                element.setLastToken(_lastToken);
        }

        public void onUnmatchedEndTag(IToken tk)
        {
            addText(getContainer(), tk);
        }

        public void onBeginComment(IToken tk)
        {
            addText(getContainer(), tk);
        }

        public void onEndComment(IToken tk)
        {
            addText(getContainer(), tk);
        }

        public boolean inStartTag()
        {
            return _attributeList != null;
        }

        public boolean inAttribute()
        {
            return _attribute != null;
        }

        public String topTag(int count)
        {
            // topTag(0) is the innermost element. With [html, body, p] open, topTag(1) is "body"
            // and topTag(3) is null.
            int i = _elements.size() - 1 - count;
            return i >= 0 ? ((HtmlElement)_elements.get(i)).getTagName() : null;
        }
    }

    /** Hands each token on to the outer builder, then to the event parser. */
    private class TokenBuilder implements IAnalyzer.ITokenStreamBuilder
    {
        public IToken addNextToken(int type, int size)
        {
            // The outer builder goes first so the token exists in the stream before any event
            // handler stores it.
            IToken tk = _builder.addNextToken(type, size);
            _eventParser.processToken(tk);
            // Set only after the events run, so handlers see the previous token in _lastToken.
            _lastToken = tk;
            return tk;
        }

        public void addDiagnostic(String msgId, IToken token, Object[] args, Diagnostic.Severity severity)
        {
            _builder.addDiagnostic(msgId, token, args, severity);
        }

        public ITokenStream getTokenStream()
        {
            return _builder.getTokenStream();
        }

        public IAnalyzer.IIncLexAlgorithm getDefaultIncLexer()
        {
            return _builder.getDefaultIncLexer();
        }
    }

    private final IAnalyzer.ITokenStreamBuilder _builder;
    private final IAnalyzer.ITokenStreamBuilder _tokenBuilder = new TokenBuilder();
    private final HtmlEventParser _eventParser = new HtmlEventParser();

    /** The node the tree hangs under. */
    private final IStructureAstNode _base;
    /** The open elements, outermost first. */
    private final ArrayList _elements = new ArrayList();
    /** The start tag being read, or null. */
    private HtmlAttributeList _attributeList;
    /** The attribute being read, or null. */
    private HtmlAttribute _attribute;
    private IToken _lastToken;
}
