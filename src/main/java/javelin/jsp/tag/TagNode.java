/*
 * Models the attribute part of a JSP tag as AST nodes. A Tag owns a singly linked chain of
 * Attribute nodes and points back to its enclosing TagElement, and each Attribute points back to
 * its Tag. When an Attribute is built, it decodes its quoted source lexemes into plain name and
 * value strings, handling quotes, entities and backslash escapes. Tag.createStructure turns the
 * chain into structure nodes for a builder. Attribute.getType maps an expression attribute's
 * embedded script into the generated Java AST to find its type. The tag and element back-links
 * must be set before the parent and owner accessors are used.
 */
package javelin.jsp.tag;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.JspStructureX;
import com.bea.compiler.jsp.ast.IJspAttribute;
import com.bea.compiler.jsp.ast.IJspElement;
import com.bea.compiler.jsp.ast.IJspNode;
import com.bea.languages.java.IMirrorLocator;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.jsp.IJspLocator;
import com.bea.languages.jsp.IStructureAstNode;
import com.bea.languages.jsp.transition.JspQualifiedName;
import com.bea.languages.jsptransition.ILangNode;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.bea.wlw.lang.StructureCode;
import com.sun.mirror.type.TypeMirror;

import java.beans.PropertyDescriptor;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javelin.jsp.JspLocator;
import javelin.jsp.JspScriptLocator;
import javelin.jsp.ast.TagElement;

public abstract class TagNode extends AstNode
{
    /**
     * Node type codes returned by getNodeType; debug_nodeToConstant turns them back into their
     * names.
     */
    public static final int TAG = 0;
    public static final int ATTRIBUTE = 1;


    /**
     * Set the first token of this ast node within the token stream.
     * @param token the first token for this ast node
     */
    public void setFirstToken(IToken token)
    {
        this._first = token;
    }

    /**
     * Set the last token of this ast node within the token stream.
     * @param token the last token for this ast node
     */
    public void setLastToken(IToken token)
    {
        this._last = token;
    }

    /**
     * Tag nodes are leaves in the generic AST, so traversal never descends into attributes through
     * this list.
     */
    public List<IAstNode> getChildren() { return Collections.emptyList(); }


    public static class Tag extends TagNode implements IStructureAstNode, IJspNode
    {
        public IJspNode getParentNode()
        {
            return element;
        }

        public StructureCode getStructureCode()
        {
            return DOMStructureX.AttributeList;
        }

        public void addStructureChild(IStructureAstNode child)
        {
            throw new UnsupportedOperationException();
        }

        public int getNodeType()
        {
            return TAG;
        }


        /**
         * Links every attribute already in the chain back to this tag. The assertion requires that
         * no attribute in the chain belongs to another tag yet.
         */
        Tag(IToken name, Attribute attrs)
        {
            this.name = name;
            this.nameString = this.name.getLexeme();
            this.attrs = attrs;

            for (Attribute attr = attrs; attr != null; attr = attr.next)
            {
                assert (attr.tag == null);
                attr.tag = this;
            }
        }


        /**
         * Built lazily and cached, so a later change to nameString is not reflected. The name is
         * split at the first colon: "c:forEach" gives prefix "c" and local name "forEach", while
         * "div" gives a null prefix and local name "div".
         */
        public IQualifiedName getQualifiedName()
        {
            if (qname == null)
            {
                String qual = null;

                String name = nameString;
                int index = name.indexOf(':');
                if (index != -1)
                {
                    qual = name.substring(0, index);
                    name = name.substring(index + 1);
                }
                qname = new JspQualifiedName(qual, name);
            }

            return qname;
        }


        /**
         * Appends to the end of the chain so the source order is kept, walking the whole list each
         * time. The six-argument constructor marks the attribute as isElement, so createStructure
         * skips it.
         */
        public Attribute addElementAttribute(IToken name, IToken value, boolean isExpr, boolean trim, boolean isXML)
        {
            Attribute attr = new Attribute(name, value, isExpr, trim, false, isXML);
            attr.tag = this;
            if (attrs == null)
                attrs = attr;
            else
            {
                Attribute endAttr = attrs;
                while (endAttr.next != null)
                    endAttr = endAttr.next;
                endAttr.next = attr;
            }
            return attr;
        }

        /**
         * Attributes are reached through the attrs chain, not through this list, so both child
         * lists stay empty.
         */
        public List getChildren()
        {
            return Collections.EMPTY_LIST;
        }

        public List getStructureChildren()
        {
            return getChildren();
        }

        /**
         * Returns the raw source text from the start of the first token to the end of the last
         * token. For example, offsets 10 and 18 give the 8 characters between them, quotes
         * included.
         */
        private String getText(IAst ast, IToken first, IToken last)
        {
            int start = first.getStartingOffset();
            int end = last.getEndingOffset();

            return ast.getTokenStream().getTextBuffer().getText(start, end - start);
        }


        /**
         * Adds one AttributeList node under parent and fills it from the chain. A nameless
         * attribute becomes a Text node holding its whole span. A named one becomes an Attribute
         * node, which gets an Expression child, a Text child, or an Unparseable flag when it has
         * no value. The method returns null rather than the list node.
         */
        public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
        {
            IStructureNode attList = builder.createNode(DOMStructureX.AttributeList, this);
            builder.addChild(parent, attList);

            for (Attribute attr = attrs; attr != null; attr = attr.next)
            {
                // Attributes added through addElementAttribute are marked isElement and produce no
                // structure node here.
                if (!attr.isElement)
                {
                    if (attr.name == null)
                    {
                        IStructureNode attrNode = builder.createNode(DOMStructureX.Text, attr);
                        builder.setProperty(attrNode, DOMStructureX.NodeValue, getText(ast, attr.getFirstToken(), attr.getLastToken()));
                        builder.addChild(attList, attrNode);
                    }
                    else
                    {
                        IStructureNode attrNode = builder.createNode(DOMStructureX.Attribute, attr);
                        builder.setProperty(attrNode, DOMStructureX.NodeName, attr.nameString);
                        builder.addChild(attList, attrNode);

                        // An expression value is the raw quoted lexeme. The quote and the
                        // scriptlet delimiters are stripped so that only the Java text is stored,
                        // and the quote character is recorded on the attribute node.
                        if (attr.isExpr)
                        {
                            String strFullValue = getText(ast, attr.value, attr.value);
                            assert(strFullValue.startsWith("\"") || strFullValue.startsWith("'"));
                            String strQuote;
                            if (strFullValue.startsWith("\""))
                                strQuote = "\"";
                            else
                            {
                                assert(strFullValue.startsWith("'"));
                                strQuote = "'";
                            }

                            assert(strFullValue.charAt(0) == strFullValue.charAt(strFullValue.length() - 1));

                            int cchPrefix;
                            int cchSuffix;
                            // Two accepted shapes: "%=x%" drops the quote plus "%=" (3) and "%"
                            // plus the quote (2), while "<%=x%>" drops the quote plus "<%=" (4)
                            // and "%>" plus the quote (3). For example, "<%= a %>" yields " a ".
                            if (strFullValue.substring(1, 3).equals("%="))
                            {
                                assert(strFullValue.endsWith("%" + strQuote));
                                cchPrefix = 3;
                                cchSuffix = 2;
                            }
                            else
                            {
                                assert(strFullValue.startsWith(strQuote + "<%="));
                                assert(strFullValue.endsWith("%>" + strQuote));
                                cchPrefix = 4;
                                cchSuffix = 3;
                            }
                            String strValue = strFullValue.substring(cchPrefix, strFullValue.length() - cchSuffix);

                            // The Expression and Text children wrap only the value token, so their
                            // source span excludes the name.
                            IStructureNode nodeExpr = builder.createNode(JspStructureX.Expression, new StructureNode(attr.value));
                            builder.addChild(attrNode, nodeExpr);
                            builder.setProperty(nodeExpr, DOMStructureX.NodeValue, strValue);
                            builder.setProperty(attrNode, DOMStructureX.QuoteDelimiter, strQuote);
                        }
                        else
                        {
                            if (attr.value == null)
                                builder.setProperty(attrNode, DOMStructureX.Unparseable, Boolean.TRUE);
                            else
                            {
                                // The stored NodeValue is the raw lexeme with its quotes and
                                // escapes, not the decoded valueString.
                                IStructureNode nodeValue = builder.createNode(DOMStructureX.Text, new StructureNode(attr.value));
                                builder.addChild(attrNode, nodeValue);
                                builder.setProperty(nodeValue, DOMStructureX.NodeValue, getText(ast, attr.value, attr.value));
                            }
                        }
                    }
                }
            }

            return null;
        }


        public IStructureAstNode getStructureParent()
        {
            return element;
        }


        public IAstNode getParent()
        {
            return element;
        }


        public IToken name;
        public String nameString;
        public Attribute attrs;
        private IQualifiedName qname;

        public ITagLibraryFeature.ITagInfoEx info;
        /**
         * Back-link to the enclosing element, returned by all three parent accessors.
         */
        public TagElement element;
    }

    /**
     * Any code other than TAG or ATTRIBUTE falls through to the placeholder string.
     */
    public static String debug_nodeToConstant(int nodeType)
    {
        switch (nodeType) {
        case TagNode.TAG:
            return "TAG";

        case TagNode.ATTRIBUTE:
            return "ATTRIBUTE";
        }

        return "<UNKNOWN NODE TYPE>";
    }

    public static class Attribute extends TagNode implements IJspAttribute
    {
        public StructureCode getStructureCode()
    {
            return DOMStructureX.Attribute;
    }


    public void addStructureChild(IStructureAstNode child)
    {
            throw new UnsupportedOperationException();
    }


    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
            throw new UnsupportedOperationException();
    }


    /**
     * Relies on the tag back-link and on that tag's element both being set.
     */
    public IJspElement getOwnerElement()
    {
        return tag.element;
    }


    public IAstNode getParent()
    {
        return tag;
    }


    public IStructureAstNode getStructureParent()
    {
        return tag;
    }

        /**
         * Looks up the tag library's metadata by the decoded attribute name, so it needs tag.info
         * to be set.
         */
        public ITagLibraryFeature.ITagAttrInfoEx getTagAttributeInfoEx()
        {
            return tag.info.getAttributeEx(nameString);
        }

    public int getNodeType()
    {
            return TagNode.ATTRIBUTE;
    }


    /**
     * Depth-first search for the first node lying fully inside [startingOffset, endingOffset].
     * Subtrees that do not overlap the range are pruned, and a node that only partly overlaps is
     * searched through its children in order. If the root itself fits, the root is returned.
     */
    private IAstNode findJavaNode(IAstNode node, int startingOffset, int endingOffset)
    {
        if (node.getStartingOffset() > endingOffset || node.getEndingOffset() < startingOffset)
            return null;
        else if (node.getStartingOffset() >= startingOffset && node.getEndingOffset() <= endingOffset)
        {
            return node;
        }
        else
        {
            Iterator it = node.getChildren().iterator();
            while (it.hasNext())
            {
                IAstNode child = (IAstNode)it.next();
                IAstNode ret = findJavaNode(child, startingOffset, endingOffset);
                if (ret != null)
                    return ret;
            }
            return null;
        }
    }


    /**
     * Only expression attributes that have a parsed nested node get a type; every failed step
     * along the way returns null.
     */
    public TypeMirror getType(IJspLocator locator)
    {
        if (isExpr && node != null)
        {
            JspScriptLocator locatorScript = ((JspLocator)locator).getScriptLocator();

            if (locatorScript == null)
            {
                return null;
            }
            else
            {
                if (!(locatorScript.getMirrorLocator() instanceof IMirrorLocator))
                    return null;

                IMirrorLocator javaLocator = locatorScript.getMirrorLocator();

                ITokenStream tokenStream = node.getTokenStream();
                // The nested script's start offset is mapped into the generated Java source; -1
                // means no mapping exists. The end offset is the mapped start plus the length of
                // the nested text, which assumes the text is copied unchanged.
                int targetStartingOffset = locatorScript.getMappedSourceFile().mapOffset(tokenStream.getStartingOffset());
                if (targetStartingOffset == -1)
                    return null;

                int targetEndingOffset = targetStartingOffset + node.getTokenStream().getTextBuffer().getSize();
                IAstNode javaNode = findJavaNode(javaLocator.getAst().getRoot(), targetStartingOffset, targetEndingOffset);
                // The node found must be a Java expression, because a statement or declaration
                // inside the range has no expression type.
                if (!(javaNode instanceof IExpression))
                    return null;

                return javaLocator.getExpressionType((IExpression)javaNode);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Used for attributes built through addElementAttribute. The name is unquoted as well as the
     * value, and the value is trimmed if requested.
     */
    Attribute(IToken name, IToken value, boolean isExpr, boolean trim, boolean unterminated, boolean isXML)
    {
        this(name, value, isExpr, unterminated, isXML);

        // unquote sets startWithSingleQuote, which must stay the value's
        boolean valueSingleQuote = this.startWithSingleQuote;
        this.nameString = unquote(this.name.getLexeme(), false, isXML);
        this.startWithSingleQuote = valueSingleQuote;
        // Marks the attribute so that Tag.createStructure leaves it out of the structure tree.
        isElement = true;

        // Trimming happens after unquoting, so whitespace produced by entities such as "&#32;" is
        // trimmed too.
        if (trim && this.valueString != null)
            this.valueString = this.valueString.trim();

    }

    /**
     * A nameless attribute stands for plain text: its name becomes "#text" and it spans only its
     * value token. A named attribute without a value spans only its name, and otherwise it spans
     * from the name to the value.
     */
    Attribute(IToken name, IToken value, boolean isExpr, boolean unterminated, boolean isXML)
    {
        this.tag = tag;
        this.name = name;
        this.nameString = name == null ? "#text" : this.name.getLexeme();
        this.value = value;
        if (name == null)
        {
            this.setFirstToken(value);
            this.setLastToken(value);
        }
        else
        {
            if (value == null)
            {
                this.setFirstToken(name);
                this.setLastToken(name);
            }
            else
            {
                this.setFirstToken(name);
                this.setLastToken(value);
            }
        }

        this.isUnterminated = unterminated;
        // valueString stays null when there is no value token, which containsEL and the trim step
        // rely on.
        if (value != null)
            this.valueString = unquote(this.value.getLexeme(), unterminated, isXML);

        this.isExpr = isExpr;
        this.isDeferredValue = false;
        this.isDeferredMethod = false;
        this.expectedTypeName = null;
        this.methodSignature = null;
    }

    public String getName()
    {
        return this.nameString;
    }

    public String getValue()
    {
        return this.valueString;
    }

    /**
     * Drops one leading quote and, unless the value is unterminated, one trailing quote. It then
     * decodes the &apos; &quot; &lt; &gt; entities, plus &amp; and small numeric references in XML
     * syntax, and backslash escapes. Anything not recognised is copied one character at a time.
     * For example, "a&lt;b" decodes to a<b.
     */
    private String unquote(String value, boolean unterminated, boolean isXML)
    {
        StringBuilder buf = new StringBuilder();

        char[] tx = value.toCharArray();
        int size = tx.length;
        int i = 0;

        // Recorded before any quote is stripped, because the backslash handling below uses it to
        // decide which quote character can be escaped.
        this.startWithSingleQuote = (tx[0] == '\'');

        // skip initial quote
        if (tx[0] == '"' || tx[0] == '\'')
            i += 1;

        // skip last quote
        if (!unterminated && (tx[tx.length-1] == '"' || tx[tx.length-1] == '\''))
            size -= 1;

        while (i < size)
        {
            char ch = tx[i];
            boolean oneStep = false;

            // Each entity needs its full text, semicolon included, before size; "&lt" at the end
            // of the value stays as written. For example "&apos;" occupies i..i+5, hence i + 5 <
            // size.
            if (ch == '&')
            {
                if (i + 5 < size && tx[i+1] == 'a' && tx[i+2] == 'p' && tx[i+3] == 'o' && tx[i+4] == 's' && tx[i+5] == ';')
                {
                    ch = '\'';
                    buf.append(ch);
                    i += 6;
                }
                else if (i + 5 < size && tx[i+1] == 'q' && tx[i+2] == 'u' && tx[i+3] == 'o' && tx[i+4] == 't' && tx[i+5] == ';')
                {
                    ch = '\"';
                    buf.append(ch);
                    i += 6;
                }
                else if (i + 3 < size && tx[i+1] == 'l' && tx[i+2] == 't' && tx[i+3] == ';')
                {
                    ch = '<';
                    buf.append(ch);
                    i += 4;
                }
                else if (i + 3 < size && tx[i+1] == 'g' && tx[i+2] == 't' && tx[i+3] == ';')
                {
                    ch = '>';
                    buf.append(ch);
                    i += 4;
                }
                else if (isXML && i + 4 < size && tx[i+1] == 'a' && tx[i+2] == 'm' && tx[i+3] == 'p' && tx[i+4] == ';')
                {
                    ch = '&';
                    buf.append(ch);
                    i += 5;                    
                }
                else if (isXML && i + 3 < size && tx[i+1] == '#')
                {
                    //try to get numeric character reference
                    boolean fFoundSemi = false;
                    // A hex reference needs an 'x' right after '#', so its digits start one
                    // character later than decimal digits.
                    boolean meetHex = (tx[i + 2] == 'x');
                    // The semicolon must fall before i+6, which caps the digits at three decimal
                    // or two hex; "&#65;" becomes 'A', while "&#1234;" stays as written.
                    for (int ichSemi = i + (meetHex ? 3 : 2); (ichSemi < size && ichSemi < i + 6); ichSemi++)
                    {
                        char chCheck = tx[ichSemi];

                        if (chCheck == ';')
                        {
                            fFoundSemi = true;

                            // get the number
                            String strNum = new String(tx, i + (meetHex ? 3 : 2), ichSemi - i - (meetHex ? 3 : 2));
                            try
                            {
                                int num = Integer.valueOf(strNum, meetHex ? 16 : 10);

                                // Only codes 1 to 255 are decoded. A zero or larger value, or a
                                // parse failure, leaves the '&' in place as an ordinary character.
                                if (num <= 255 && num > 0)
                                {
                                    ch = (char)num;

                                    buf.append(new String(new char[] { ch }));
                                    // Moves i just past the semicolon.
                                    i += (ichSemi - i + 1);
                                }
                                else
                                    oneStep = true;
                            }
                            catch (Exception e)
                            {
                                oneStep = true;
                            }

                            break;
                        }
                        else if ((!meetHex && (chCheck < '0' ||
                                               chCheck > '9')) ||
                                 (meetHex &&
                                  ((chCheck < '0' || chCheck > '9') &&
                                   (chCheck < 'a' || chCheck > 'f') &&
                                   (chCheck < 'A' || chCheck > 'F'))))
                            break;
                    }

                    // In every failed case ch is still '&', so only that character is copied and
                    // the rest is scanned normally.
                    if (!fFoundSemi)
                        oneStep = true;
                }
                else
                    oneStep = true;
            }
            else if (ch == '\\' && i + 1 < size)
            {
                ch = tx[i + 1];

                // A backslash before another backslash, '>', '%' or the attribute's own quote
                // character is dropped, and the next character is kept. For example, \" inside a
                // double-quoted value gives ".
                if ((ch == '\\') || (ch == '>') || (ch == '%') || (ch == '\"' && !startWithSingleQuote) || (ch == '\'' && startWithSingleQuote))
                {
                    buf.append(ch);
                    i += 2;
                }
                // if it was a trick to allow an expression to be quoted, unquote it
                else if ((ch == '$' || ch == '#') && i + 2 < size && tx[i + 2] == '{')
                {
                    buf.append(ch);
                    buf.append('{');
                    i += 3;
                }
                else
                {
                    // Any other escape keeps the backslash and moves only one step, so the
                    // following character is decoded on its own. A trailing backslash with nothing
                    // after it is copied through the oneStep path.
                    buf.append('\\');
                    i += 1;
                }
            }
            else
                oneStep = true;

            if (oneStep)
            {
                buf.append(ch);
                i += 1;
            }
        }

        return buf.toString();
    }


    /**
     * Null when no nested language node was attached to this attribute.
     */
    public IAst getNestedAst()
    {
        if (node == null)
            return null;

        return node.getAst();
    }

            public List getStructureChildren()
    {
            return Collections.EMPTY_LIST;
    }

        /**
         * Null when the tag library has no metadata for this attribute name.
         */
        public PropertyDescriptor getPropertyDescriptor()
        {
            ITagLibraryFeature.ITagAttrInfoEx tai = getTagAttributeInfoEx();
            if (tai == null)
                return null;

            return tai.getPropertyDescriptor();
        }

    /**
     * Set by the Tag constructor or by addElementAttribute, and read by every parent and owner
     * accessor.
     */
    private TagNode.Tag tag;
    public IToken name;
    public String nameString;
    public IToken value;
    public String valueString;
    public boolean startWithSingleQuote;    // true if this attribute started with single quote
    public ILangNode node;
    /**
     * Next attribute in the owning tag's chain, or null at the end.
     */
    public Attribute next;
    public boolean isExpr;
    public boolean isDynamic;
    public boolean isElement;
    public boolean isFragment;
    public boolean isELExpr;
    public boolean isUnterminated;
    public boolean isTaglibXMLNS;
    public boolean isDeferredValue;    // true if this tag attribute could be deferred EL
    public boolean isDeferredMethod;    // true if this tag attribute could be deferred method
    public String type;                // the type of a dynamic attribute in a tag file (as specified in the tag file)
    public String introspectedType;    // the introspected type of an attribute in a tag file

    public String expectedTypeName;    // the expected name of the type for a tag attribute
    public String methodSignature;    // the signature of the method this attribut refers (for deferred method)
    public String expectedReturnType;
    public String[] expectedParamTypes;
    
    /**
     * @return true if the value of this attribute contains the string "${" or "#{".
     */
    public boolean containsEL()
    {
        if (valueString == null)
            return false;
        int dollarIdx = valueString.indexOf("${");
        int poundIdx = valueString.indexOf("#{");

        if ((dollarIdx < 0) && (poundIdx < 0))
        {
            return false;
        }
        return true;
    }
    }

}
