/*
 * Turns a parsed JSP page tree into Java source, writing each piece through a composite file
 * builder with the JSP source offsets it came from. The constructor runs all passes at once.
 * Declarations and template declarations come first, then the service body from a depth-first
 * walk, then, when tag methods are split, separate method bodies for the custom tags marked by
 * signActionAll, then the fragment helper and any tags still without a body. The script-language
 * transform produces the text and calls back into TransformContext, which writes it using the
 * shared _tokenRange and include stack to map offsets, and keeps a chain of variable and
 * tag-declaration scopes.
 */
package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILanguage;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.MirrorUtils;
import com.bea.languages.IAnalyzer;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsp.IJspScriptTransform;
import com.bea.languages.jsp.IJspScriptTransform.ITransformAttribute;
import com.bea.languages.jsp.IJspScriptTransform.ITransformContext;
import com.bea.languages.jsp.IJspScriptTransform.ITransformConversion;
import com.bea.languages.jsp.IJspScriptTransform.ITransformTag;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.beans.PropertyDescriptor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.Code;
import javelin.jsp.ast.ELExpression;
import javelin.jsp.ast.IncludedFile;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.Template;
import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagNode;

/* default */class JspScriptTransform {
    /* default */static boolean splitTagMethods = true;

    static {
        // Either of two system properties set to "true" (any case) sets splitTagMethods. Any
        // Throwable, such as a security exception from a restricted property read, is swallowed so
        // class loading still succeeds.
        try {
            String sp = System.getProperty("weblogic.jsp.windows.splitTagMethods");
            String spm = System.getProperty("weblogic.jsp.splitTagMethods");
            if ("true".equalsIgnoreCase(sp) || "true".equalsIgnoreCase(spm)) {
                splitTagMethods = true;
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * One indentation level; TransformContext repeats it _indentLevel times to build the pending
     * indent.
     */
    private static final String INDENT = "    ";
    /**
     * Platform line separator written by TransformContext.appendNewline, with no source mapping.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Script-language transform that generates the Java text. When the page's script language
     * supplies none, the constructor skips transformPage and nothing is generated.
     */
    protected IJspScriptTransform transform;

    /**
     * Holds the scope chain, indentation and output state that the transform reads and writes
     * through callbacks.
     */
    protected final TransformContext _context;

    /**
     * While true, template text and text bodies are skipped. It is set for the body of a tag whose
     * body content is "body-content-no-template" and restored when that action ends, so nested
     * tags inherit it.
     */
    protected boolean _noTemplate = false;

    protected JspNode _currentNode = null;
    /**
     * Source range that TransformContext.append maps generated text to. A null value maps text to
     * -1/-1, meaning no source position. It is reset whenever an include is pushed or popped,
     * because offsets from one file do not apply in another.
     */
    protected IToken _tokenRange = null;

    /**
     * Maps an attribute instance to the JSP node holding its element-form value; read by
     * addElementAttributeValue.
     */
    protected Map _attributeElements;
    /**
     * Maps the fragment variable name returned by transform.addTagFragment to the simple-tag body
     * it stands for, consumed later by TransformContext.addTagFragment.
     */
    protected Map _bodyFragments = new HashMap();
    protected Page _page;
    protected JspLocator _locator;
    /**
     * Cleared when a script token cannot reuse tag instances. The next startScope folds it into
     * the new scope's REUSE_TAGINST flag and then sets it back to true.
     */
    private boolean _reuseTagInstance = true;

    /**
     * Builder for the generated file in the "java" language. Every region and string of output
     * goes through it.
     */
    protected ICompositeFileBuilder _cfb;
    protected IAnalyzer.ILanguageEnvironment _langEnv;

    /**
     * Stack of include infos for the node being transformed. Null entries are pushed too, so each
     * push is matched by a pop. The top entry tells the builder which file the offsets belong to.
     */
    protected List<IIncludeInfo> _includeStack;
    /**
     * Page-wide counters, reset by signActionAll at the root. _tagNumber numbers custom actions
     * and gives split tag methods their "__tag" names; _tagId gives their "id" jsp ids.
     */
    private int _tagNumber = 0;
    private int _tagId = 0;
    /**
     * Indexes into the six-slot boolean array filled by getHandlerInfo and kept in
     * TransformTag._info. EMPTY is not set by getHandlerInfo; transformAction sets it from
     * getTagBodyEmpty.
     */
    int TRY_CATCH_FINALLY = 0;
    int BODY_TAG = 1;
    int ITERATION_TAG = 2;
    int SIMPLE_TAG = 3;
    int DYNAMIC_ATTRIBUTE = 4;
    int EMPTY = 5;
    /**
     * Adapters that let transformScriptBlock wrap scriptlets, expressions and declarations in the
     * matching before/after calls of the transform.
     */
    private IScriptBlockTransform scriptletTransform =
            new IScriptBlockTransform() {
                public void beforeScriptBlock() {
                    transform.addBeforeScriptlet();
                }

                public void afterScriptBlock() {
                    transform.addAfterScriptlet();
                }
            };

    private IScriptBlockTransform expressionTransform =
            new IScriptBlockTransform() {
                public void beforeScriptBlock() {
                    transform.addBeforeExpression();
                }

                public void afterScriptBlock() {
                    transform.addAfterExpression();
                }
            };

    private IScriptBlockTransform declarationTransform =
            new IScriptBlockTransform() {
                public void beforeScriptBlock() {
                    transform.addBeforeDeclaration();
                }

                public void afterScriptBlock() {
                    transform.addAfterDeclaration();
                }
            };

    // keys of the scope maps kept by TransformContext
    private static final Object PARENT = new Object();
    /**
     * Maps to a Boolean: whether tags declared in this scope may reuse an instance. It is true
     * only while every enclosing scope allows it.
     */
    private static final Object REUSE_TAGINST = new Object();
    /**
     * Maps to the list of tags in this scope whose handler instance can be reused by a later tag
     * that compares equal.
     */
    private static final Object REUSABLE = new Object();

    /* default */JspScriptTransform(JspLocator locator, String transformedFile, IAnalyzer.ILanguageEnvironment langEnv) {
        // The whole transformation happens in this constructor. The locator supplies the parsed
        // page, and the transform is obtained with _context, so _context must exist before
        // getTransform is called.
        _locator = locator;
        _langEnv = langEnv;
        _page = locator.getPage();
        _attributeElements = _page.directives.getElementAttributes();
        _context = new TransformContext();
        transform = _page.scriptLang.getTransform(_context);
        _includeStack = new ArrayList<IIncludeInfo>(4);

        // The generated file is built as Java source, whatever the page's script language, under
        // the name transformedFile.
        ILanguage javalang = langEnv.getCPL().getApplication().getJavelin().getLanguage("java");
        _cfb = langEnv.getSourceFileBuilder(javalang, transformedFile);
        if (transform != null) {
            transform.setDirectives(_page.directives);
            transformPage(_page);
        }
    }

    /**
     * Sets the mapping range to start at start with the given width; for example, start 100 and
     * size 3 give 100..103.
     */
    private void setStartRange(int start, int size) {
        _tokenRange = new RangeToken(start, start + size);
    }

    /**
     * Sets the mapping range to end at end with the given width; for example, end 100 and size 3
     * give 97..100.
     */
    private void setEndRange(int end, int size) {
        _tokenRange = new RangeToken(end - size, end);
    }

    /**
     * Order matters. Template and script declarations must precede the service section, and with
     * splitTagMethods the service walk only emits calls for marked tags, so their bodies are
     * produced by the later passes that share parentMap.
     */
    protected void transformPage(Page page) {

        transform.addBeforePage();
        transform.addBeforeDeclarations();

        // Template declarations are emitted before scriptlet declarations, both inside the
        // transform's declarations section.
        transformTemplateDeclarations(page);

        transformDeclarations(page);
        // Clears the range left by the last declaration so that later service text is not mapped
        // to it.
        _tokenRange = null;

        transform.addAfterDeclarations();
        transform.addBeforeServiceElements();

        // Opens the root service scope; without it the endScope below would find no PARENT and
        // would not return to the base map.
        _context.startScope(null);
        transformOutputDeclarations(page);

        Map parentMap = null;
        // Numbers the custom actions and decides which ones get their own method. parentMap will
        // record, for each split tag name, the parent tag it was called under.
        if (splitTagMethods) {
            signActionAll(page);
            parentMap = new HashMap();
        }
        _context.setInJspService(true);
        transformAll(page, null, parentMap);
        _context.endScope(null);

        transform.addAfterServiceElements();
        if (splitTagMethods) {
            _context.setInJspService(false);
            // Emits the bodies of tags that the service walk turned into calls, outside the
            // service method, so the in-service flag is cleared first.
            transformActionsWithoutScriptlet(page, null, parentMap);
            _context.setInFragmentHelper(true);
        }
        transform.addFragmentHelper(parentMap);
        if (splitTagMethods) {
            _context.setInFragmentHelper(false);
            // Handles marked tags still not done, including those first reached inside the
            // fragment helper. That first visit only emitted a call, so this visit produces the
            // body.
            transformRemainActions(page, null, parentMap);
        }
        transform.addAfterPage();
    }

    /**
     * Walks the whole tree in document order and emits every declaration wherever it is nested.
     */
    private void transformDeclarations(JspNode root) {
        Iterator it = root.getChildren().iterator();
        while (it.hasNext()) {
            JspNode element = (JspNode) it.next();
            switch (element.getNodeType()) {
                case 2:
                    // An action of type 3 has its children emitted as one declaration. The
                    // continue skips the recursion, so its children are not visited a second time.
                    if (((Action) element).getActionType() == 3) {
                        transformScriptBlock(element.getFirstChild(),
                                null,
                                declarationTransform);
                        continue;
                    }
                    break;
                case 4:
                    // A node of type 4 is emitted alone, since its next sibling is the end bound.
                    // It is then recursed into like any other node.
                    transformScriptBlock(element,
                            element.getNextSibling(),
                            declarationTransform);
                    break;
                default:
                    break; // do nothing
            }

            transformDeclarations(element);
        }
    }

    /**
     * Rebuilds the start-tag text of an XML-form element. It is emitted as template declaration
     * text when declare is true, otherwise as template text. EL-valued attributes split the text
     * so the value can be evaluated at runtime.
     */
    private void addTemplateForXml(Action action, boolean declare) {
        TagNode.Tag tag = action.getTag();

        if (tag == null)
            return;

        StringBuilder ret = new StringBuilder();
        ret.append("<").append(tag.nameString);

        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            // Taglib namespace declarations and attributes without a name or value are left out of
            // the output.
            if (attr.isTaglibXMLNS || attr.name == null || attr.value == null)
                continue;

            ret.append(" ").append(attr.getName()).append("=");
            // For an EL attribute, the text up to and including the opening quote is flushed. The
            // builder then restarts with the closing quote, so the evaluated value lands between
            // the quotes.
            if (attr.isELExpr && attr.node != null) {
                ret.append("\"");
                if (declare)
                    transform.addTemplateDeclare(ret.toString());
                else
                    transform.addTemplate(ret.toString());
                ret.setLength(0);
                ret.append("\"");
                TagNode.Attribute att = attr;
                // Wraps the XML attribute for addELEvaluate. It reports a plain String attribute
                // with no request-time value, and exposes only the name, value, EL flag and
                // property descriptor.
                ITransformAttribute transformAttr =
                        new ITransformAttribute() {
                            public IQualifiedName getParentName() {
                                return null;
                            }

                            public String getName() {
                                return att.getName();
                            }

                            public boolean hasRequestTimeValue() {
                                return false;
                            }

                            public String getValue() {
                                return att.valueString;
                            }

                            public boolean isElementAttribute() {
                                return false;
                            }

                            public Object getAttributeInstance() {
                                return att;
                            }

                            public String getType() {
                                return "java.lang.String";
                            }

                            public String getIntrospectedType() {
                                return "java.lang.String";
                            }

                            public boolean isDynamicAttribute() {
                                return false;
                            }

                            public boolean isFragment() {
                                return false;
                            }

                            public boolean isELExpression() {
                                return att.isELExpr;
                            }

                            public PropertyDescriptor getPropertyDescriptor() {
                                return att.getPropertyDescriptor();
                            }
                        };

                // Only the service output writes the evaluated value. In declare mode the EL value
                // is left out and only the surrounding quotes appear.
                if (!declare) {
                    _context.append(" out.write");
                    _context.append("(");
                    transform.addELEvaluate(attr.valueString, attr.node, transformAttr);
                    _context.append(");");
                    _context.appendNewline();
                }
            } else {
                // Static values keep the quote style they were written with, for example ' for
                // name='x'.
                char ch = attr.startWithSingleQuote ? '\'' : '\"';
                ret.append(ch + attr.valueString + ch);
            }
        }

        // An element written empty, or with no closing token, becomes self-closing; otherwise the
        // tag is left open for the body and end tag.
        if (action.empty || action.getLastToken() == null)
            ret.append("/>");
        else
            ret.append(">");

        if (ret.length() > 0) {
            if (declare)
                transform.addTemplateDeclare(ret.toString());
            else
                transform.addTemplate(ret.toString());
        }
    }

    /**
     * Returns the closing-tag lexeme, or "" for elements that were self-closed or have no last
     * token, matching the choice in addTemplateForXml.
     */
    private String getEndTagText(Action action) {
        return action.empty || action.getLastToken() == null ? ""
                : action.getLastToken().getLexeme();
    }

    private String unescapeXml(String text) {
        return text;
    }

    /**
     * Only type-7 nodes yield text; any other node gives "". In an XML document a template with a
     * parse node gives the raw buffer text unless fCDATA is set, in which case the token lexeme is
     * used.
     */
    private String getJspTextText(JspNode node, boolean fCDATA) {
        String ret = "";
        switch (node.getNodeType()) {
            case 7:
                Template template = (Template) node;
                ret = _page.directives.isXMLDocument() && template.node != null && !fCDATA ?
                        template.node.getTokenStream().getTextBuffer().getText() :
                        template.getFirstToken().getLexeme();

                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Declares both the start and end tag text of an XML element; its children are handled
     * afterwards by the caller's recursion.
     */
    private void transformXmlTemplateDecl(JspNode node) {
        Action action = (Action) node;
        addTemplateForXml(action, true);
        transform.addTemplateDeclare(getEndTagText(action));
    }

    private void transformJspTextDecl(JspNode node) {
        transformTextBody((Action) node, true);
    }

    /**
     * Walks the tree and collects template text emitted as declarations. Text bodies of action
     * type 1 are handled whole and not recursed into. Ignored templates are skipped.
     */
    private void transformTemplateDeclarations(JspNode root) {
        for (JspNode element = root.getFirstChild();
             element != null;
             element = element.getNextSibling()) {
            switch (element.getNodeType()) {
                case 2:
                    Action action = (Action) element;
                    switch (action.getActionType()) {
                        case 1:
                            transformJspTextDecl(action);
                            continue;
                        case 2:
                            transformXmlTemplateDecl(action);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    if (!((Template) element).ignored)
                        transformTemplateDecl((Template) element);
                    break;
                default:
                    break; // do nothing
            }

            transformTemplateDeclarations(element);
        }
    }

    /**
     * Only the first output action of the page is used. Its attributes are emitted at the start of
     * the service section through addActionAfter.
     */
    private void transformOutputDeclarations(JspNode root) {
        List list = _page.directives.getOutputActions();
        if (list == null || list.size() <= 0)
            return;

        Action decl = (Action) list.get(0);
        String tagName;
        URI uri = null;
        TagNode.Tag tagNode = decl.getTag();
        // A tag with no resolved info, or whose library URI does not parse, produces nothing here;
        // the error is left to other passes.
        if (tagNode == null || tagNode.info == null)
            return; // drop errors

        tagName = tagNode.getQualifiedName().getName();
        try {
            uri = new URI(tagNode.info.getTagLibraryEx().getURI());
        } catch (URISyntaxException e) {
        }
        if (uri != null) {
            Map attrs = getAttributes(tagNode, decl.getActionType());
            transform.addActionAfter(uri, tagName, attrs);
        }
    }

    private void watchActionAll(JspNode root) {
        if (root == null)
            return;
        JspNode element;
        for (element = root.getFirstChild();
             element != null;
             element = element.getNextSibling()) {
            int type = element.getNodeType();

            if (type == 2) {
                Action decl = (Action) element;
                if (decl.tagNumber >= 0) {
                    if (decl.getActionType() == 0)
                        System.out.println("tag:" + decl.tagNumber + "'s name is:" +
                                decl.getTagName() + " " + decl.canGenMethod + " parent : " + element.getParentNode());
                }
            }
            watchActionAll(element);

        }
    }

    /**
     * Pre-pass for split tag methods. It assigns tagId and tagNumber to custom actions (action
     * type 0) and clears canGenMethod on tags that cannot have their own method, and on their
     * eligible action ancestors.
     */
    private void signActionAll(JspNode root) {
        if (root == null)
            return;
        JspNode element;
        // Counters restart only when called on a node with no parent, so recursive calls continue
        // the page-wide numbering.
        if (root.getParentNode() == null) {
            _tagId = 0;
            _tagNumber = 0;
        }
        for (element = root.getFirstChild();
             element != null;
             element = element.getNextSibling()) {
            int type = element.getNodeType();
            boolean markParentNodes = false;

            // The default branch sits between the cases but still breaks: only nodes of types 2,
            // 4, 5 and 6 can mark ancestors.
            switch (type) {

                case 2:
                    Action decl = (Action) element;
                    URI uri = null;
                    TagNode.Tag tagNode = decl.getTag();
                    // Unresolved tags and tags from well-known libraries get no tagNumber here.
                    // Because the ancestor walk stops at actions with a negative tagNumber, such
                    // an action also stops the walk from going further up.
                    if (tagNode == null || tagNode.info == null) { //error case
                        decl.canGenMethod = false;
                        markParentNodes = true;
                        break;
                    }

                    try {
                        uri = new URI(tagNode.info.getTagLibraryEx().getURI());
                    } catch (URISyntaxException e) {
                    }
                    if (uri != null && transform.isWellKnown(uri)) {
                        decl.canGenMethod = false;
                        markParentNodes = true;
                        break;
                    }

                    int actionType = decl.getActionType();
                    // tagId and tagNumber are assigned once per action and kept on later passes,
                    // because the counters only ever move forward while a field is still unset.
                    if (actionType == 0 && decl.tagId < 0)
                        decl.tagId = _tagId++;
                    if (actionType != 0 || decl.tagNumber >= 0)
                        break;
                    decl.tagNumber = _tagNumber++;
                    String clazz = tagNode.info.getTagClassName();
                    // info[EMPTY] is never set by getHandlerInfo, so it is false here. The test
                    // therefore disqualifies every handler that getHandlerInfo classes as a simple
                    // tag.
                    boolean[] info = new boolean[6];
                    if (getHandlerInfo(decl, clazz, info)) {
                        if (!info[EMPTY] && info[SIMPLE_TAG]) {
                            decl.canGenMethod = false;
                            markParentNodes = true;
                            break;
                        }
                    }

                    // canGenMethod may already be false when a descendant visited earlier cleared
                    // it through the ancestor walk.
                    if (!decl.canGenMethod)
                        break;

                    // A tag with no scripting variables keeps its method unless some attribute is
                    // a request-time expression. A tag that declares any variable always loses it.
                    if (getVariableInfo(tagNode).length == 0) {
                        for (TagNode.Attribute attr = tagNode.attrs;
                             attr != null;
                             attr = attr.next) {
                            if (attr.isExpr) {
                                decl.canGenMethod = false;
                                markParentNodes = true;
                            }
                        }
                        break;
                    }
                    decl.canGenMethod = false;
                    markParentNodes = true;
                    break;
                default:
                    break; // do nothing
                // Scripting elements disqualify the actions that enclose them, since their code
                // would run in a separate method.
                case 4:
                case 5:
                case 6:
                    markParentNodes = true;
            }

            // Walks up through the ancestors, passing over non-action nodes. It stops at the first
            // action that is unnumbered or already disqualified; everything above such an action
            // was handled when that action was marked.
            if (markParentNodes) {
                JspNode parent = (JspNode) element.getParent();
                while (parent != null) {
                    if (parent.getNodeType() == 2) {
                        Action pNode = (Action) parent;
                        if (pNode.tagNumber < 0 || !pNode.canGenMethod)
                            break;
                        pNode.canGenMethod = false;
                    }
                    parent = (JspNode) parent.getParent();
                }
            }
            // Children are visited after their parent has its tagNumber, so the ancestor walk for
            // a child sees the parent as numbered.
            signActionAll(element);

        }
    }

    /**
     * Emits the method bodies of marked tags whose call was emitted during the service walk.
     */
    private void transformActionsWithoutScriptlet(JspNode root, ITransformTag parentTag, Map parentMap) {
        if (root == null)
            return;
        JspNode element;

        for (element = root.getFirstChild();
             element != null;
             element = element.getNextSibling()) {
            if (element.getNodeType() == 2) {
                Action decl = (Action) element;
                if (decl.tagNumber >= 0 &&
                        decl.getActionType() == 0 &&
                        decl.canGenMethod && decl.isSecondTransform) {
                    // The second visit emits the body header with the parent recorded in
                    // parentMap, and transformDone stops transformRemainActions from visiting it
                    // again.
                    transformAction(decl, parentTag, parentMap);
                    decl.transformDone = true;
                }
            }
            // Recursing after the body was emitted finds nested marked tags that the parent's body
            // has just turned into calls, so each one gets its own method next.
            transformActionsWithoutScriptlet(element, parentTag, parentMap);
        }
    }

    /*
     * transform remains Actions(actions without scriptlet)
     * */
    private void transformRemainActions(JspNode root, ITransformTag parentTag, Map parentMap) {
        if (root == null)
            return;
        JspNode element;

        for (element = root.getFirstChild();
             element != null;
             element = element.getNextSibling()) {
            if (element.getNodeType() == 2) {
                Action decl = (Action) element;
                if (decl.tagNumber >= 0 &&
                        decl.getActionType() == 0 &&
                        decl.canGenMethod && !decl.transformDone) {
                    // The flag is set before transforming, so a tag is visited at most once by
                    // this pass even if it is reached again during its own transform.
                    decl.transformDone = true;
                    transformAction(decl, parentTag, parentMap);
                }
            }
            transformRemainActions(element, parentTag, parentMap);
        }
    }

    /**
     * Depth-first walk over root's children that emits the service code. Actions handle their own
     * children inside transformAction; other nodes are recursed into here.
     */
    private void transformAll(JspNode root, ITransformTag parentTag, Map parentMap) {
        // Empties the current scope's reusable list, so a tag handler is reused only by a later
        // tag in the same walk. Nested calls made without a new scope clear that same list.
        _context.getReusable().clear();
        JspNode element;

        // _currentNode tracks the child being transformed.
        for (element = _currentNode = root.getFirstChild();
             element != null;
             element = _currentNode = element.getNextSibling()) {
            int type = element.getNodeType();

            switch (type) {
                case 2:
                    transformAction((Action) element, parentTag, parentMap);
                    break;
                case 5:
                    transformScriptBlock(element,
                            element.getNextSibling(),
                            expressionTransform);
                    break;
                case 6:
                    transformScriptBlock(element,
                            element.getNextSibling(),
                            scriptletTransform);
                    break;
                case 7:
                    Template template = (Template) element;
                    if (!template.ignored)
                        transformTemplate(template);
                    break;
                case 10:
                    transformELNode((ELExpression) element);
                    break;
                default:
                    break; // do nothing
            }

            // Include nodes of types 3 and 11 that have content are walked under their include
            // info, so offsets map into the included file.
            if (isInclude(element) && element.getFirstChild() != null)
                transformIncludeDirective(element, parentTag, parentMap);
            else if (type != 2) {
                transformAll(element, parentTag, parentMap);
            }
        }
    }
    //---------------Include directives---------------

    private void transformIncludeDirective(JspNode node, ITransformTag parentTag, Map parentMap) {
        // For a type-3 node the included file is its first child; a type-11 node is itself the
        // IncludedFile.
        if (node.getNodeType() == 3) //include directive
            pushIncludeInfo(((IncludedFile) node.getFirstChild()).
                    _includeInfo);
        else
            //include action
            pushIncludeInfo(((IncludedFile) node)._includeInfo);
        transformAll(node, parentTag, parentMap);
        popIncludeInfo();
    }

    /**
     * A null info is still pushed, so every push stays paired with the pop in popIncludeInfo.
     */
    private void pushIncludeInfo(IIncludeInfo info) {
        _includeStack.add(info);
        if (info != null)
            _tokenRange = null;
    }

    /**
     * Removes the top entry; a non-null entry also drops the range, which belonged to the file
     * being left.
     */
    private void popIncludeInfo() {
        Object info = _includeStack.remove(_includeStack.size() - 1);
        if (info != null)
            _tokenRange = null;
    }

    /**
     * Top of the include stack, or null when the stack is empty or missing. TransformContext
     * passes it to the builder with each string.
     */
    private IIncludeInfo getInclude() {
        int size = _includeStack == null ? 0 : _includeStack.size();
        if (size == 0)
            return null;
        else
            return _includeStack.get(_includeStack.size() - 1);
    }

    /**
     * Node types 3 and 11 are the two include forms handled by transformIncludeDirective.
     */
    private boolean isInclude(JspNode node) {
        return (node.getNodeType() == 3 ||
                node.getNodeType() == 11);
    }

    //-------------------------------------------------
    private int getPrefixLength(JspNode node) {
        // Width of the start range set before a scripting block, by node type; other nodes get 0.
        switch (node.getNodeType()) {
            case 4:
                return 3;
            case 5:
                return 3;
            case 6:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Width of the end range set after a scripting block; 2 for node types 4, 5 and 6, otherwise
     * 0.
     */
    private int getSuffixLength(JspNode node) {
        switch (node.getNodeType()) {
            case 4:
            case 5:
            case 6:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Emits the code blocks from nodeStart up to, but not including, nodeEnd as a single script
     * block. Passing the next sibling as nodeEnd limits it to one node; passing null covers all
     * following siblings. Type-9 containers are descended into through an explicit stack.
     */
    protected void transformScriptBlock(JspNode nodeStart,
                                        JspNode nodeEnd,
                                        IScriptBlockTransform scriptBlockTransform) {
        boolean fFirst = true;
        JspNode blockLast = null;

        // Work stack of node chains still to walk. Each entry is followed along its siblings until
        // nodeEnd or null.
        ArrayList stack = new ArrayList();
        stack.add(nodeStart);

        while (!stack.isEmpty()) {
            // get next node
            JspNode node = (JspNode) stack.remove(stack.size() - 1);

            while (node != nodeEnd && node != null) {
                // Type-8 nodes produce no code and are skipped.
                if (node.getNodeType() == 8) {
                    // do nothing
                } else if (node.getNodeType() == 9) {
                    // Pushes the rest of the chain first and the container's children last, so the
                    // children are popped and emitted before the nodes after the container.
                    stack.add(node.getNextSibling());
                    stack.add(node.getFirstChild());
                    break;
                } else if (node instanceof Code) {
                    Code block = (Code) node;

                    // Blocks without a token stream emit nothing and do not trigger
                    // beforeScriptBlock.
                    if (block.node != null && block.node.getTokenStream() != null) {
                        pushIncludeInfo(block.getIncludeInfo());
                        // Only the first emitting block opens the script block, with its range set
                        // at the block's start; an empty selection produces no before/after calls.
                        if (fFirst) {
                            fFirst = false;
                            setStartRange(block.getStartingOffset(),
                                    getPrefixLength(block));
                            scriptBlockTransform.beforeScriptBlock();
                        }

                        blockLast = block;
                        // The block's tokens are copied verbatim as a mapped region, followed by
                        // an unmapped newline so the next output starts on its own line.
                        _cfb.appendRegion(block.node.getTokenStream(),
                                block.getIncludeInfo());
                        _cfb.appendString("\n", -1, -1, null);
                        Iterator it = block.node.getTokenStream().getIterator(block.node.getTokenStream()
                                .getStartingOffset(), false);
                        // Scans the copied tokens: scope-opening and scope-closing tokens keep
                        // TransformContext's scope chain in step with the user's braces, and any
                        // token that rules out reuse clears _reuseTagInstance for the next scope.
                        while (it.hasNext()) {
                            IToken tk = (IToken) it.next();
                            if (transform.isStartScope(tk)) {
                                _context.startScope(null);
                            } else if (transform.isEndScope(tk)) {
                                _context.endScope(null);
                            } else if (!transform.canReuseTagInstance(tk)) {
                                _reuseTagInstance = false;
                            }
                        }

                        popIncludeInfo();
                    }
                }

                node = node.getNextSibling();
            }
        }

        // Closes the block with a range at the end of the last emitting block. That block's
        // include info is pushed so the closing text maps into the same file.
        if (!fFirst) {
            setEndRange(blockLast.getEndingOffset(),
                    getSuffixLength(blockLast));

            if (blockLast instanceof Code)
                pushIncludeInfo(((Code) blockLast).getIncludeInfo());

            scriptBlockTransform.afterScriptBlock();

            if (blockLast instanceof Code)
                popIncludeInfo();
        }
    }

    /**
     * Emits the text children of a text action, either as declarations or as service template
     * text. EL nodes are evaluated only in service mode.
     */
    private void transformTextBody(Action action, boolean fDeclare) {
        ArrayList stack = new ArrayList();
        stack.add(action.getFirstChild());
        // Countdown for CDATA content. A container sets it to 2; popping its children takes it to
        // 1, so they are treated as CDATA; popping the rest of the chain takes it back to 0.
        int cCDATA = 0;
        while (!stack.isEmpty()) {
            JspNode node = (JspNode) stack.remove(stack.size() - 1);

            if (cCDATA > 0)
                cCDATA--;

            while (node != null) {
                assert cCDATA == 1 || cCDATA == 0;

                if (node.getNodeType() == 10) {

                    if (!fDeclare)
                        transformELNode((ELExpression) node);

                } else if (node.getNodeType() == 9) {
                    assert cCDATA == 0;
                    // Pushes the following siblings under the children, so the children come off
                    // the stack first with the counter at 1.
                    cCDATA = 2;
                    stack.add(node.getNextSibling());
                    stack.add(node.getFirstChild());
                    break;
                } else {
                    if (fDeclare)
                        transform.addTemplateDeclare(getJspTextText(node,
                                cCDATA == 1));
                    else
                        transform.addTemplate(getJspTextText(node, cCDATA == 1));
                }

                node = node.getNextSibling();
            }
        }
    }

    /**
     * Skipped entirely while _noTemplate is set. Otherwise the text is emitted with its range
     * narrowed to the non-whitespace part.
     */
    private void transformTemplate(Template template) {
        if (_noTemplate)
            return;
        pushIncludeInfo(template.getIncludeInfo());

        // XML documents use the raw buffer text of the template node; otherwise the token lexeme
        // is used.
        String text = _page.directives.isXMLDocument() && template.node != null ?
                template.node.getTokenStream().getTextBuffer().getText() : //xml document, should use raw
                template.getFirstToken().getLexeme();
        setRangeForTemplate(template.getStartingOffset(), text);
        transform.addTemplate(text);

        popIncludeInfo();
    }

    /**
     * Maps template output to the span between the first and last characters that are not a
     * newline, carriage return or tab; spaces count as content. For example, "\n\tab\n" at offset
     * 50 gives start 2 and end 3, so the range is 52..54.
     */
    private void setRangeForTemplate(int templateStartingOffset, String templateText) {
        int start = -1;
        for (int i = 0, size = templateText.length(); i < size; i++) {
            char c = templateText.charAt(i);
            switch (c) {
                case '\n':
                    break; // ignore newlines
                case '\r':
                    break; // ignore newlines
                case '\t':
                    break; // ignore tabs
                default:
                    start = i;
                    break;
            }

            if (start != -1)
                break;
        }

        int end = -1;
        for (int endIndex = templateText.length() - 1; endIndex >= 0; endIndex--) {
            char c = templateText.charAt(endIndex);
            switch (c) {
                case '\n':
                    break; // ignore newlines
                case '\r':
                    break; // ignore newlines
                case '\t':
                    break; // ignore tabs
                default:
                    end = endIndex;
                    break;
            }

            if (end != -1)
                break;
        }

        // Text made only of those characters, or empty text, maps to -1..-1, meaning no position.
        if (start == -1 && end == -1) {
            setStartRange(-1, 0);
            return;
        }

        int length = end - start + 1;

        setStartRange(templateStartingOffset + start, length);
    }

    /**
     * Emits one action and its body. The include info is pushed on entry and popped in the finally
     * block, so every return path leaves the stack balanced.
     */
    private void transformAction(Action decl,
                                 ITransformTag parentTag,
                                 Map parentMap) {
        pushIncludeInfo(decl.getIncludeInfo());

        try {
            switch (decl.getActionType()) {
                // Type-3 actions are declarations, already emitted by transformDeclarations.
                case 3:
                    break;

                case 1:
                    if (!_noTemplate)
                        transformTextBody(decl, false);
                    break;

                // XML-form element: start tag, then children, then end tag as template text.
                case 2:
                    addTemplateForXml(decl, false);
                    transformAll(decl, parentTag, parentMap);
                    transform.addTemplate(getEndTagText(decl));
                    break;

                case 5:
                    transformScriptBlock(decl.getFirstChild(), null, expressionTransform);
                    break;

                case 4:
                    transformScriptBlock(decl.getFirstChild(), null, scriptletTransform);
                    break;

                // Only a first child of type 11 is walked; otherwise this action emits nothing.
                case 6:
                    if (decl.getFirstChild() != null
                            && decl.getFirstChild().getNodeType() == 11)
                        transformAll(decl.getFirstChild(), parentTag, parentMap);
                    break;

                case 7:
                    transformAll(decl, parentTag, parentMap);
                    break;

                // Custom and standard tags. Unresolved tags and actions of type 8 emit nothing.
                default:
                    TagNode.Tag tagNode = decl.getTag();
                    if (tagNode == null || tagNode.info == null)
                        break; // drop errors

                    if (decl.getActionType() == 8) {
                        break;
                    }

                    // Remembers the inherited flag so it can be restored on each exit path,
                    // including the early returns.
                    boolean oldNoTemplate = _noTemplate;
                    boolean isNoTemplate = tagNode.info
                            .getBodyContent().equals("body-content-no-template");
                    _noTemplate = _noTemplate || isNoTemplate;

                    URI uri = null;
                    String tagName = tagNode.getQualifiedName().getName();
                    try {
                        uri = new URI(tagNode.info.getTagLibraryEx().getURI());
                    } catch (URISyntaxException e) {
                    }
                    // Output produced for the tag's setup maps to the tag name token.
                    _tokenRange = tagNode.name;

                    VariableInfo[] vars = getVariableInfo(tagNode);

                    // Tags from well-known libraries go through the transform's action hooks
                    // instead of tag handler code.
                    if (uri != null && transform.isWellKnown(uri)) {

                        Map attrs = getAttributes(tagNode, decl.getActionType());
                        // A body-less standard action adds its AT_BEGIN and AT_END variables
                        // straight to the current scope. The "output" action is emitted here only
                        // in the service walk, because transformOutputDeclarations already handles
                        // it.
                        if (decl.getFirstChild() == null) // no body
                        {
                            if (!tagName.equals("output")) {
                                transform.addActionEmpty(uri, tagName, attrs);
                            }
                            setStartRange(decl.getStartingOffset(), 1);

                            _context.addVarsToScope(vars);
                        } else {
                            transform.addActionBefore(uri, tagName, attrs);
                            _context.startScope(vars);
                            // A useBean is walked only if it has a beanName or class attribute;
                            // otherwise only its before and after hooks are emitted.
                            if (!tagName.equals("useBean") ||
                                    attrs.get("beanName") != null ||
                                    attrs.get("class") != null) {
                                transformAll(decl, null, parentMap);
                            }
                            setStartRange(decl.getStartingOffset(), 1);

                            _context.endScope(vars);
                            if (!tagName.equals("output")) {
                                transform.addActionAfter(uri, tagName, attrs);
                            }
                        }
                    } else if (vars != null) {
                        String clazz = tagNode.info.getTagClassName();
                        boolean[] info = new boolean[6];
                        // An unresolvable handler class gets a diagnostic on the tag name, and its
                        // body is not emitted.
                        if (!getHandlerInfo(decl, clazz, info)) {
                            addDiagnostic("jsp.action.handler-not-found", //NOI18N
                                    tagNode.name,
                                    tagNode.name,
                                    new Object[]{clazz},
                                    Diagnostic.Severity.ERROR);
                            decl.transformDone = true; // the last pass does not report it again
                            _noTemplate = oldNoTemplate;
                            return;
                        }
                        TransformTag tag = new TransformTag(tagNode, info);

                        // Finds a declared tag in scope with the same qualified name and attribute
                        // values, which is a candidate for reusing its handler.
                        TransformTag tagDecl = _context.getTagDeclarationInScope(tag);
                        if (splitTagMethods) {
                            // In split mode names and ids come from the numbers set by
                            // signActionAll; for example, tagNumber 4 and tagId 7 give "__tag4"
                            // and "id7".
                            tag._name = "__tag" + decl.tagNumber;
                            tag.setJspId("id" + decl.tagId);
                        }
                        if (splitTagMethods && decl.canGenMethod) {
                            // First visit of a marked tag: only the call is emitted, and the
                            // parent it was called under is recorded by tag name.
                            // isSecondTransform lets a later pass emit the body.
                            if (!decl.isSecondTransform) {
                                transform.addTagFunctionCall(tag, parentTag, _context.isInJspService() || _context.isInFragmentHelper());
                                if (parentMap != null)
                                    parentMap.put(tag._name, parentTag);

                                decl.isSecondTransform = true;
                                _noTemplate = oldNoTemplate;
                                return;
                            } else {
                                ITransformTag recordedParentTag = parentMap != null ? (ITransformTag) parentMap.get(tag._name) : null;
                                transform.addTagFunctionBodyHeader(tag, recordedParentTag);
                                _context.addTagDeclare(tag);
                            }
                        } else if (tagDecl == null) {
                            _context.addTagDeclare(tag);
                        } else if (!_context.getReusable().contains(tagDecl)) {
                            _context.addTagDeclare(tag);
                        } else {
                            tag = tagDecl;
                        }

                        // EMPTY is computed per action here, after TransformTag creation, so a
                        // reused tag gets the value for the current body.
                        tag._info[EMPTY] = getTagBodyEmpty(decl);
                        // Inside a separate tag method, the parent is the one recorded when the
                        // call was emitted, not the caller of this pass.
                        if (decl.isSecondTransform) {
                            parentTag = parentMap != null ?
                                    (ITransformTag) parentMap.get(tag._name) : null;
                        }
                        transform.addTagInit(tag, parentTag, _context.isInJspService() || _context.isInFragmentHelper());

                        // figure out which attributes were set declaratively, vs.
                        // from attributes
                        TagNode.Attribute attr = tagNode.attrs;
                        ITransformAttribute attrTransform = null;
                        while (attr != null) {
                            attrTransform =
                                    new TransformAttribute(tagNode.getQualifiedName(), attr);

                            // A request-time attribute gets a range ending at the expression start
                            // and one starting at its end, around its before/after hooks. The
                            // expression tokens are copied directly unless the value is an element
                            // or fragment attribute, whose code comes from the transform.
                            if (attr.isExpr) {
                                if (attr.node != null)
                                    setEndRange(attr.node.getStart(), 3);
                                transform.addTagBeforeProperty(tag, attrTransform);
                                if (!(attr.isElement || attr.isFragment)) {
                                    _cfb.appendRegion(attr.node.getTokenStream(),
                                            attr.node.getIncludeInfo());
                                    _cfb.appendString("\n", -1, -1, attr.node.getIncludeInfo());
                                }

                                if (attr.node != null)
                                    setStartRange(attr.node.getEnd(), 2);
                                transform.addTagAfterProperty(tag, attrTransform);
                            } else {
                                // Static values map to their value token.
                                _tokenRange = attr.value;
                                transform.addTagProperty(tag, attrTransform);
                            }

                            attr = attr.next;
                            if (attr != null)
                                attrTransform =
                                        new TransformAttribute(tagNode.getQualifiedName(), attr);
                        }

                        // Output after the attributes maps to one character at the end of the
                        // start tag.
                        setStartRange(tagNode.getLastToken().getEndingOffset(), 1);
                        IToken prevRange = _tokenRange;

                        // Create the variables
                        _context.startScope(vars);
                        // Begins a new scope with the tag's variables, then emits AT_BEGIN
                        // declarations mapped to the tag name; prevRange is restored after each
                        // call.
                        _tokenRange = tagNode.name;
                        addVariables(tag, vars, VariableInfo.AT_BEGIN, true, false);
                        _tokenRange = prevRange;

                        _tokenRange = tagNode.name;
                        addVariables(tag, vars, VariableInfo.AT_BEGIN, true, false);
                        _tokenRange = prevRange;

                        // perform declaration synchronization variables
                        _context.recordTag(tag, vars);

                        // Try/catch wrapping is emitted only for classic tags that implement
                        // TryCatchFinally.
                        if (info[TRY_CATCH_FINALLY] && !info[SIMPLE_TAG]) {
                            transform.addTagStartTry(tag);
                        }

                        _tokenRange = tagNode.name;
                        transform.addTagBefore(tag);
                        _tokenRange = prevRange;

                        // Body tags re-synchronize AT_BEGIN variables without declaring them.
                        if (info[BODY_TAG]) {
                            addVariables(tag, vars, VariableInfo.AT_BEGIN, false, true);
                        }

                        // Classic tags declare and synchronize NESTED variables for their body;
                        // simple tags do not.
                        if (!info[SIMPLE_TAG]) {
                            _tokenRange = tagNode.name;
                            addVariables(tag, vars, VariableInfo.NESTED, true, true);
                            _tokenRange = prevRange;
                        }

                        // transform the body of the tag short-hand for classes
                        // that opt for a static body
                        if (!info[EMPTY] && info[SIMPLE_TAG]) {
                            // A simple tag with a body emits a fragment. The body is kept in
                            // _bodyFragments under the returned name and emitted when the
                            // transform calls addTagFragment.
                            String var = transform.addTagFragment(tag);
                            _bodyFragments.put(var, new BodyFragment(decl, tag));
                        } else {
                            // Any other body is walked inline, with this tag as the parent of
                            // nested tags.
                            transformAll(decl, tag, parentMap);
                        }

                        // Closing the scope adds the tag's AT_END variables to the enclosing scope
                        // before they are declared below.
                        _context.endScope(vars);

                        // The end hooks map into the file that holds the end tag, which may differ
                        // from the start tag's.
                        pushIncludeInfo(decl.getEndIncludeInfo());
                        transform.addTagAfter(tag, _context.isInJspService() || _context.isInFragmentHelper());
                        popIncludeInfo();

                        _tokenRange = tagNode.name;
                        // After the tag, AT_BEGIN variables are synchronized again, then AT_END
                        // variables are declared and synchronized.
                        addVariables(tag, vars, VariableInfo.AT_BEGIN, true, true);
                        _tokenRange = prevRange;

                        if (info[TRY_CATCH_FINALLY] && !info[SIMPLE_TAG]) {
                            transform.addTagEndTry(tag);
                        }

                        _tokenRange = tagNode.name;
                        addVariables(tag, vars, VariableInfo.AT_END, true, true);
                        _tokenRange = prevRange;

                        // Classic handlers become reusable in the enclosing scope, since the tag's
                        // own scope has already been closed.
                        if (!info[SIMPLE_TAG])
                            _context.getReusable().add(tag);

                        if (splitTagMethods && decl.canGenMethod) {
                            if (decl.isSecondTransform)
                                transform.addTagFunctionBodyTail(tag);
                        }

                    }

                    // Restores the inherited no-template state for the sibling actions that
                    // follow.
                    _noTemplate = oldNoTemplate;
            }

        } finally {
            popIncludeInfo();
        }
    }

    /**
     * True when there are no children, or when every child is a type-8 action, a type-9 action
     * without children, or a whitespace-only template, and at least one action is present. A body
     * made only of whitespace templates is therefore not empty.
     */
    private boolean getTagBodyEmpty(Action action) {
        if (action.getFirstChild() == null)
            return true;

        JspNode child = action.getFirstChild();
        boolean hasAction = false;
        while (child != null) {
            if (child.getNodeType() == 2) {
                int actionType = ((Action) child).getActionType();
                hasAction = true;
                if (actionType == 9) {
                    if (child.getFirstChild() != null)
                        return false;
                } else if (actionType != 8) {
                    return false;
                }
            } else if (child.getNodeType() != 7 ||
                    !isWhitespace((Template) child)) {
                return false;
            }

            child = child.getNextSibling();
        }

        return hasAction;
    }

    /**
     * True when the lexeme holds only spaces, tabs, carriage returns and newlines; an empty lexeme
     * counts as whitespace. The template is expected to consist of a single token.
     */
    protected boolean isWhitespace(Template template) {
        assert template.getFirstToken() == template.getLastToken();
        String strText = template.getFirstToken().getLexeme();
        for (int i = 0; i < strText.length(); i++) {
            char ch = strText.charAt(i);
            switch (ch) {
                case '\n':
                    break;
                case '\r':
                    break;
                case '\t':
                    break;
                case ' ':
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Fills the handler flags from the class's declaration and returns true. When there is no CPL
     * or the class cannot be resolved, it returns false and leaves info unchanged.
     */
    protected boolean getHandlerInfo(Action action, String clazz, boolean[] info) {

        ICPL cpl = _locator.getCPL();
        TypeDeclaration typeDecl = null;
        if (cpl != null) {
            typeDecl = JspLibrary.getClassInfo(clazz, _langEnv);
            if (typeDecl != null) {

                info[TRY_CATCH_FINALLY] = MirrorUtils.Type.isImplementorOf(typeDecl, "javax.servlet.jsp.tagext.TryCatchFinally");
                info[BODY_TAG] = MirrorUtils.Type.isImplementorOf(typeDecl, "javax.servlet.jsp.tagext.BodyTag");
                info[ITERATION_TAG] = MirrorUtils.Type.isImplementorOf(typeDecl, "javax.servlet.jsp.tagext.IterationTag");
                // A class reported with no superclass is treated as a simple tag too;
                // ClassDeclaration is assumed for the resolved type.
                info[SIMPLE_TAG] = ((ClassDeclaration) typeDecl).getSuperclass() == null || MirrorUtils.Type.isImplementorOf(typeDecl, "javax.servlet.jsp.tagext.SimpleTag");
                info[DYNAMIC_ATTRIBUTE] = MirrorUtils.Type.isImplementorOf(typeDecl, "javax.servlet.jsp.tagext.DynamicAttributes");
                return true;
            }
        }
        return false;
    }

    /**
     * Key made of a tag's qualified name and the set of its attribute names. Unlike TransformTag,
     * attribute values do not affect equality.
     */
    private static class TagKey {
        private IQualifiedName _tagName;
        private Set _attrNames;

        private String _methodName;

        private TagKey(TagNode.Tag tag) {
            _tagName = tag.getQualifiedName();
            _attrNames = new HashSet();

            for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
                _attrNames.add(attr.getName());

            _methodName = "invokeTag_" + _tagName;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (o != null && o instanceof TagKey) {
                TagKey tk = (TagKey) o;
                return (_tagName.equals(tk._tagName) && _attrNames.equals(tk._attrNames));
            }

            return false;
        }

        public int hashCode() {
            return _tagName.hashCode() ^ _attrNames.hashCode();
        }

        public String getMethodName() {
            return _methodName;
        }
    }

    /**
     * Declaration counterpart of transformTemplate: same text choice, but no range narrowing or
     * include push.
     */
    private void transformTemplateDecl(Template template) {
        if (_noTemplate)
            return;
        String text = _page.directives.isXMLDocument() && template.node != null ?
                template.node.getTokenStream().getTextBuffer().getText() : //xml document, should use raw
                template.getFirstToken().getLexeme();
        transform.addTemplateDeclare(text);
    }

    /**
     * Evaluates the first token's lexeme as an EL expression in the service code, mapped into its
     * own include file.
     */
    private void transformELNode(ELExpression element) {
        String expression = element.getFirstToken().getLexeme();

        pushIncludeInfo(element.getIncludeInfo());

        transform.addELEvaluate(expression, element.node, null);
        popIncludeInfo();
    }

    /**
     * Maps each named attribute to its transform wrapper; a later attribute with the same name
     * replaces an earlier one.
     */
    private Map getAttributes(TagNode.Tag tag, int actionType) {
        TagNode.Attribute attrs = tag.attrs;
        Map map = new HashMap();
        while (attrs != null) {
            if (attrs.name != null) {
                // For action type 11, a non-element "name" attribute is stored under
                // "jsp.element.name" so it does not clash with other keys.
                if (actionType == 11 && "name".equals(attrs.getName()) && !attrs.isElement) {
                    map.put("jsp.element.name", new TransformAttribute(tag.getQualifiedName(), attrs));
                } else
                    map.put(attrs.getName(), new TransformAttribute(tag.getQualifiedName(), attrs));
            }
            attrs = attrs.next;
        }
        return map;
    }

    /**
     * Exposes a tag attribute to the transform. TransformContext.addTokens casts back to this
     * class to reach the expression tokens.
     */
    private static class TransformAttribute implements ITransformAttribute {
        TagNode.Attribute _attr;

        IQualifiedName _parentName;

        private TransformAttribute(IQualifiedName parentName,
                                   TagNode.Attribute attr) {
            _parentName = parentName;
            _attr = attr;
        }

        public IQualifiedName getParentName() {
            return _parentName;
        }

        public String getName() {
            return _attr.getName();
        }

        public boolean hasRequestTimeValue() {
            return _attr.isExpr;
        }

        public String getValue() {
            return _attr.getValue();
        }

        public boolean isElementAttribute() {
            return _attr.isElement;
        }

        public Object getAttributeInstance() {
            return _attr;
        }

        public String getIntrospectedType() {
            return _attr.introspectedType;
        }

        public String getType() {
            return _attr.type;
        }

        public boolean isDynamicAttribute() {
            return _attr.isDynamic;
        }

        public boolean isFragment() {
            return _attr.isFragment;
        }

        public boolean isELExpression() {
            return _attr.isELExpr;
        }

        public PropertyDescriptor getPropertyDescriptor() {
            return _attr.getPropertyDescriptor();
        }
    }

    /**
     * Handler description passed to the transform. Equality uses the qualified name and the
     * attribute name-to-value map, so it can serve as a key in scope maps and in the reusable
     * lists.
     */
    private class TransformTag implements ITransformTag {
        private TagNode.Tag _node;
        private Map _attrs;
        private boolean[] _info;
        private String _name;
        private boolean _isReusable;
        private String _jspId;
        private Map _aliasMap = null;

        private TransformTag(TagNode.Tag node, boolean[] info) {
            _node = node;
            _attrs = new HashMap();
            _info = info;

            // Attribute values are captured once here; equals, getAliasMap and getAttributeValue
            // read this map.
            for (TagNode.Attribute attr = node.attrs; attr != null; attr = attr.next)
                _attrs.put(attr.getName(), attr.getValue());
        }

        public String getName() {
            return _name;
        }

        public String getTagClassName() {
            return _node.info.getTagClassName();
        }

        public boolean isBody() {
            return _info[BODY_TAG];
        }

        public boolean isIteration() {
            return _info[ITERATION_TAG];
        }

        public boolean isSimple() {
            return _info[SIMPLE_TAG];
        }

        public boolean isTryCatch() {
            return _info[TRY_CATCH_FINALLY];
        }

        public boolean isEmpty() {
            return _info[EMPTY];
        }

        public TagNode.Tag getNode() {
            return _node;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (o != null && o instanceof TransformTag) {
                TransformTag tk = (TransformTag) o;
                return (_node.getQualifiedName().equals(tk._node.getQualifiedName())
                        && _attrs.equals(tk._attrs));
            }

            return false;
        }

        public int hashCode() {
            return _node.getQualifiedName().hashCode() ^ _attrs.hashCode();
        }

        public boolean isReusable() {
            return _isReusable;
        }

        public boolean isTagfileTag() {
            return _node.info instanceof TagFileTagInfo;
        }

        public String getJspId() {
            return _jspId;
        }

        public void setJspId(String jspId) {
            _jspId = jspId;
        }

        /**
         * Gets the aliasMap attribute for the tagvariables.
         *
         * @return aliasMap.
         */
        public Map getAliasMap() {
            // Built once and cached. Each tag variable whose name comes from an attribute that is
            // present maps its given name to that attribute's value.
            if (_aliasMap == null) {
                _aliasMap = new HashMap();
                TagVariableInfo[] tagVars = _node.info.getTagVariableInfos();
                for (int i = 0; i < tagVars.length; i++) {
                    String attrName = tagVars[i].getNameFromAttribute();
                    if (tagVars[i].getNameFromAttribute() != null && _attrs.containsKey(attrName))
                        _aliasMap.put(tagVars[i].getNameGiven(), _attrs.get(attrName));
                }
            }
            return _aliasMap;
        }

        /**
         * Get the value of an attribute.
         *
         * @param attrName attribute name
         * @return String attribute value.
         */
        public String getAttributeValue(String attrName) {
            if (_attrs.containsKey(attrName)) {
                return (String) _attrs.get(attrName);
            }
            return null;
        }
    }

    /**
     * Type conversion info for the transform. The code identifies the base type; for example, code
     * 9 is java.lang.String and code 10 is any unrecognized type.
     */
    private static class Conversion implements ITransformConversion {
        private int _code;
        private boolean _primitive;
        private boolean _array;
        private String _typeName;

        private Conversion(String typeName,
                           int code,
                           boolean primitive,
                           boolean array) {
            _typeName = typeName;
            _code = code;
            _primitive = primitive;
            _array = array;
        }

        public String getTypeName() {
            return _typeName;
        }

        public int getTypeCode() {
            return _code;
        }

        public boolean isPrimitive() {
            return _primitive;
        }

        public boolean isArray() {
            return _array;
        }

        /**
         * Only the fallback code 10 counts as not convertible from a string.
         */
        public boolean isStringConvertible() {
            return _code != 10;
        }
    }

    private static Conversion getConversion(String type) {
        if (type == null)
            return null;

        boolean array = false;
        // Strips a single "[]": "int[]" gives code 5 with array true, while "int[][]" leaves
        // "int[]" and falls to code 10.
        if (type.endsWith("[]")) {
            array = true;
            type = type.substring(0, type.length() - 2);
        }

        // Primitive and wrapper spellings share a code and differ in the primitive flag; for
        // example, int and java.lang.Integer are both 5.
        if (type.equals("boolean"))
            return new Conversion(type, 1, true, array);
        else if (type.equals("java.lang.Boolean"))
            return new Conversion(type, 1, false, array);
        else if (type.equals("char"))
            return new Conversion(type, 3, true, array);
        else if (type.equals("java.lang.Character"))
            return new Conversion(type, 3, false, array);
        else if (type.equals("byte"))
            return new Conversion(type, 2, true, array);
        else if (type.equals("java.lang.Byte"))
            return new Conversion(type, 2, false, array);
        else if (type.equals("short"))
            return new Conversion(type, 8, true, array);
        else if (type.equals("java.lang.Short"))
            return new Conversion(type, 8, false, array);
        else if (type.equals("int"))
            return new Conversion(type, 5, true, array);
        else if (type.equals("java.lang.Integer"))
            return new Conversion(type, 5, false, array);
        else if (type.equals("long"))
            return new Conversion(type, 7, true, array);
        else if (type.equals("java.lang.Long"))
            return new Conversion(type, 7, false, array);
        else if (type.equals("float"))
            return new Conversion(type, 6, true, array);
        else if (type.equals("java.lang.Float"))
            return new Conversion(type, 6, false, array);
        else if (type.equals("double"))
            return new Conversion(type, 4, true, array);
        else if (type.equals("java.lang.Double"))
            return new Conversion(type, 4, false, array);
        else if (type.equals("java.lang.String"))
            return new Conversion(type, 9, false, array);
        else
            return new Conversion(type, 10, false, array);
    }

    /**
     * Reports a diagnostic at the token span, or, when inside an include, at the include directive
     * of the outermost include, so it points into the top-level file.
     */
    private void addDiagnostic(String msg,
                               IToken start,
                               IToken end,
                               Object[] args,
                               Diagnostic.Severity severity) {
        int soffset = start.getStartingOffset();
        int eoffset = end.getEndingOffset();

        IIncludeInfo includeInfo = getInclude();
        if (includeInfo != null) {
            // report at the outermost include
            while (includeInfo.getParentInclude() != null)
                includeInfo = includeInfo.getParentInclude();

            soffset = includeInfo.getIncludeStartingOffset();
            eoffset = includeInfo.getIncludeEndingOffset();
        }

        _locator.addDiagnostic(soffset, eoffset, msg, args, severity);
    }

    /**
     * Emits variables of one scope kind for a tag. declare asks for declarations, synchronize asks
     * for value copies, and a name already declared in the current scope chain is emitted without
     * another declaration.
     */
    private void addVariables(TransformTag tag,
                              VariableInfo[] vars,
                              int scope,
                              boolean declare,
                              boolean synchronize) {
        boolean doDeclare = declare;

        for (int i = 0; i < vars.length; i++) {
            if (vars[i].getScope() == scope && vars[i].getVarName() != null) {
                // Variables marked for declaration are emitted whenever they match. A
                // VariableInfoEx entry already flagged _declared turns this emission into a plain
                // assignment; the flag is set on the first declaration.
                if (vars[i].getDeclare()) {
                    if (declare) {
                        VariableInfo varInfo = _context.getVariable(vars[i].getVarName());
                        if (varInfo instanceof VariableInfoEx) {
                            if (((VariableInfoEx) varInfo)._declared)
                                doDeclare = false;
                            else
                                ((VariableInfoEx) varInfo)._declared = true;
                        }
                    }
                    transform.addTagVariable(tag,
                            vars[i].getVarName(),
                            vars[i].getClassName(),
                            doDeclare,
                            synchronize);
                } else if (synchronize) {
                    // Variables not marked for declaration are emitted only when synchronizing,
                    // never declared.
                    transform.addTagVariable(tag,
                            vars[i].getVarName(),
                            vars[i].getClassName(),
                            false,
                            synchronize);
                }
            }
            // Resets the per-variable choice so one already-declared name does not stop the next
            // from being declared.
            doDeclare = declare;
        }
    }

    private VariableInfo[] getVariableInfo(TagNode.Tag tag) {
        return _locator.getVariableInfo(tag);
    }

    /**
     * Callback surface for the transform. vars is the current scope map, and outer scopes are
     * reached through its PARENT entry.
     */
    protected class TransformContext implements ITransformContext {
        /**
         * Holds variable names mapped to VariableInfoEx, TransformTags mapped to themselves, and
         * the PARENT, REUSE_TAGINST and REUSABLE entries.
         */
        private HashMap vars = new HashMap();

        private TransformTag tag;
        private VariableInfo[] tagVars;
        private int _indentLevel = 0;
        private String _indentString = "";
        private String _outstandingIndent = null;
        /**
         * Separate counter for names given in non-split mode; the outer _tagNumber is used only
         * when splitting.
         */
        private int _tagNumber = 0;
        private boolean _inJspService = false;
        private boolean _inFragmentHelper = false;

        public TransformContext() {
            // The root scope starts with reuse allowed and an empty reusable list.
            vars.put(REUSE_TAGINST, new Boolean(
                    _reuseTagInstance));
            vars.put(REUSABLE, new ArrayList());
        }

        /**
         * Keeps the last tag and its variables for addVariableSync, so callbacks apply to the most
         * recently started custom tag.
         */
        private void recordTag(TransformTag tag, VariableInfo[] vars) {
            this.tag = tag;
            this.tagVars = vars;
        }

        /**
         * Checks each scope and follows PARENT links until the tag is found or the root map, which
         * has no PARENT, is reached.
         */
        private TransformTag getTagDeclarationInScope(TransformTag tag) {
            Map scope = vars;
            TransformTag decl = null;
            while (scope != null) {
                decl = (TransformTag) scope.get(tag);
                if (decl != null)
                    return (decl);
                else if (!scope.containsKey(PARENT))
                    return (null);

                scope = (Map) scope.get(PARENT);
            }

            return (null);
        }

        /**
         * Registers the tag under itself so equal tags found later in this or nested scopes can
         * reuse it. Non-split mode names tags in order: __tag0, __tag1 and so on.
         */
        private void addTagDeclare(TransformTag tag) {
            if (!splitTagMethods)
                tag._name = "__tag" + (_tagNumber++);
            tag._isReusable = ((Boolean) vars.get(REUSE_TAGINST)).booleanValue();
            vars.put(tag, tag);
            transform.addTagDeclare(tag);
        }

        /**
         * AT_BEGIN variables go into the enclosing map first, so they stay visible after this
         * scope closes. The new map is a copy of the enclosing one plus a PARENT link, and NESTED
         * variables go only into the copy.
         */
        private void startScope(VariableInfo[] v) {
            if (v != null) {
                for (int i = 0; i < v.length; i++) {
                    if (v[i].getScope() == VariableInfo.AT_BEGIN &&
                            !vars.containsKey(v[i].getVarName())) {
                        vars.put(v[i].getVarName(), new VariableInfoEx(v[i]));
                    }
                }
            }

            // HashMap's copy constructor shares the VariableInfoEx objects, so marking one
            // _declared in an inner scope is also seen by the outer map.
            HashMap newVars = new HashMap(vars);
            newVars.put(PARENT, vars);
            // Reuse stays allowed only if the enclosing scope allowed it and no script token
            // cleared the flag since the last scope opened.
            newVars.put(REUSE_TAGINST,
                    new Boolean(_reuseTagInstance
                            && ((Boolean) vars.get(REUSE_TAGINST)).booleanValue()));
            newVars.put(REUSABLE, new ArrayList());

            _reuseTagInstance = true;
            vars = newVars;

            if (v != null) {
                for (int i = 0; i < v.length; i++) {
                    if (v[i].getScope() == VariableInfo.NESTED &&
                            !vars.containsKey(v[i].getVarName())) {
                        vars.put(v[i].getVarName(), new VariableInfoEx(v[i]));
                    }
                }
            }
        }

        /**
         * At the root there is no PARENT, so an extra endScope does nothing. Otherwise the scope
         * returns to the parent map and AT_END variables are added to it.
         */
        private void endScope(VariableInfo[] v) {
            if (!vars.containsKey(PARENT))
                return;

            vars = (HashMap)vars.get(PARENT);
            if (v != null) {
                for (int i = 0; i < v.length; i++)
                    if (v[i].getScope() == VariableInfo.AT_END &&
                            !vars.containsKey(v[i].getVarName())) {
                        vars.put(v[i].getVarName(), new VariableInfoEx(v[i]));
                    }
            }
        }

        /**
         * Used for body-less standard actions that open no scope: AT_BEGIN and AT_END variables go
         * straight into the current scope, and names already present are kept.
         */
        private void addVarsToScope(VariableInfo[] v) {
            if (v != null) {
                for (int i = 0; i < v.length; i++) {
                    if ((v[i].getScope() == VariableInfo.AT_BEGIN
                            || v[i].getScope() == VariableInfo.AT_END)
                            && !vars.containsKey(v[i].getVarName())) {
                        vars.put(v[i].getVarName(), new VariableInfoEx(v[i]));
                    }
                }
            }
        }

        public VariableInfo getVariable(String name) {
            return (VariableInfo) vars.get(name);
        }

        public ITransformConversion getConversion(String type) {
            return JspScriptTransform.getConversion(type);
        }

        public void addVariableSync(int scope) {
            JspScriptTransform.this.addVariables(tag,
                    tagVars,
                    scope,
                    false,
                    true);
        }

        /**
         * Element-form attributes with runtime values are produced by walking their node, with no
         * parent tag and no split-method parent map.
         */
        public void addElementAttributeValue(ITransformAttribute attr) {
            if (attr.isElementAttribute() && attr.hasRequestTimeValue()) {
                JspNode node = (JspNode) _attributeElements.get(attr.getAttributeInstance());
                if (node != null) {
                    transformAll(node, null, null);
                }
            }
        }

        /**
         * Emits a stored simple-tag body in its own scope. The recorded parent tag is renamed
         * "parent", and the new name stays on that TransformTag object.
         */
        public void addTagFragment(String fragmentId, Map parentMap) {
            BodyFragment fragment = (BodyFragment) _bodyFragments.get(fragmentId);
            if (fragment != null) {
                if (fragment._decl instanceof Action) {
                    _context.startScope(null);
                    if (fragment._parent instanceof TransformTag)
                        ((TransformTag) fragment._parent)._name = "parent";
                    transformAll(fragment._decl, fragment._parent, parentMap);
                    _context.endScope(null);
                }
            }

        }

        public void addAttributeFragment(ITransformAttribute attr) {
            addElementAttributeValue(attr);
        }

        public ICPL getCPL() {
            return JspScriptTransform.this._locator.getCPL();
        }

        public IFile getFile() {
            return JspScriptTransform.this._locator.getFile();
        }

        public TypeDeclaration resolveType(String clazz) {
            return JspLibrary.getClassInfo(clazz, _langEnv);
        }

        public JspLibrary.Property findProperty(TypeDeclaration outerType,
                                                String name) {
            return JspLibrary.findProperty(outerType, name);
        }

        public Iterator findProperties(TypeDeclaration outerType) {
            return JspLibrary.findProperties(outerType);
        }

        public ICompositeFileBuilder getCompositeFileBuilder() {
            return _cfb;
        }

        /**
         * Raises the level and rebuilds the indent string; for example, level 2 gives eight
         * spaces.
         */
        private void increaseIndent() {
            _indentLevel++;

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < _indentLevel; i++)
                sb.append(INDENT);

            _indentString = sb.toString();
        }

        private void decreaseIndent() {
            _indentLevel--;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < _indentLevel; i++)
                sb.append(INDENT);

            _indentString = sb.toString();
        }

        /**
         * Returns the current scope's reusable list, or an immutable empty list if the scope has
         * none.
         */
        private List getReusable() {
            List list = (List) vars.get(REUSABLE);
            if (list == null)
                return Collections.EMPTY_LIST;
            else
                return (list);
        }

        public void setEncoding(String charset) {
            _cfb.setEncoding(charset);
        }

        /**
         * Writes an unmapped newline and defers the indent until the next append, so blank lines
         * carry no trailing spaces.
         */
        public void appendNewline() {
            _cfb.appendString(NEWLINE, -1, -1, getInclude());
            _outstandingIndent = _indentString;
        }

        public void appendOpenCurlyBrace() {
            append("{");
            increaseIndent();
        }

        /**
         * A pending indent is lowered first, so the closing brace lines up with the outer level.
         */
        public void appendCloseCurlyBrace() {
            decreaseIndent();
            if (_outstandingIndent != null)
                _outstandingIndent = _indentString;

            append("}");
        }

        /**
         * Maps text to the current _tokenRange, or to -1/-1 when there is none. Any pending indent
         * is written unmapped just before it.
         */
        public void append(String text) {
            int start = _tokenRange == null ? -1
                    : _tokenRange.getStartingOffset();
            int end = _tokenRange == null ? -1
                    : _tokenRange.getEndingOffset();

            if (_outstandingIndent != null)
                _cfb.appendString(_outstandingIndent, -1, -1, getInclude());

            _outstandingIndent = null;

            JspScriptTransform.this._cfb.appendString(text,
                    start,
                    end,
                    getInclude());
        }

        /**
         * Copies a request-time attribute's expression tokens into the output, mapped to its own
         * include file. attr must be a TransformAttribute.
         */
        public void addTokens(ITransformAttribute attr) {
            TransformAttribute tAttr = (TransformAttribute) attr;
            IIncludeInfo include = tAttr._attr.node.getIncludeInfo();

            if (_outstandingIndent != null)
                _cfb.appendString(_outstandingIndent, -1, -1, include);

            _cfb.appendRegion(tAttr._attr.node.getTokenStream(), include);
            appendNewline();
        }

        /**
         * Stores the generated class name on the locator's check result.
         */
        public void setTransformedClassName(String classname) {
            _locator.setCheckResultCookie(JspLanguageX.COOKIE_JAVA_CLASSNAME,
                    classname);
        }

        /**
         * These flags are passed to the transform as the in-service argument for tag calls, inits
         * and ends; transformPage sets them around each pass.
         */
        public void setInJspService(boolean inJspService) {
            _inJspService = inJspService;
        }

        public boolean isInJspService() {
            return _inJspService;
        }

        public void setInFragmentHelper(boolean inFragmentHelper) {
            _inFragmentHelper = inFragmentHelper;
        }

        public boolean isInFragmentHelper() {
            return _inFragmentHelper;
        }
    }

    /**
     * A simple-tag body deferred as a fragment, with the tag used as parent of nested tags when it
     * is finally emitted.
     */
    private class BodyFragment {
        Action _decl;
        ITransformTag _parent;

        public BodyFragment(Action decl, ITransformTag parent) {
            _decl = decl;
            _parent = parent;
        }
    }

    /**
     * Token that only carries a source offset range.
     */
    private static class RangeToken implements IToken {
        private int _start;
        private int _end;

        public RangeToken(int start, int end) {
            _start = start;
            _end = end;
        }

        public int getEndingOffset() {
            return _end;
        }

        /**
         * Only offsets are supported; the other token methods throw, so a RangeToken may only be
         * used where offsets are read, as TransformContext.append does.
         */
        public String getLexeme() {
            throw new UnsupportedOperationException();
        }

        public ITokenStream getNestedLanguageTokens() {
            throw new UnsupportedOperationException();
        }

        public int getStartingOffset() {
            return _start;
        }

        public boolean isNestedLanguageMarker() {
            throw new UnsupportedOperationException();
        }

        public int getSize() {
            return _end - _start;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    private class VariableInfoEx extends VariableInfo {
        /**
         * Set once the variable has been declared in generated code; the scope maps share this
         * object, so the flag spans scope copies.
         */
        public boolean _declared = false;

        public VariableInfoEx(String name, String clazz, boolean declare, int scope) {
            super(name, clazz, declare, scope);
        }

        public VariableInfoEx(VariableInfo info) {
            this(info.getVarName(), info.getClassName(), info.getDeclare(), info.getScope());
        }
    }

    /**
     * Before/after hooks around one script block, bound to the scriptlet, expression or
     * declaration calls of the transform.
     */
    private interface IScriptBlockTransform {
        void beforeScriptBlock();

        void afterScriptBlock();
    }
}
