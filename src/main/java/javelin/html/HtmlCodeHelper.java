/*
 * Provides code completion for HTML in the editor. It works on the buffer's own HTML token stream,
 * or on the HTML tokens nested inside a token of another language. For each request,
 * getCompletions first asks getCompletionRange for the span of text to replace. It then looks at
 * the token at that span and the element around the offset to choose between tag-name, end-tag,
 * attribute-name and attribute-value completions, each drawn from the HTML tag library. All
 * lookups read the AST, token stream and analyzer held by the inherited _locator.
 */
package javelin.html;

import com.bea.compiler.IAstNode;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.taginfo.IAttribute;
import com.bea.compiler.jsp.taginfo.IAttributeValue;
import com.bea.compiler.jsp.taginfo.ITag;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IFileReferences;
import com.bea.languages.jsp.IStructureAstNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javelin.html.ast.HtmlAttribute;
import javelin.html.ast.HtmlAttributeList;
import javelin.html.ast.HtmlElement;
import javelin.jsp.ast.Action;

public class HtmlCodeHelper extends CodeHelper
{
    /**
     * The locator must be an HtmlLocator, because getLocator casts _locator back to that type to
     * reach its analyzer and check results.
     */
    public HtmlCodeHelper(HtmlLocator locator, IHelperEnvironment env)
    {
        super(locator, env);
    }

    /**
     * Narrowing cast of the inherited locator, so the helper can reach the compile unit, file and
     * check-result map when it builds tag library and file-reference lookups.
     */
    HtmlLocator getLocator()
    {
        return (HtmlLocator)_locator;
    }

    /**
     * Returns null when the text at the offset is not HTML, and every token lookup below treats
     * null as "no completion".
     */
    ITokenStream getTokenStream(int offset)
    {
        ITokenStream tokens = _locator.getAst().getTokenStream();
        // The whole buffer is HTML, so its top-level stream serves any offset.
        if (tokens.getLanguage() instanceof HtmlLanguageX)
            return tokens;
        // Otherwise HTML is embedded: it looks at the outer token just before the offset (clamped
        // to 0 at the buffer start) and asks for the tokens of the language nested in it.
        IToken token = tokens.getTokenAtOffset(
            Math.max(offset - 1, 0), false);
        if (token == null)
            return null;
        ITokenStream nestedTokens = tokens.getNestedLanguageTokens(token);
        if (nestedTokens == null)
            return null;
        // A nested stream of some other language is rejected, so HTML rules are never applied to
        // foreign tokens.
        if (!(nestedTokens.getLanguage() instanceof HtmlLanguageX))
            return null;
        return nestedTokens;
    }

    /**
     * Token ending at or covering the character just before the caret, since the caret itself
     * usually sits after what was typed; offset 0 is clamped to 0.
     */
    IToken getTokenBefore(int offset)
    {
        return getTokenAtOffset(Math.max(offset - 1, 0));
    }

    /**
     * Resolves the stream for the offset first, so the token comes from the nested HTML stream
     * when HTML is embedded.
     */
    IToken getTokenAtOffset(int offset)
    {
        ITokenStream tokens = getTokenStream(offset);
        if (tokens == null)
            return null;
        return tokens.getTokenAtOffset(offset, false);
    }

    /**
     * Reads from the top-level buffer, so offsets are buffer-wide even when tokens come from a
     * nested stream.
     */
    char getCharAt(int offset)
    {
        ITextBuffer buffer =
            _locator.getAst().getTokenStream().getTextBuffer();
        // Out-of-range offsets give the character 0, which matches no character the callers test
        // for, such as '<', '/' or '>'; for example getCharAt(-1) when a range starts at offset 0.
        if (offset < 0 || offset >= buffer.getSize())
            return 0;
        return buffer.getChar(offset);
    }

    /**
     * Used for value text and typed prefixes; callers pass ranges built from token and AST
     * offsets.
     */
    String getText(int offset, int length)
    {
        ITextBuffer buffer =
            _locator.getAst().getTokenStream().getTextBuffer();
        // Returns an empty string for any range that is negative or reaches past the end of the
        // buffer.
        if (length < 0 || offset < 0 || offset + length > buffer.getSize())
            return "";
        return buffer.getText(offset, length);
    }

    /* (non-Javadoc)
     * @see com.bea.compiler.client.CodeHelper#getCompletionRange(int)
     */
    @Override
    public StructureHelper.Range getCompletionRange(int offset)
    {
        // The range is based on the token before the caret; with no HTML token it is empty at the
        // offset, which means insert without replacing.
        IToken tk = getTokenBefore(offset);
        if (tk == null)
            return new StructureHelper.Range(offset, offset);
        switch (tk.getType())
        {
            // Example: a start-tag token "<di" spanning 10..13 gives the range 11..13, or 11..14
            // when the character at 13 is '>', so an adjacent '>' is replaced along with the name.
            case HtmlScanner.TAG_START :
                // Replace tag name after '<'.
                return new StructureHelper.Range(tk.getStartingOffset() + 1,
                    getCharAt(tk.getEndingOffset()) == '>' ? tk
                        .getEndingOffset() + 1 : tk.getEndingOffset());
            case HtmlScanner.END_TAG_OPEN :
                // Replace tag name after '</'.
                return new StructureHelper.Range(tk.getStartingOffset() + 2, tk
                    .getEndingOffset());
            case HtmlScanner.ATTRIBUTE_NAME :
                // Replace attribute name.
                return new StructureHelper.Range(tk.getStartingOffset(), tk
                    .getEndingOffset());
            // Value ranges depend on the attribute's definition in the tag library, so the
            // enclosing element and the attribute the token belongs to are looked up first; if
            // either is missing, the switch exits to the empty range.
            case HtmlScanner.VALUE :
            {
                // Replace rest of attribute value.
                HtmlElement element = findElement(
                    _locator.getAst().getRoot(), offset);
                if (element == null)
                    break;
                Attribute attr = getTagAttribute(element, tk);
                if (attr == null)
                    break;
                // A non-null transform for the attribute's reftype marks it as holding a file
                // reference.
                IFileReferences.IFileReferenceTransform transform = FileReferences.get().getTransform(
                    attr.info.getPropertyEx("reftype"));
                if (transform != null)
                {
                    // If this attribute allows file reference, only the part
                    // after the last '/' typed so far is replaced.
                    String strText =
                        getText(tk.getStartingOffset(), offset
                            - tk.getStartingOffset());
                    // Example: a value token starting at 20 with "img/ic" typed up to offset 26
                    // has its last slash at index 3, so the range is 24..26. With no slash,
                    // lastIndexOf gives -1 and the range starts at the token start.
                    int ichLastSlash = strText.lastIndexOf("/");
                    return new StructureHelper.Range(
                        tk.getStartingOffset() + ichLastSlash + 1, offset);
                }
                else
                {
                    return new StructureHelper.Range(tk.getStartingOffset(), tk
                        .getEndingOffset());
                }
            }
        }
        // Any other token type inserts at the caret without replacing.
        return new StructureHelper.Range(offset, offset);
    }

    /* (non-Javadoc)
     * @see com.bea.compiler.client.CodeHelper#isCompletionChar(int, char)
     */
    @Override
    public boolean isCompletionChar(int offset, char ch)
    {
        // Defers entirely to the inherited rule for which typed characters trigger completion.
        return super.isCompletionChar(offset, ch);
    }

    /* (non-Javadoc)
     * @see com.bea.compiler.client.CodeHelper#getCompletions(int, char)
     */
    @Override
    public List getCompletions(int offset, char ch)
    {
        // The range must be computed first, because both the token examined and the character
        // tested below come from its start.
        StructureHelper.Range r = getCompletionRange(offset);
        // For an empty range this is the token before the caret. For a non-empty range it is the
        // token at the range's first character, since getTokenBefore subtracts one.
        IToken tk =
            getTokenBefore(r.start == r.end ? r.start : r.start + 1);
        if (tk == null)
            return null;
        switch (tk.getType())
        {
            // Declarations, processing instructions, comment text and raw text never get
            // completions.
            case HtmlScanner.DECLARATION :
            case HtmlScanner.PROCESSING_INSTRUCTION :
            case 9 :
            case HtmlScanner.COMMENT_TEXT :
            case HtmlScanner.RAW_TEXT :
                return null;
        }
        // The incoming character is replaced by the character just before the range. Everything
        // below, including the value completions, sees that character instead of the one typed.
        ch = getCharAt(r.start - 1);
        if (ch == '<')
        {
            // Check to see whether this '<' actually begins
            // a tag name.
            switch (tk.getType())
            {
                case HtmlScanner.LT :
                case HtmlScanner.TAG_START :
                    // TODO: need to do check again for ignored text?
                    return getTagNameCompletions(r.start - 1);
            }
        }
        else if (ch == '/')
        {
            // A '/' leads to end-tag completion only when it belongs to an end-tag-open or end-tag
            // token, and not when it is part of text or an attribute value.
            IToken tkBefore = getTokenAtOffset(r.start - 1);
            if (tkBefore != null
                && (tkBefore.getType() == HtmlScanner.END_TAG_OPEN || tkBefore
                    .getType() == HtmlScanner.END_TAG))
            {
                return getTagEndCompletions(offset);
            }
        }
        // Find the element at this offset.
        HtmlElement node = findElement(_locator.getAst().getRoot(), offset);
        // The remaining cases all need the deepest element containing the caret; outside any
        // element there is nothing to complete.
        if (node == null)
            return null;
        // Dispatches on the token kind. Whitespace, error and name tokens inside a tag mean an
        // attribute name, while quote, '=' and value tokens mean an attribute value.
        switch (tk.getType())
        {
            case HtmlScanner.WHITESPACE :
            case HtmlScanner.TAG_ERROR :
            case HtmlScanner.ATTRIBUTE_NAME :
                // Replacing attribute name of an existing tag.
                return getTagAttrNameCompletions(node, tk);
            case HtmlScanner.OPEN_QUOTE :
            case HtmlScanner.EQUALS :
            case HtmlScanner.VALUE :
                // Inside a value of an attribute of an existing tag.
                return getTagAttrValueCompletions(r, node, tk, ch);
            case HtmlScanner.TAG_START :
                // TODO: check for correct end zone (currently text zone)
                if (offset == tk.getStartingOffset())
                    return null; // Don't offer freshen.
                // Reached only when the caret is past the start of the start-tag token, so the tag
                // name typed so far is completed.
                return getTagNameCompletions(offset, new ArrayList());
        }
        // TODO: Complete attribute of open tag (given node).
        return null;
    }

    /**
     * Gets the list of completions appropriate at the specified offset for a
     * tag name.
     * 
     * @param offset
     *            Offset of '<'
     */
    private List getTagNameCompletions(int offset)
    {
        return getTagNameCompletions(offset, new ArrayList());
    }

    /**
     * Root of the AST; getNodesAtOffset starts its descent here.
     */
    IAstNode getParseTree()
    {
        return _locator.getAst().getRoot();
    }

    /**
     * Gets the list of completions appropriate at the specified offset for a
     * tag name.
     * 
     * @param offset
     *            Offset of '<'
     */
    private List getTagNameCompletions(int offset, List completions)
    {
        // Callers pass the offset of the '<' itself, not of the caret.
        assert getCharAt(offset) == '<';
        // Find the enclosing element by walking the parse tree.
        HtmlElement parent = null;
        // The nodes come ordered from the root inward, so the loop below scans from the innermost
        // node outward.
        List nodes = getNodesAtOffset(offset);
        // Any node that starts exactly at the '<' is the tag being typed, not its container, so it
        // is skipped. The first other HtmlElement becomes the parent, and the parent stays null at
        // the top level.
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            IAstNode node = (IAstNode)nodes.get(i);
            if (node.getStartingOffset() != offset
                && node instanceof HtmlElement)
            {
                // Found an open element in front of this offset.
                // This will be our only parent.
                parent = (HtmlElement)node;
                break;
            }
        }
        // Without the HTML tag library, the list is returned unchanged.
        ITagLibraryFeature.ITagLibInfoEx taglib = getHtmlTagLibInfo();
        if (taglib != null)
        {
            int n = completions.size();
            getRequiredTagNameCompletions(parent, taglib, completions);
            // Required children, if any, are the only completions offered.
            if (completions.size() != n)
                return completions;
            // With no required children, every library tag whose requiredparent rule admits the
            // parent is offered.
            ITagLibraryFeature.ITagInfoEx[] infoTags = taglib.getTagsEx();
            for (int i = 0; i < infoTags.length; i++)
            {
                ITagLibraryFeature.ITagInfoEx tag = infoTags[i];
                // canContain excludes tags with a required parent when the parent is null, so such
                // tags are never offered at the top level.
                if (canContain(parent, tag))
                    completions.add(infoTags[i]);
            }
        }
        return completions;
    }

    /**
     * Adds the tags listed in the parent tag's requiredchild property, a space-separated list of
     * tag names; names the library does not know are skipped.
     */
    private List getRequiredTagNameCompletions(HtmlElement parent,
        ITagLibraryFeature.ITagLibInfoEx taglib, List completions)
    {
        if (parent == null)
            return completions;
        // Tag names are lower-cased before lookup, so "TABLE" and "table" find the same library
        // entry.
        ITagLibraryFeature.ITagInfoEx parentTag = taglib.getTagEx(parent.getTagName().toLowerCase());
        if (parentTag == null)
            return completions;
        String strChildren = parentTag
            .getPropertyEx("requiredchild");
        if (strChildren == null)
            return completions;
        // The property is trimmed and then split on single spaces before each name is looked up.
        String[] arrChildren = strChildren.trim().split(" ");
        for (int i = 0; i < arrChildren.length; i++)
        {
            ITagLibraryFeature.ITagInfoEx tag = taglib.getTagEx(arrChildren[i]);
            if (tag != null)
                completions.add(tag);
        }
        return completions;
    }

    /**
     * Can the specified parent contain the specified tag, given the tag's
     * required parents?
     */
    private boolean canContain(HtmlElement parent, ITagLibraryFeature.ITagInfoEx tag)
    {
        // requiredparent is a space-separated list of allowed parent names; an absent or empty
        // value means the tag may appear anywhere.
        String strParents = tag
            .getPropertyEx("requiredparent");
        if (strParents == null || strParents.length() == 0)
            return true;
        if (parent == null)
            return false;
        String name = parent.getTagName().toLowerCase();
        // A single-name list equal to the parent name matches directly, without splitting.
        if (strParents.equals(name))
            return true;
        // The substring test is only a quick rejection. For "ul ol" a parent named "l" passes it,
        // but the split below finds no exact entry and returns false.
        if (strParents.indexOf(name) == -1)
            return false;
        // Exact whole-name match: for "ul ol" and a parent "ol", the second entry matches.
        String[] arrParents = strParents.trim().split(" ");
        for (int i = 0; i < arrParents.length; i++)
            if (arrParents[i].equals(name))
                return true;
        return false;
    }

    /**
     * Offers at most one end tag: the one that closes the innermost open element containing the
     * offset.
     */
    private List getTagEndCompletions(int offset)
    {
        List completions = new ArrayList();
        // This could potentially be slow.
        // TODO: Build stack of open tags as we go to save time.
        List nodes = getNodesAtOffset(offset);
        // Walks the enclosing nodes from the innermost outward and offers the end tag of the
        // innermost element; an action's end tag is left to the page's own code helper.
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            IAstNode node = (IAstNode)nodes.get(i);
            // TODO: support taglibs. When the taglib code
            // supports ast nodes, we should take that in.
            if (node instanceof HtmlElement || node instanceof Action)
            {
                // Once one element has been added the loop stops. An action met before any element
                // also stops it, so the list stays empty inside an action.
                if (!completions.isEmpty() || node instanceof Action)
                {
                    break;
                }
                // The cast is reached only for HtmlElement, because an Action always breaks out
                // above.
                completions.add(new TagEndCompletion(((HtmlElement)node).getTagName()));
            }
        }
        return completions;
    }

    /**
     * Completion item for a closing tag. It carries the prefix and local name, ends with '>', and
     * has no attributes.
     */
    private static class TagEndCompletion implements ITag
    {
        public TagEndCompletion(String tagName)
        {
            // Example: "c:out" becomes prefix "c" and name "out"; a name without ':' gets an empty
            // prefix.
            int i = tagName.indexOf(':');
            if (i == -1)
            {
                _prefix = "";
                _name = tagName;
            }
            else
            {
                _prefix = tagName.substring(0, i);
                _name = tagName.substring(i + 1);
            }
        }

        public String getPrefixString()
        {
            return _prefix;
        }

        public String getTagName()
        {
            return _name;
        }

        public String getTagEnd()
        {
            return ">";
        }

        /**
         * End tags take no attributes, so no attribute array is supplied.
         */
        public IAttribute[] getIAttributes()
        {
            return null;
        }

        private String _prefix;
        private String _name;
    }

    /**
     * Offers each attribute the library defines for this tag that is not already present on the
     * element. It returns null when the library, the tag or its attribute list is unknown.
     */
    private List getTagAttrNameCompletions(HtmlElement node, IToken token)
    {
        ITagLibraryFeature.ITagLibInfoEx taglib = getHtmlTagLibInfo();
        if (taglib == null)
            return null;
        ITagLibraryFeature.ITagInfoEx tagInfo = taglib.getTagEx(node.getTagName().toLowerCase());
        if (tagInfo == null)
            return null;
        ITagLibraryFeature.ITagAttrInfoEx[] attrs = tagInfo.getAttributesEx();
        if (attrs == null)
            return null;
        // Attribute nodes currently on the element, compared against each library attribute below.
        HtmlAttributeList attrsCurrent = node.getAttributeList();
        List completions = new ArrayList();
        for (int i = 0; i < attrs.length; i++)
        {
            // The loop runs until the inner checks exit it. Running out of children without a name
            // match means the attribute is absent, so it is added.
            for (Iterator it = attrsCurrent.getChildren().iterator();; it
                .hasNext())
            {
                if (!it.hasNext())
                {
                    completions.add(new AttributeNameCompletion(attrs[i]));
                    break;
                }
                IAstNode child = (IAstNode)it.next();
                if (!(child instanceof HtmlAttribute))
                    continue;
                HtmlAttribute attr = (HtmlAttribute)child;
                // The attribute whose span equals the token being completed is the one being
                // typed, so it must not hide its own name from the list.
                if (attr.getStartingOffset() == token.getStartingOffset()
                    && attr.getEndingOffset() == token.getEndingOffset())
                    continue;
                // Names compare case-insensitively, so an existing "SRC" excludes the library
                // attribute "src".
                if (attrs[i].getName().equalsIgnoreCase(attr.getName()))
                    break;
            }
        }
        return completions;
    }

    /**
     * Attribute-name completion item that wraps library attribute info and decides what text
     * follows the name.
     */
    private static class AttributeNameCompletion implements IAttribute
    {
        public AttributeNameCompletion(ITagLibraryFeature.ITagAttrInfoEx attr)
        {
            _attr = attr;
        }

        public String getName()
        {
            return _attr.getName();
        }

        /**
         * Valueless when the attribute's propertyclass property equals the one fixed class name
         * tested below; any other or missing value means the attribute takes a value.
         */
        private boolean isValueless()
        {
            String propertyClass =
                _attr.getPropertyEx("propertyclass");
            return "workshop.jspdesigner.properties.HtmlBooleanPropertyClass"
                .equals(propertyClass);
        }

        /**
         * Valued attributes get `=""` inserted, with the caret placed at position 2, between the
         * quotes; valueless ones get nothing and position 0.
         */
        public String getAssignmentText()
        {
            return isValueless() ? "" : "=\"\"";
        }

        public int getAssignmentValuePosition()
        {
            return isValueless() ? 0 : 2;
        }

        public boolean isRequired()
        {
            return _attr.isRequired();
        }

        ITagLibraryFeature.ITagAttrInfoEx _attr;
    }

    /**
     * Finds which attribute the token belongs to and wraps each raw value completion so that it is
     * inserted with or without quotes.
     */
    private List getTagAttrValueCompletions(StructureHelper.Range r, HtmlElement node,
        IToken token, char ch)
    {
        // An '=' typed where one already exists offers nothing, except on an EQUALS token.
        if (token.getType() != HtmlScanner.EQUALS && ch == '=')
            return null; // Existing equals.
        Attribute attr = getTagAttribute(node, token);
        if (attr == null)
            return null;
        // Does the attribute already have a delimiter in progress?
        boolean delimit = false;
        // No value node yet means no quote has been typed, so inserted values must bring their own
        // quotes. The empty value stands in for the missing text.
        if (attr.value == null)
        {
            delimit = true;
            attr.value = "";
        }
        // A null result means no suggestions, and it is passed straight through.
        List completions =
            getAttrValueCompletions(r, attr, ch, new ArrayList());
        if (completions == null)
            return null;
        // Wrap values with value completion.
        for (int i = 0; i < completions.size(); i++)
        {
            // Replaces each raw value or file-reference entry in place with its wrapped form, so
            // every item in the list is an attribute-value completion.
            completions.set(i, new AttributeValueCompletion(completions.get(i),
                delimit));
        }
        return completions;
    }

    /**
     * Chooses the value source in priority order: file references, then a boolean type, then an
     * enumerating validation rule; otherwise it returns null.
     */
    private List getAttrValueCompletions(StructureHelper.Range r, Attribute attr, char ch,
        List completions)
    {
        String reftype =
            attr.info.getPropertyEx("reftype");
        IFileReferences.IFileReferenceTransform transform = FileReferences.get().getTransform(reftype);
        if (transform != null)
        {
            // The file-reference context is built from the locator's compile unit, environment,
            // check results and file, with no ASTs passed.
            IFileReferences.IFileReferenceContext context =
                FileReferences.get().createFileReferenceContext(
                    getLocator()._analyzer._cpl,
                    null, // no asts
                    _env, getLocator()._checkResultMap,
                    getLocator()._analyzer._file);
            // The typed prefix runs from the value start (past any opening quote) to the end of
            // the completion range, so the transform completes the path typed so far.
            transform.addCompletions(context, getText(attr.ichValueStart, r.end
                - attr.ichValueStart), completions);
            return completions;
        }

        if (ch == '/')
            return null; // no other code completion for slash in start tag.

        // Both the primitive and the boxed boolean type names offer the two literals.
        String type = attr.info.getTypeName();
        if (type.equals("boolean") || type.equals("java.lang.Boolean"))
        {
            completions.add("false");
            completions.add("true");
            return completions;
        }

        // Values listed in an enumerating validation rule.
        String rule = attr.info.getPropertyEx("validationrule");
        if (isEnumRule(rule))
        {
            // Example: the rule "left|center|right" yields the three values "left", "center" and
            // "right".
            StringTokenizer tok = new StringTokenizer(rule, "|");
            while (tok.hasMoreTokens())
            {
                completions.add(tok.nextToken());
            }
            return completions;
        }

        return null;
    }

    /**
     * A rule counts as an enumeration only if it has at least one '|' and contains nothing but
     * letters, digits and '|'.
     */
    private boolean isEnumRule(String rule)
    {
        if (rule == null || rule.indexOf('|') == -1)
            return false;
        int len = rule.length();
        for (int i = 0; i < len; i++)
        {
            char ch = rule.charAt(i);
            // Any other character, such as '-' in "a-b|c", rejects the rule, so pattern-like rules
            // are never split into values.
            if (ch != '|' && !Character.isLetterOrDigit(ch))
                return false;
        }
        return true;
    }

    /**
     * Wraps one value so that it is inserted inside double quotes when no quote was typed yet.
     */
    private static class AttributeValueCompletion implements IAttributeValue
    {
        public AttributeValueCompletion(Object value, boolean delimit)
        {
            _value = value;
            _delimit = delimit;
        }

        public char getDelimiter()
        {
            return '"';
        };

        public String getPreValue()
        {
            // With delimiting on, a quote goes before and after the value; otherwise the user's
            // own quotes are reused.
            return _delimit ? "\"" : "";
        }

        public String getPostValue()
        {
            return _delimit ? "\"" : "";
        }

        public Object getValue()
        {
            return _value;
        }

        private Object _value;
        private boolean _delimit;
    }

    /**
     * Represents a complete attribute (name, '=' and value).
     */
    private static class Attribute
    {
        /**
         * The parsed attribute name
         */
        String name;

        /**
         * The parsed attribute value or null if attribute is valueless.
         */
        String value;

        /**
         * The starting offset of the value, or the end of the attribute if
         * it is valueless.
         */
        int ichValueStart;

        /**
         * The attribute info from the tag library.
         */
        ITagLibraryFeature.ITagAttrInfoEx info;
    }

    /**
     * Returns the last attribute with a name that starts at or before the token, together with its
     * value and value offset and its library info. It returns null when the tag, the attribute
     * list or the library entry is missing.
     */
    private Attribute getTagAttribute(HtmlElement node, IToken token)
    {
        ITagLibraryFeature.ITagLibInfoEx taglib = getHtmlTagLibInfo();
        if (taglib == null)
            return null;
        ITagLibraryFeature.ITagInfoEx tagInfo = taglib.getTagEx(node.getTagName().toLowerCase());
        if (tagInfo == null)
            return null;
        HtmlAttributeList attrsCurrent = node.getAttributeList();
        if (attrsCurrent == null)
            return null;

        // These hold the most recent attribute seen, so after the loop they describe the last
        // attribute that does not start after the token.
        String name = null;
        String value = null;
        int ichValueStart = 0;
        for (Iterator it = attrsCurrent.getChildren().iterator(); it.hasNext();)
        {
            IAstNode child = (IAstNode)it.next();
            if (!(child instanceof HtmlAttribute))
                continue;
            HtmlAttribute attr = (HtmlAttribute)child;
            String nameNext = attr.getName();
            if (nameNext == null || nameNext.length() == 0)
                continue;
            // Attributes are scanned in document order, so the first one starting after the token
            // ends the search.
            if (attr.getStartingOffset() > token.getStartingOffset())
                break;

            IAstNode nodeValue;
            // The attribute's child count tells its form: none means valueless, one is the value
            // node, and more makes the whole lookup return null.
            switch (attr.getChildren().size())
            {
                case 0 : // must be valueless, may be finished
                    nodeValue = null;
                    break;
                case 1 : // normal, may be finished
                    nodeValue = (IAstNode)attr.getChildren().get(0);
                    break;
                default :
                    return null; // shouldn't ever happen
            }
            name = nameNext;
            if (nodeValue != null)
            {
                // Attribute is valued.
                ichValueStart = nodeValue.getStartingOffset();
                value =
                    getText(ichValueStart, nodeValue.getEndingOffset()
                        - ichValueStart);
                // Only a leading ' or " marks a quoted value; unquoted values are used as they
                // are.
                if (value.startsWith("'") || value.startsWith("\""))
                {
                    // The value is delimited. Strip outer delimiters.
                    value = stripQuotes(value);
                    // The value offset moves one past the opening quote. For `"x"` at 30..33, the
                    // value becomes x and the offset becomes 31.
                    ichValueStart++;
                }
            }
            else
            {
                // Attribute is valueless.
                ichValueStart = attr.getEndingOffset();
            }
        }
        // No named attribute at or before the token means there is nothing to complete.
        if (name == null)
            return null;

        // An attribute the library does not define gives null, so no value completion is offered
        // for it.
        ITagLibraryFeature.ITagAttrInfoEx attrInfo = tagInfo.getAttributeEx(name);
        if (attrInfo == null)
            return null;

        Attribute attr = new Attribute();
        attr.name = name;
        attr.value = value;
        attr.info = attrInfo;
        attr.ichValueStart = ichValueStart;
        return attr;
    }

    /**
     * Converts "foo" to foo and 'bar' to bar
     */
    private String stripQuotes(String s)
    {
        // Strings shorter than two characters, and strings that do not start with a quote, are
        // returned unchanged.
        if (s == null || s.length() < 2)
            return s;
        if (s.charAt(0) != '"' && s.charAt(0) != '\'')
            return s;
        // An unterminated value such as 'abc loses only its leading quote, giving abc.
        if (s.charAt(0) != s.charAt(s.length() - 1))
            return s.substring(1);
        return s.substring(1, s.length() - 1);
    }

    /**
     * Looks up the HTML tag library through the tag-library feature of the analyzer's compile
     * unit; all tag, attribute and value completions depend on it.
     */
    ITagLibraryFeature.ITagLibInfoEx getHtmlTagLibInfo()
    {
        ITagLibraryFeature feature =
            (ITagLibraryFeature)getLocator()._analyzer._cpl
                .getFeature(ITagLibraryFeature.class);
        // Requested by its fixed library URI with an empty prefix.
        return feature.getTagLibraryInfo(
            "http://www.bea.com/workshop/jsp-tags-html-1.0", "");
    }

    /**
     * Deepest element at the specified offset.
     * 
     * @param root
     *            The root of who's child or grandchild we wish to search for
     *            offset.
     * @param offset
     *            Desired offset.
     * @return The deepest HtmlElement containing the offset or null.
     */
    HtmlElement findElement(IAstNode root, int offset)
    {
        // The range is half-open: an offset equal to the node's ending offset is outside the node.
        if (offset < root.getStartingOffset()
            || root.getEndingOffset() <= offset)
            return null;
        List lstChildren;
        // Structure nodes are searched through their structure children, not their raw children.
        if (root instanceof IStructureAstNode)
        {
            lstChildren = ((IStructureAstNode)root).getStructureChildren();
        }
        else
        {
            lstChildren = root.getChildren();
        }
        // Depth first: the first child subtree that contains an element wins, so the deepest
        // element is returned.
        for (Iterator it = lstChildren.iterator(); it.hasNext();)
        {
            IAstNode child = (IAstNode)it.next();
            HtmlElement ret = findElement(child, offset);
            if (ret != null)
                return ret;
        }
        // When no descendant element contains the offset, the node itself qualifies only if it is
        // an element.
        return root instanceof HtmlElement ? (HtmlElement)root : null;
    }

    /**
     * Returns all nested AST nodes at the specified position.
     */
    List getNodesAtOffset(int offset)
    {
        // The root is always the first entry, even when the offset lies outside it, so the list is
        // never empty.
        ArrayList ret = new ArrayList();
        IAstNode nodeCur = getParseTree();
        ret.add(nodeCur);
        // Descends one level per pass into the first child whose half-open range [start, end)
        // holds the offset, and stops when no child holds it.
        loop: for (;;)
        {
            List children = nodeCur instanceof IStructureAstNode
                ? ((IStructureAstNode)nodeCur).getStructureChildren() : nodeCur.getChildren();
            for (Iterator it = children.iterator(); it.hasNext();)
            {
                IAstNode child = (IAstNode)it.next();
                if (child.getStartingOffset() <= offset
                    && child.getEndingOffset() > offset)
                {
                    ret.add(child);
                    nodeCur = child;
                    continue loop;
                }
            }
            // The list runs from the root to the innermost node containing the offset.
            return ret;
        }
    }

}
