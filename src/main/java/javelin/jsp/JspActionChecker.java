/*
 * Checks the JSP actions of one parsed page or tag file and reports problems as diagnostics. It
 * walks the page tree depth first, keeping a stack of open nodes, a stack of diagnostic lists and
 * a chain of variable scopes. Each action's attributes and body are checked against its tag
 * library info and its TagExtraInfo, and the variables the tag declares are recorded. After the
 * walk, the page's superclass option and tag library validators are checked, and the DOCTYPE is
 * validated if present. Diagnostics raised inside an action or static include are first collected
 * in their own list, then moved into the locator's main list, with include positions mapped back
 * onto the including page.
 */
package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.compiler.client.MirrorUtils;
import com.bea.compiler.jsp.IJspCompilerOptions;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.compiler.jsp.TagLibraryValidatorEx;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IFileReferences;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.languages.jsp.IJspTagValidator;
import com.bea.languages.jsp.transition.JspQualifiedName;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.IncludedFile;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.Template;
import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagInfoEx;
import javelin.jsp.tag.TagNode;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import workshop.util.filesystem.FS;

public class JspActionChecker implements IJspTagValidator.IValidatorContext
                                     {
    /**
     * Key under which check stores a tag file's attribute infos as a check-result cookie.
     */
    private final static String TAGFILE = "tagfile_cookie";
    private JspCheckContext _checker;
    /**
     * Nodes currently open in checkActions, outermost first. checkActions pushes each node and
     * pops it in a finally block, so the stack is balanced even when a node is skipped.
     */
    private List _stack = new ArrayList();
    /**
     * Diagnostics always go into the list on top of this stack. check pushes the locator's main
     * list as the base, and each action or static include pushes its own list while it is being
     * checked.
     */
    private List<DiagnosticList> _stackDiagnosticLists = new ArrayList<DiagnosticList>();
    /**
     * First static include entered. It stays set until that same include is popped, so nested
     * includes do not replace it.
     */
    private IncludedFile _outermostInclude;

    // Current state of action
    private TagNode.Tag _tagCurrent;
    /**
     * Qualified names of the enclosing actions, innermost last. Pushed before the children are
     * checked and removed after them.
     */
    private List _tags = new ArrayList();
    /**
     * Variables visible at the current point, by name. Each nested scope is a copy of its parent
     * map, and the parent is stored under the PARENT key.
     */
    private Map  _variables = new HashMap();
    /**
     * Sentinel key, so the parent scope map can be stored inside the child map without clashing
     * with any variable name.
     */
    private static Object PARENT = new Object();
    private ITagLibraryFeature _taglibFeature;

    /**
     * getLocator reads _checker, so the field has to be assigned before the tag library feature is
     * looked up.
     */
    public JspActionChecker(JspCheckContext checker) {
        _checker = checker;
        _taglibFeature = (ITagLibraryFeature) getLocator().getCPL().getFeature(ITagLibraryFeature.class);
    }

    /**
     * Looks up a name in the current scope chain. Because each scope copies its parent, a single
     * lookup also sees outer variables.
     */
    public VariableInfo getVariable(String name) {
        return (VariableInfo)_variables.get(name);
    }

    public IJspDirectives getDirectives() {
        return getPage().directives;
    }

    public List getOuterTags() {
        return _tags;
    }

    /**
     * Name of the action being checked right now. Valid only after checkActionStart has set
     * _tagCurrent.
     */
    public IQualifiedName getTagName() {
        return JspParser.getQualifiedName(_tagCurrent.nameString);
    }

    /**
     * True only when the prefix is declared by a taglib directive and that library's reliable URN
     * equals the given URI exactly.
     */
    public boolean isTagLibraryPrefix(String prefix, String uri) {
        ITagLibraryFeature.ITagLibInfoEx libInfo = (ITagLibraryFeature.ITagLibInfoEx) getDirectives().getTagLibraries().get(prefix);
        return (libInfo != null && uri.equals (libInfo.getReliableURN ()));
    }

    /**
     * In standard syntax the prefix is resolved from the page's taglib directives. In XML syntax,
     * the open nodes are searched from innermost outward for an xmlns declaration of that prefix,
     * and the nearest one wins.
     */
    public ITagLibraryFeature.ITagLibInfoEx getTagLibraryFromPrefix(String strPrefix) {
        if (!getDirectives().isXMLDocument()) {
            return (ITagLibraryFeature.ITagLibInfoEx)getDirectives().getTagLibraries().get(strPrefix);
        }
        else {
            // The empty prefix stands for the default namespace: "" becomes xmlns, while "c"
            // becomes xmlns:c.
            String strXMLNSName = "".equals(strPrefix) ? "xmlns" : "xmlns:" + strPrefix;
            for (int i = _stack.size() - 1; i >= 0; i--) {
                Object o = _stack.get(i);
                // The walk stops at the first stack entry that is not an AST node, so declarations
                // beyond it are not considered.
                if (!(o instanceof IAstNode)) {
                    break;
                }
                IAstNode node = (IAstNode) _stack.get(i);
                if (node instanceof javelin.jsp.ast.Action) {
                    javelin.jsp.ast.Action action = (javelin.jsp.ast.Action)node;
                    TagNode.Tag tag = action.getTag();
                    if (tag != null) {
                        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next) {
                            if (attr.nameString.equals(strXMLNSName)) {
                                String strURI = attr.valueString;
                                return _taglibFeature.getTagLibraryInfo(strURI, strPrefix, 2);
                            }
                        }
                    }
                }
            }
            // Returns null when no open action declares the prefix.
            return null;
        }        
    }
    
    /**
     * Entry point. This must run before anything that calls getDiagnosticList, because it pushes
     * the base list that stays at the bottom of the stack.
     */
    public void check() {
        _stackDiagnosticLists.add(getLocator().getDiagnosticList(false));
        checkActions(getPage());
        IJspCompilerOptions option = (IJspCompilerOptions) getLocator().getCPL().getFeature(IJspCompilerOptions.class);
        if (option != null) {
            // The superclass option must name a known type that implements JspPage. An unknown
            // name and a non-JSP class are reported as different errors.
            TypeDeclaration decl = JspLibrary.getClassInfo(option.getCompilerOption("superclass"), _checker.getLanguageEnvironment());
            if (decl != null) {
                if (!MirrorUtils.Type.isImplementorOf(decl, "javax.servlet.jsp.JspPage")) {
                    addDiagnostic("jsp.page.illegal-superclass", getPage().getFirstToken(), new Object[]{option.getCompilerOption("superclass")}, Diagnostic.Severity.ERROR);
                }
            } else {
                addDiagnostic("jsp.page.unknown-superclass", getPage().getFirstToken(), null, Diagnostic.Severity.ERROR);
            }
        }
        // Validators run after the tree walk, so the per-action checks have already been reported.
        callValidators(getPage());
        // For a tag file, its attribute infos are stored as a cookie under TAGFILE, after their
        // types have been resolved against the language environment.
        if (getLocator().getPage().directives.isTagFile())
        {
            ITagLibraryFeature.ITagFileInfoEx info = getLocator().getPage().directives.getTagFileInfo();
            if (info != null)
            {
                ITagLibraryFeature.ITagInfoEx tagInfo = info.getTagInfoEx();
                if (tagInfo instanceof TagFileTagInfo)
                {
                    ((TagFileTagInfo) tagInfo).initAttributeTypes(_checker._langEnv);
                }
                List attrs = new ArrayList();
                ITagLibraryFeature.ITagAttrInfoEx[] attrInfo = tagInfo.getAttributesEx();
                for (int i = 0; i < attrInfo.length; i++)
                    attrs.add(attrInfo[i]);
                _checker.setCheckResultCookie(TAGFILE, attrs);
            }
        }
    }

    /**
     * Visits element and all of its following siblings, recursing into children between the start
     * and end handling of each one.
     */
    private void checkActions(JspNode element) {
        for (; null != element; element = element.getNextSibling()) {
            Action action = null;
            _stack.add(element);
            try
            {
                // node type 2: action
                if (element.getNodeType() == 2) {
                    action = (Action)element;
                    TagNode.Tag tagCurrent = action.getTag();
                    // A tag-less action is skipped without pushing a scope or diagnostic list, and
                    // the finally block still pops it from _stack.
                    if (tagCurrent == null)
                        continue;
                    // Collect the action's diagnostics in their own list
                    pushAction(action);
                    // Check the runtime validity of the action
                    checkActionStart(action);
                    _tags.add(JspParser.getQualifiedName(tagCurrent.nameString));
                    // checkActionStart stores the tag's variable info on the locator, so it must
                    // run before this lookup opens the scope.
                    startScope(getVariableInfo(tagCurrent));
                }
                // node type 11: statically included file
                else if (element.getNodeType() == 11) {
                    pushStaticInclude((IncludedFile)element);
                }

                // Handle nested elements
                checkActions(element.getFirstChild());

                // The end handling mirrors the start in reverse order: close the scope, drop the
                // tag name, then move the action's diagnostics.
                if (element.getNodeType() == 2) {
                    TagNode.Tag tag = action.getTag();
                    // AT_END variables are declared here, after the children, so they are visible
                    // to later siblings but not to the tag's own body.
                    endScope(getVariableInfo(tag));
                    _tags.remove(_tags.size() - 1);

                    popAction(action);
                }
                else if (element.getNodeType() == 11) {
                    popStaticInclude((IncludedFile)element);
                }
            } finally {
                Object o = _stack.remove(_stack.size() - 1);
                assert(o == element);
            }
        }
    }

    /**
     * Validates one action start tag. It resolves attribute types, builds a TagData map and runs
     * the tag's TagExtraInfo or grammar. It also checks from-attribute variables and registers
     * related tag files as sources.
     */
    protected void checkActionStart(Action action) {
        String strName;
        _tagCurrent = action.getTag();
        if (_tagCurrent == null) {
            return;
        }
        // In XML syntax, xmlns attributes whose URI resolves to a tag library are flagged so later
        // stages can tell them apart from ordinary attributes.
        if (getDirectives().isXMLDocument()) {
            for (TagNode.Attribute attr = _tagCurrent.attrs; attr != null; attr = attr.next) {
                if (attr.name != null) {                
                    strName = attr.getName();
                    if ((strName.equals("xmlns") || strName.startsWith("xmlns:")) && _taglibFeature.getTagLibraryInfo(attr.getValue(), "", 2)!= null) {
                         attr.isTaglibXMLNS = true;
                    }
                }
            }
        }
        // A tag with no library info gets no further checks here.
        if (_tagCurrent.info == null)
            return;
        ITagLibraryFeature.ITagInfoEx tagInfo = _tagCurrent.info;
        ((TagInfoEx)tagInfo).initAttributeTypes(_checker._langEnv);
        if (tagInfo.isDeprecated()) {
            addDiagnostic("jsp.action.tag.deprecated", _tagCurrent.name, null, Diagnostic.Severity.WARNING);
        }

        // Maps attribute name to either its literal value or TagData.REQUEST_TIME_VALUE. It feeds
        // TagData, validate and the grammar.
        Hashtable attrs = new Hashtable();
        for (TagNode.Attribute attr = _tagCurrent.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.getName();
                ITagLibraryFeature.ITagAttrInfoEx attrInfo = _tagCurrent.info.getAttributeEx (name);
                if (attrInfo == null) {
                    if ((getDirectives().isXMLDocument() && name.equals("xmlns")) || name.startsWith("xmlns:"))
                        continue;
                    if (_tagCurrent.info.hasDynamicAttributes()) {
                        attr.isDynamic = true;
                    }
                    else {
                        boolean isBackwardCompatible = JspLanguageX.isBackwardCompatible(getCPL());
                        boolean warnOnly = isBackwardCompatible && "http://java.sun.com/JSP/Page".equals(_tagCurrent.info.getTagLibraryEx().getURI());
                        addDiagnostic ("jsp.action.attr.unknown", attr.name, new Object[] {attr.getName()}, warnOnly ? Diagnostic.Severity.WARNING : Diagnostic.Severity.ERROR);
                    }
                }
                else {
                    // The library lookup found the attribute under a different spelling, for
                    // example items against Items, so the mismatch is only a warning.
                    if(!name.equals(attrInfo.getName()))  {
                        addDiagnostic ("jsp.action.tag.invalid-case", attr.name, new Object[] {attr.getName()}, Diagnostic.Severity.WARNING);
                    }
                    if(attrInfo.isDeprecated ())  {
                        addDiagnostic ("jsp.action.attr.deprecated", attr.name, null, Diagnostic.Severity.WARNING);
                    }

                    // Type, introspected type and fragment flag are copied onto the attribute node
                    // for the stages after this check.
                    attr.type = attrInfo.getTypeName();
                    attr.introspectedType = attrInfo.getIntrospectedTypeName();
                    attr.isFragment = attrInfo.isFragment();

                    // A request-time expression is entered as REQUEST_TIME_VALUE only if the
                    // attribute allows request-time values. Otherwise it is an error and is left
                    // out of the map.
                    if (attr.isExpr) {
                        if (attrInfo.canBeRequestTime())
                            attrs.put (name, TagData.REQUEST_TIME_VALUE);
                        else
                            addDiagnostic ("jsp.action.attr.no-request-time", attr.name, null, Diagnostic.Severity.ERROR);
                    } else if (!attr.isElement || attr.value != null) {
                        if (attr.value == null) {
                            addDiagnostic ("jsp.action.attr.no-value", attr.name, null, Diagnostic.Severity.ERROR);
                        } else if (attr.isELExpr) {
                            attrs.put (name, TagData.REQUEST_TIME_VALUE);
                        } else if (isConvertible(attr.type, attr.getValue(), attr.value)) {
                            attrs.put (name, attr.getValue());
                            // If a file reference context is active and the attribute declares a
                            // reftype with a known transform, the value is recorded as a file
                            // reference at the value token's range.
                            if (getFileReferenceContext() != null) {
                                IFileReferences.IFileReferenceTransform transform = FileReferences.get().getTransform(attrInfo.getPropertyEx("reftype"));
                                if (transform != null) {
                                    getFileReferenceContext().setTokenRange(getDiagnosticList(), attr.value, attr.value);
                                    transform.stringToReference(getFileReferenceContext(), attr.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Body rules are checked only after the attributes. An error from the body check stops
        // only the body check, not the rest of this method.
        checkActionBody(action);

        TagExtraInfo extraInfo = _tagCurrent.info.getTagExtraInfo();

        // The TagExtraInfo is created on first use through the project's class loader, and is
        // cached on the tag info.
        if (extraInfo == null) {
            ((TagInfoEx) _tagCurrent.info).createTagExtraInfo(getCPL().getClassLoader());
            extraInfo = _tagCurrent.info.getTagExtraInfo ();
        }
        assert(extraInfo != null) : "no tag extra info";

        // Two paths: a TagExtraInfo that implements IJspTagValidator validates through a grammar,
        // and any other one through TagData and validate().
        if (extraInfo instanceof IJspTagValidator) { // Tags supporting grammar validation
            if (_tagCurrent.info instanceof TagInfoEx) {
                String teiRealClassName = ((TagInfoEx)_tagCurrent.info).getTeiRealClassName();
                // If the loaded class differs from the class the tag info says it should be, the
                // real TagExtraInfo could not be created, and that is reported.
                if (teiRealClassName != null && !extraInfo.getClass().getName().equals(teiRealClassName)) {
                    addDiagnostic("jsp.action.tei.failed-instantiation", _tagCurrent.name, new String[] {teiRealClassName}, Diagnostic.Severity.ERROR);
                }
            }
            IJspTagValidator.ITagGrammar grammar = ((IJspTagValidator)extraInfo).getTagGrammar(this);
            if (isValid(grammar, _tagCurrent, attrs)) {
                addVariableInfo(_tagCurrent, grammar.getVariableInfo());
            }
        } else { // Other tags (call the validate method)
            TagData tagData = new TagDataEx(attrs);
            ITagLibraryFeature.ITagAttrInfoEx[] infos =_tagCurrent.info.getAttributesEx ();
            for (int i = 0; i < infos.length; i++) {
                // Required attributes are looked up in TagDataEx, which also finds names that
                // differ only in case.
                if (infos[i].isRequired()) {
                    if (tagData.getAttribute(infos[i].getName()) == null) {
                        addDiagnostic ("jsp.action.attr.missing", _tagCurrent.name, new String[]{infos[i].getName()}, Diagnostic.Severity.ERROR);
                    }
                }
            }
            try {
                ValidationMessage[] msgs = extraInfo.validate (tagData);
                // Any validation message becomes one generic error on the tag name. Variable info
                // is recorded only when validation passes, and an exception thrown by the
                // TagExtraInfo is treated as a failure.
                if (msgs != null && msgs.length > 0) {
                    addDiagnostic ("jsp.action.invalid", _tagCurrent.name, null, Diagnostic.Severity.ERROR);
                } else {
                    VariableInfo[] info = extraInfo.getVariableInfo(tagData);
                    if (info != null) {
                        addVariableInfo(_tagCurrent, info);
                    }
                }
            } catch (Throwable e) {
                addDiagnostic ("jsp.action.invalid", _tagCurrent.name, null, Diagnostic.Severity.ERROR);
            }
        }

        // Check TagInfo variable infos with 'from-attribute'
        TagVariableInfo tvi[] = tagInfo.getTagVariableInfos();
        for (int i = 0; i < tvi.length; i++) {
            String nameFromAttr = tvi[i].getNameFromAttribute(); // returns attribute name on tvi with from-attribute
            if (nameFromAttr != null) {
                ITagLibraryFeature.ITagAttrInfoEx attr = tagInfo.getAttributeEx(nameFromAttr);
                if (attr != null) {
                    // A variable named from an attribute needs that attribute to be required and
                    // static. Otherwise the variable name cannot be known when the page is
                    // translated.
                    if (!attr.isRequired() || attr.canBeRequestTime())
                        addDiagnostic("jsp.action.variable-info.invalid", _tagCurrent.name, null, Diagnostic.Severity.ERROR);
                } else {
                    addDiagnostic("jsp.action.variable-info.unknown-attr", _tagCurrent.name, new String[] {nameFromAttr}, Diagnostic.Severity.ERROR);
                }
            }
        }
        if (tagInfo instanceof TagFileTagInfo) {
            URI uri = ((TagFileTagInfo)tagInfo).getTagFileImpl();
            if (uri != null) {
                // Defaults to stale, so the tag file is rechecked whenever the stale checker
                // cannot be loaded or invoked.
                Boolean isStale = Boolean.TRUE;
                try {
                    // The stale checker is loaded by name through reflection, and any failure to
                    // find or call it is swallowed.
                    Class c = Class.forName("weblogic.servlet.jsp.JavelinxTagFileStaleChecker");
                    Method m = c.getDeclaredMethod("isClassStale", new Class[] {String.class, ClassLoader.class, IWebAppProjectFeature.class});
                    isStale = (Boolean)m.invoke(null, new Object[] {tagInfo.getTagClassName(), getCPL().getClassLoader(), getCPL().getFeature(IWebAppProjectFeature.class)});
                } catch (Throwable ex) {
                }
                // A stale tag file is added to the project sources, and its check result is
                // requested under its tag class name.
                if (isStale) {
                    IFile tagFile = FS.getIFile(uri);
                    getLocator().getCPL().addSourceFile(tagFile);
                    _checker.getLanguageEnvironment().getLastCheckResult(tagFile, tagInfo.getTagClassName());
                }
            }
        }
        // On ordinary pages, tag files that the library lists in its TLD are added as sources and
        // checked too.
        if (!getLocator().getPage().directives.isTagFile()) {
            ITagLibraryFeature.ITagFileInfoEx[] tagFiles = tagInfo.getTagLibraryEx().getTagFilesEx();
            if (tagFiles != null) {
                for (int i = 0; i < tagFiles.length; i++) {
                    if (tagFiles[i].getIsTagFileInTLD()) {
                        IFile tagFile = JspLanguageX.getIFileForPath(getCPL(), tagFiles[i].getPath());
                        if (tagFile != null && tagFile.exists()) {
                            getCPL().addSourceFile(tagFile);
                            _checker.getLanguageEnvironment().getLastCheckResult(tagFile, tagFiles[i].getTagInfoEx().getTagClassName());
                        }
                    } else {
                        // The loop stops at the first tag file not listed in the TLD, so entries
                        // after it are not visited.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Action types without an entry in the switch have no body rules. For the two listed types,
     * only the marked child node types may appear, and the first other child gives one error.
     */
    private void checkActionBody(Action action) {
        // valid[nodeType] == 1 marks node types allowed in the body
        int[] valid = new int[12];
        switch (action.getActionType()) {
            case 1:
                valid[9] = 1;
                valid[7] = 1;
                valid[10] = 1;
                break;
            case 12:
                valid[2] = 1;
                break;
            default:
                return;
        }

        JspNode child = action.getFirstChild();
        while (child != null) {
            int type = child.getNodeType();
            // Node types 12 and above fall outside the table and are never flagged.
            if (type < valid.length && valid[type] != 1) {
                // Template text (type 7) that holds only whitespace is always allowed. For
                // example, a newline between tags is fine even when templates are not marked
                // valid.
                if (type != 7 || !isWhitespace((Template)child)) {
                    addDiagnostic ("jsp.action.body-not-empty", _tagCurrent.name, null, Diagnostic.Severity.ERROR);
                    return;
                }
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Drives the grammar in order: begin, the required-attribute check, recordValue for each
     * attribute, then end. Returns false on the first failure and stops feeding the grammar after
     * that.
     */
    private boolean isValid(IJspTagValidator.ITagGrammar grammar, TagNode.Tag tag, Hashtable attrs) {
        boolean valid = true;
        if (!grammar.begin(tag.name, tag.name )) {
            valid = false;
        }
        TagData tagData = new TagDataEx(attrs);
        ITagLibraryFeature.ITagAttrInfoEx[] infos = tag.info.getAttributesEx();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].isRequired()) {
                if (tagData.getAttribute(infos[i].getName()) == null) {
                    addDiagnostic ("jsp.action.attr.missing", _tagCurrent.name, new String[]{infos[i].getName()}, Diagnostic.Severity.ERROR);
                    valid = false;
                }
            }
        }
        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                String name = attr.nameString;
                String qual = null;
                // A dotted name is split at its first dot into qualifier and local name. For
                // example, a.b.c gives qualifier a and name b.c.
                int index = name.indexOf('.');
                if (index != -1) {
                    qual = name.substring(0, index);
                    name = name.substring(index + 1);
                }
                IQualifiedName qname = new JspQualifiedName(qual, name);
                // In XML syntax, namespace declarations are not passed to the grammar.
                if (getDirectives().isXMLDocument() && (name.equals("xmlns") || name.startsWith("xmlns:"))) {
                    continue;
                }
                if (valid) {
                    grammar.recordValue(qname, attr.getValue(), attr.value);
                }
            }
        }
        if (valid) {
            if (!grammar.end(tag.name, tag.name)) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Opens a child scope for a tag. AT_BEGIN variables go into the parent map before it is
     * copied, so they stay visible after the tag ends. NESTED variables go only into the copy, so
     * they disappear at endScope.
     */
    private void startScope(VariableInfo[] vars) {
        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                if (vars[i].getScope() == VariableInfo.AT_BEGIN) {
                    declareVariable (vars[i]);
                }
            }
        }
        // The child is a full copy plus a PARENT link. Lookups never need to follow the chain, and
        // endScope restores the parent by following that link.
        HashMap newVars = new HashMap(_variables);
        newVars.put(PARENT, _variables);
        _variables = newVars;
        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                if (vars[i].getScope() == VariableInfo.NESTED) {
                    declareVariable (vars[i]);
                }
            }
        }
    }

    /**
     * Must pair with a startScope. It restores the parent map and then adds AT_END variables to
     * it, so they are visible from the end tag onward.
     */
    private void endScope(VariableInfo[] vars) {
        _variables = (Map)_variables.get (PARENT);
        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                if (vars[i].getScope() == VariableInfo.AT_END) {
                    declareVariable (vars[i]);
                }
            }
        }
    }

    /**
     * A variable with a name already in the map replaces the earlier entry in the current scope.
     */
    private void declareVariable(VariableInfo var) {
        _variables.put(var.getVarName(), var);
    }

    /**
     * TagData whose getAttribute falls back to a case-insensitive search over the attribute names.
     * The required-attribute checks in this class only test its result against null.
     */
    private static class TagDataEx extends TagData {
        public TagDataEx(Hashtable attrs) { super(attrs); }
        public TagDataEx(Object[][] attrs) { super(attrs); }

        @Override
        public Object getAttribute(String attName) {
            Object att = super.getAttribute(attName);
            if (att == null) {
                Enumeration en = getAttributes();
                while (en.hasMoreElements()) {
                    Object o = en.nextElement();
                    // The last case-insensitive match wins. For example, with keys Var and VAR, a
                    // lookup of var returns VAR.
                    if (o.toString().equalsIgnoreCase(attName)) {
                        att = o;
                    }
                }
            }
            return att;
        }
    }

    /**
     * Checks whether a static string converts to the attribute type by attempting the conversion.
     * Any exception means it does not convert and becomes an error on the value token.
     */
    private boolean isConvertible(String type, String value, IToken token) {
        try {
            if (type.equals("String") || type.equals("java.lang.String")) {
                return true;
            } else if (type.equals("boolean") || type.equals("Boolean") || type.equals("java.lang.Boolean")) {
                // Boolean.valueOf never throws, so any text is accepted for boolean types. For
                // example, yes becomes false.
                Boolean.valueOf(value).booleanValue();
                return true;
            } else if (type.equals("char") || type.equals("Character") || type.equals("java.lang.Character")) {
                // Fails only on an empty value, where charAt(0) throws.
                value.charAt(0);
                return true;
            } else if (type.equals("byte") || type.equals("Byte") || type.equals("java.lang.Byte")) {
                Byte.valueOf(value);
                return true;
            } else if (type.equals("short") || type.equals("Short") || type.equals("java.lang.Short")) {
                Short.valueOf(value);
                return true;
            } else if (type.equals("int") || type.equals("Integer") || type.equals("java.lang.Integer")) {
                // Parse failures such as "12x" for int, or "300" for byte, throw
                // NumberFormatException and are reported as bad conversions.
                Integer.valueOf(value);
                return true;
            } else if (type.equals("long") || type.equals("Long") || type.equals("java.lang.Long")) {
                Long.valueOf(value);
                return true;
            } else if (type.equals("float") || type.equals("Float") || type.equals("java.lang.Float")) {
                Float.valueOf(value);
                return true;
            } else if (type.equals("double") || type.equals("Double") || type.equals("java.lang.Double")) {
                Double.valueOf(value);
                return true;
            } else if (type.equals("Object") || type.equals("java.lang.Object")
                    || type.equals("javax.servlet.jsp.tagext.JspFragment") ) {
                return true;
            } else {
                // Any other type is loaded by name, and a JavaBeans property editor must accept
                // the text. A class that cannot be loaded and a class with no editor get separate
                // errors.
                try {
                    Class clazz = Class.forName(type);
                    PropertyEditor editor = PropertyEditorManager.findEditor(clazz);
                    if (editor != null) {
                        editor.setAsText(value);
                        return true;
                    } else {
                        addDiagnostic ("jsp.action.attr.bean-conversion.no-editor", token, new Object[]{type}, Diagnostic.Severity.ERROR);
                        return false;
                    }
                } catch (Throwable t) {
                    addDiagnostic ("jsp.action.attr.bean-conversion.not-found", token, new Object[]{type}, Diagnostic.Severity.ERROR);
                    return false;
                }
            }
        } catch (Exception e) {
            // A null type fails on type.equals and ends up here, which is why the message
            // arguments are left null in that case.
            addDiagnostic ("jsp.action.attr.bad-conversion", token, type != null ? new Object[]{type} : null, Diagnostic.Severity.ERROR);
            return false;
        }
    }

    /**
     * Reports on the full span of the token into the list on top of the diagnostic stack.
     */
    private void addDiagnostic(String msg, IToken token, Object[] args, Diagnostic.Severity severity) {
        getDiagnosticList().add(token.getStartingOffset(), token.getEndingOffset(), msg, args, severity);
    }

    /**
     * Only space, tab, carriage return and newline count as whitespace. An empty template counts
     * as whitespace.
     */
    private boolean isWhitespace(Template template) {
        String strText = getText(template.getStartingOffset(), template.getEndingOffset());
        for (int i = 0; i < strText.length(); i++) {
            final char ch = strText.charAt(i);
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                return false;
            }
        }
        return true;
    }

    private String getText(int start, int end) {
        // The text buffer takes a start offset and a length, so the end offset is turned into end
        // minus start.
        return getLocator().getAst().getTokenStream().getTextBuffer().getText(start, end - start);
    }
    
    /**
     * Runs the tag library validators of the page and, if the page has a
     * DOCTYPE declaration, validates it against its DTD.
     */
    protected void callValidators(Page page)
    {
        PageData pd = null;
        // This map is filled with elements on the form:
        //   Integer(jsp id) -> IToken(token for that id)
        // It is used by the taglib validator to figure out the
        // token resulting in a given error.
        Map jspidToToken = new HashMap();
        // Each library listed for validation runs its TagLibraryValidator, if it declares one. The
        // XML page view is built lazily, at most once, and shared by all validators.
        Map taglibs = ((JspParser.DirectiveSet)getDirectives())._taglibsToValidate;
        Iterator it = taglibs.values().iterator();
        while (it.hasNext())
        {
            ITagLibraryFeature.ITagLibInfoEx tli = (ITagLibraryFeature.ITagLibInfoEx) it.next();
            if (tli != null)
            {
                if (tli.getValidator() != null)
                {
                    if (pd == null)
                    {
                        pd = getPageView(page, jspidToToken);
                    }
                    callTaglibValidator(tli, pd, page.getFirstToken(), jspidToToken);
                }
                
                // Extended validation through TagLibraryValidatorEx
                String strValidatorEx = tli.getPropertyEx ("validatorex");
                // For a validatorex property, the library's validator class is loaded as a
                // TagLibraryValidatorEx and given the check context. Any failure to load, cast or
                // run it is reported as a warning.
                if (strValidatorEx != null)
                {
                    try
                    {
                        ClassLoader classLoader = getCPL ().getClassLoader ();
                        if (classLoader != null && tli.getValidator() != null)
                        {
                            Class clazzValidatorEx = classLoader.loadClass (tli.getValidator());
                            TagLibraryValidatorEx tlvx = (TagLibraryValidatorEx) clazzValidatorEx.newInstance ();
                            tlvx.validate (_checker);
                        }
                    }
                    catch (Exception e)
                    {
                       addDiagnostic("jsp.validator.class_not_found", page.getFirstToken(), new Object[] { tli.getValidator () }, Diagnostic.Severity.WARNING);
                    }            
                }
            }
        }
        // DTD validation re-parses the whole page text with a validating parser. Errors arrive
        // through JspErrorHandler, and parse exceptions are swallowed here.
        if (((JspParser.DirectiveSet)getDirectives())._containsDoctypeDecl)
        {
            try
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
                dbf.setIgnoringElementContentWhitespace(true); 
                dbf.setCoalescing(true);
                dbf.setValidating(true);
                // These features keep the parser from reading external general and parameter
                // entities while it validates.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                db.setErrorHandler(new JspErrorHandler(page.getFirstToken()));
                
                db.parse(new InputSource(new StringReader(getLocator ().getAst ().getTokenStream ().getTextBuffer ().getText())));
            }
            catch(Throwable t)
            {
                // ignored
            }
        }
    }

    
    // Reports DTD validation errors on the given token
    private class JspErrorHandler implements ErrorHandler
    {
        /**
         * SAX positions are not mapped back to tokens, so every DTD error is reported on this
         * token: the page's first token.
         */
        IToken _errToken;
        public JspErrorHandler(IToken errToken)
        {
            _errToken = errToken;
        }
        private void reportError(SAXParseException e)
        {
            addDiagnostic ("jsp.validator.failed_DTD_validation", _errToken, new Object[] { e.toString() }, Diagnostic.Severity.ERROR);
        }
        public void error(SAXParseException e)
        throws SAXException
        {
            reportError(e);
        }
        public void fatalError(SAXParseException e)
        throws SAXException
        {
            reportError(e);
        }
        public void warning(SAXParseException e)
        throws SAXException
        {
            // DTD warnings are dropped without a diagnostic.
            return;
        }
    }
    
    /**
     * Loads, creates, initializes and runs one tag library validator against the page view. It
     * stops at the first failure, reporting a class-not-found, not-instantiated or exception error
     * on the page's first token.
     */
    private void callTaglibValidator(ITagLibraryFeature.ITagLibInfoEx tli, PageData page, IToken errToken, Map jspidToToken)
    {
        if (page == null)
        {
            return;
        }

        Class clazz = null;
        TagLibraryValidator tlv = null;
        try
        {
            ClassLoader classLoader = getCPL ().getClassLoader ();
            if (classLoader != null && tli.getValidator() != null)
            {
                clazz = classLoader.loadClass (tli.getValidator());
            }
        }
        catch (Throwable e)
        {
           addDiagnostic("jsp.validator.class_not_found", errToken, new Object[] { tli.getValidator () }, Diagnostic.Severity.ERROR);
           return;
        }
        
        ValidationMessage[] validationMsg;
        try
        {
            // If there is no class loader, clazz stays null and this line fails, which is reported
            // as not instantiated.
            tlv = (TagLibraryValidator) clazz.newInstance();
            validationMsg = null;
        }
        catch (Throwable e)
        {
            // class not instantiated
            addDiagnostic("jsp.validator.class_not_instantiated", errToken, new Object[] { tli.getValidator () }, Diagnostic.Severity.ERROR);
            return;
        }
        try
        {
            tlv.setInitParameters (tli.getValidatorInitParameters ());
            validationMsg = tlv.validate (tli.getPrefixString(), tli.getURI(), page);
        }
        catch (Throwable t)
        {
            // validation exception
            addDiagnostic("jsp.validator.validator_exception", errToken, new Object[] { tli.getValidator(), t.toString() }, Diagnostic.Severity.ERROR);
            return;
        }
        finally
        {
            // release runs whether validate succeeds or throws, so the instance is released before
            // any messages are reported.
            tlv.release();
        }
                  
        if (validationMsg != null && validationMsg.length > 0)
        {
            for (int i = 0; i < validationMsg.length; i++)
            {
                // A message id that parses as a number is looked up among the jsp ids recorded for
                // the page view. For example, id "17" moves the error to the token stored under
                // 17.
                String id = validationMsg[i].getId();
                String message = validationMsg[i].getMessage();
                if (id != null)
                {
                    // A non-numeric id is not mapped either.
                    try
                    {
                        Integer jspId = new Integer(id);
                        if(jspidToToken.containsKey(jspId))
                        {
                            // errToken is reassigned, so later messages whose ids do not map reuse
                            // the last token that was mapped.
                            errToken = (IToken) jspidToToken.get(jspId);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                // Messages without text are skipped, even if their id mapped to a token.
                if (message != null)
                {
                    // validation error
                    addDiagnostic("jsp.validator.failed_validation", errToken, new Object[] { message }, Diagnostic.Severity.ERROR );
                }
            }
        }
    }

    /**
     * Standard-syntax pages are turned into their XML view, and jsp ids are recorded for error
     * mapping. For XML documents no stream is built, and the page data gets null.
     */
    private PageData getPageView(Page page, Map jspidToToken)
    {
        InputStream pageStream = null;
        if (!getDirectives().isXMLDocument())
        {
            pageStream = JspXmlViewTransform.makeXmlStream(page, getDirectives(), jspidToToken);
        }
        return new JspXmlViewTransform.JspPageData(pageStream);
    }
        
    /**
     * Gives the include its own diagnostic list, built with the include's absolute line info so
     * its offsets refer to the included file.
     */
    protected void pushStaticInclude(IncludedFile include) {
        if (_outermostInclude == null)
            _outermostInclude = include;
        _stackDiagnosticLists.add(new DiagnosticList(getLocator().getLanguage(), include.getIncludeTokenStream().getAbsoluteLineInfo()));
    }

    /**
     * Moves the include's check diagnostics and its parse diagnostics into the main list, and
     * records the included file as a dependency. Must be called in reverse order of
     * pushStaticInclude.
     */
    protected void popStaticInclude(IncludedFile include) {
        DiagnosticList listChecked = _stackDiagnosticLists.remove(_stackDiagnosticLists.size() - 1);
        mapDiagnostics(listChecked, getLocator().getDiagnosticList(false), include._includeInfo);
        mapDiagnostics(include.getIncludeTokenStream().getDiagnosticList(), getLocator().getDiagnosticList(false), include._includeInfo);
        // add dependency on include file
        IFile file = include._includeInfo.getFile();
        if (file != null)
            getLangEnv().addDependency(file, false);

        if (_outermostInclude == include)
            _outermostInclude = null;
    }

    /**
     * Each action gets a fresh list, built with the line info of the include it came from, or of
     * the page itself.
     */
    protected void pushAction(Action decl) {
        _stackDiagnosticLists.add(new DiagnosticList(getLocator().getLanguage(),
                decl.getIncludeInfo() == null ? 
                getLocator().getAst().getTokenStream().getAbsoluteLineInfo()
                : decl.getIncludeInfo().getTokenStream().getAbsoluteLineInfo()));
    }

    /**
     * The action's diagnostics go straight into the locator's main list, not into the list below
     * on the stack.
     */
    protected void popAction(Action decl) {
        DiagnosticList listChecked = _stackDiagnosticLists.remove(_stackDiagnosticLists.size() - 1);
        mapDiagnostics(listChecked, getLocator().getDiagnosticList(false), decl.getIncludeInfo());
    }

    /**
     * Marks the source list read-only, then copies its diagnostics and those of every nested list
     * into the target.
     */
    protected void mapDiagnostics(DiagnosticList listFrom, DiagnosticList listTo, IIncludeInfo currentInclude) {
        listFrom.setReadOnly();
        mapDiagnostics(listFrom.get(false, Diagnostic.Severity.INFO), listTo, currentInclude);
        for (DiagnosticList listNested : listFrom.getNestedDiagnosticLists()) {
            mapDiagnostics(listNested, listTo, currentInclude);
        }
    }

    /**
     * Outside an include, diagnostics are copied with their own offsets and messages. Inside one,
     * each becomes an include message placed on the outermost include directive of the page.
     */
    protected void mapDiagnostics(List listFrom, DiagnosticList listTo, IIncludeInfo currentInclude) {
        if (!listFrom.isEmpty()) {
            if (currentInclude != null) {
                IIncludeInfo includeInfo = currentInclude;
                int endOffset = includeInfo.getIncludeEndingOffset();
                int startOffset = includeInfo.getIncludeStartingOffset();
                IIncludeInfo parent = includeInfo.getParentInclude();
                // Climbs to the top-level include. For example, for page includes a.jsp, which
                // includes b.jsp, a diagnostic from b.jsp is placed on the directive in page that
                // includes a.jsp.
                while (parent != null) {
                    startOffset = parent.getIncludeStartingOffset();
                    endOffset = parent.getIncludeEndingOffset();
                    parent = parent.getParentInclude();
                }
                Iterator it = listFrom.iterator();
                while (it.hasNext()) {
                    Diagnostic diag = (Diagnostic)it.next();
                    // The message arguments are the included file's display path, the 1-based line
                    // of the original diagnostic within that file, and the original message.
                    listTo.add(startOffset, endOffset, includeInfo.getDiagnosticMsgID(),
                            new Object[] {includeInfo.getFile().getDisplayPath(),
                                          new Integer(includeInfo.getLineInfo().getLine(diag.getStartingOffset()) + 1),
                                          diag.getMessage()}, diag.getSeverity());
                }
            } else {
                Iterator it = listFrom.iterator();
                while (it.hasNext()) {
                    Diagnostic diag = (Diagnostic)it.next();
                    listTo.add(diag.getStartingOffset(), diag.getEndingOffset(), diag.getMessage(), diag.getSeverity());
                }
            }
        }
    }

    /**
     * Variable info is stored on the locator per tag, where both the tree walk and later stages
     * read it.
     */
    private void addVariableInfo(TagNode.Tag tag, VariableInfo[] info) {
        getLocator().putVariableInfo(tag, info);
    }

    private VariableInfo[] getVariableInfo(TagNode.Tag tag) {
        return getLocator().getVariableInfo(tag);
    }

    public IAnalyzer.ILanguageEnvironment getLangEnv() {
        return _checker._langEnv;
    }

    public JspLocator getLocator() {
        return _checker._locator;
    }

    public IFileReferences.IFileReferenceContext getFileReferenceContext() {
        return _checker._fileRefContext;
    }

    public Page getPage() {
        return getLocator().getPage();
    }

    public ICPL getCPL() {
        return _checker._locator.getCPL();
    }

    /**
     * Top of the diagnostic stack. There is none until check has pushed the base list.
     */
    public DiagnosticList getDiagnosticList() {
        return _stackDiagnosticLists.get(_stackDiagnosticLists.size() - 1);
    }
}
