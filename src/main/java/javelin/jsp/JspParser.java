/*
 * Parses a JSP page, JSP document or tag file into a Page tree. A loop in jspParse pulls tokens
 * from the current JspScanner and turns each one into a node: template text, action, directive,
 * scripting element, EL, comment or CDATA. Embedded script, EL, tag and template regions go to the
 * parse environment's setNestedRegion, and each result is wrapped in a JspLangNode. Two stacks
 * carry the state: frames holds the open tree nodes that receive children, and scannerframes holds
 * one scanner per file being read, with the main file at the bottom and each static or implicit
 * include pushed above it until its end of file. Directive values, tag library registrations,
 * tag-file attributes and variables, and encoding choices accumulate in a DirectiveSet that later
 * tokens consult and that _parse hands to the Page. Callers construct the parser and then call
 * parse().
 */
package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;
import com.bea.languages.Language;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.languages.jsp.IJspScriptLanguage;
import com.bea.languages.jsp.IStructureAstNode;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.jsp.transition.JspQualifiedName;
import com.bea.languages.jsptransition.ILangNode;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import javelin.CPL;
import javelin.jsp.ast.Action;
import javelin.jsp.ast.CDATA;
import javelin.jsp.ast.Comment;
import javelin.jsp.ast.Declaration;
import javelin.jsp.ast.Directive;
import javelin.jsp.ast.ELExpression;
import javelin.jsp.ast.Expression;
import javelin.jsp.ast.IncludedFile;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.JspParentNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.Scriptlet;
import javelin.jsp.ast.TagElement;
import javelin.jsp.ast.Template;
import javelin.jsp.el.FunctionELParseTreeVisitor;
import javelin.jsp.el21.ELFactory;
import javelin.jsp.el21.ELFunction;
import javelin.jsp.el21.ELNode;
import javelin.jsp.parserruntime.Symbol;
import javelin.jsp.script.BackCompatPageImportTransducer;
import javelin.jsp.script.PageImportTransducer;
import javelin.jsp.script.QuotingEscapeTransducer;
import javelin.jsp.script.ScriptletEscapeTransducer;
import javelin.jsp.script.XMLSimpleTransducer;
import javelin.jsp.tag.FunctionInfoEx;
import javelin.jsp.tag.TagAttrInfoEx;
import javelin.jsp.tag.TagExtraInfoEx;
import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagLanguageX;
import javelin.jsp.tag.TagNode;

import workshop.util.ArraySet;
import workshop.util.encoding.EncodingHelper;
import workshop.util.filesystem.FS;

/**
 * Implements IJspActionContext so the scanner, which receives this object through
 * setActionContext, can ask which prefixes name tag libraries and can record prefixes used before
 * any taglib directive declared them.
 */
public class JspParser implements IJspActionContext
{
    /**
     * The transducer arrays are static and shared by every parser instance. getAttributeTransducer
     * picks among the quoting ones for non-XML attribute values, and picks this one when EL is
     * ignored.
     */
    static final ITransducer[] s_quoteTransducerELIgnored = { new QuotingEscapeTransducer(true) };
    /**
     * Quoting transducer for non-XML attribute values when EL is evaluated and deferred syntax is
     * not taken literally.
     */
    static final ITransducer[] s_quoteTransducerEL = { new QuotingEscapeTransducer(false) };
    /**
     * Quoting transducer for non-XML attribute values when deferredSyntaxAllowedAsLiteral is on.
     */
    static final ITransducer[] s_quoteTransducerDeferredAsLiteral = { new QuotingEscapeTransducer(false, true) };
    /**
     * Applied to template text and to the bodies of scripting actions in XML documents, except to
     * text inside a CDATA section.
     */
    static final ITransducer[] s_xmlTransducer = { new XMLSimpleTransducer() };
    /**
     * Used for XML-document attribute values when EL is ignored or deferred syntax is literal; in
     * every other XML case s_xmlTransducerForAction is chosen.
     */
    static final ITransducer[] s_xmlTransducerDeferredAsLiteral = { new XMLSimpleTransducer(true, true) };
    static final ITransducer[] s_xmlTransducerForAction = { new XMLSimpleTransducer(true, false) };
    /**
     * parsePageImportDirective picks this or the back-compat variant below, depending on
     * JspLanguageX.isBackwardCompatible for the CPL.
     */
    static final ITransducer[] s_pageImportTransducer = { new PageImportTransducer() };
    static final ITransducer[] s_backCompatPageImportTransducer = { new BackCompatPageImportTransducer() };
    /**
     * Used for the bodies of declarations, expressions and scriptlets in standard syntax.
     */
    static final ITransducer[] s_scriptletTransducer = { new ScriptletEscapeTransducer() };

    /**
     * Sets up both stacks with their root entries. The root Frame uses the new Page as both its
     * tree node and its structure node. The root ScannerFrame scans the AST's own text buffer with
     * no include info, so getTokenStream falls back to the AST's token stream. No tokens are read
     * here, and dirset stays null until jspParse creates it, so any member that reads dirset needs
     * parse() to have begun.
     */
    public JspParser(JspAnalyzer analyzer, IAst ast, IAnalyzer.ILanguageParseEnvironment env)
    {
        _analyzer = analyzer;
        frames = new ArrayList<Frame>(4);
        scannerframes = new ArrayList<ScannerFrame> (4);
        Page page = new Page();

        // The builder is bound to the main token stream; each included file gets its own builder
        // in parseStaticInclude.
        IAnalyzer.ITokenStreamBuilder tsBuilder = env.getTokenStreamBuilder(ast.getTokenStream());
        Frame rootFrame = new Frame(page, page, null);
        ScannerFrame rootScannerFrame = new ScannerFrame(new JspScanner(new TextBufferReader(ast.getTokenStream().getTextBuffer()), tsBuilder), null, ast.getTokenStream());

        frames.add(rootFrame);
        scannerframes.add(rootScannerFrame);
         _ast = ast;

         _env = env;
    }

    /**
     * Runs the whole parse, then marks the current token stream read-only.
     */
    public void parse() throws IOException
    {
        _parse();
        getTokenStream().setReadOnly();
    }

    /**
     * Builds the tree, then fills in the Page fields that depend on directives found anywhere in
     * the file, which is why they are set only after jspParse finishes. If no language directive
     * created scriptLang, it is made here from dirset.language, which defaults to java.
     */
    private void _parse() throws IOException
    {
        // set the top node, parse state, and parse
        jspParse();
        Page page = getPage();

        // handle directives
        if (scriptLang == null)
            createScriptLanguage();
        page.scriptLang = scriptLang;
        page.directives = dirset;
        page.templateLang = templateLang;
        page.taglibs = dirset.getTagLibraries();

        // scriptLang can still be null when the language name has no registered script language;
        // the method then returns before the assertion.
        if (scriptLang == null)
        {
            return;
        }

        // Diagnostics are added up to this point, so the list must not be read-only yet.
        assert !getTokenStream().getDiagnosticList().isReadOnly();
    }

	/**
	 * Reads the flag from the scanner of the file being scanned now. Inside a static include it
	 * therefore reflects the include's own setting from checkConfigForFile, while
	 * dirset._isXMLDocument records the main file only.
	 */
	protected boolean isXMLDocument()
	{
		return getScanner().isXmlDoc();
	}

    /**
     * Tag files that have tag-file info use the tag variant of the script language. A null result
     * means the language name is unknown, and parsePageLanguageDirective relies on that to reject
     * the value.
     */
    protected void createScriptLanguage()
    {
        if (dirset.isTagFile() && dirset.getTagFileInfo() != null)
            scriptLang = getTagScriptLanguage(dirset.language);
        else
            scriptLang = getScriptLanguage(dirset.language);
    }


    /**
     * Derives the template language from the MIME part of contentType, defaulting to text/html.
     * For example, "Text/HTML; charset=UTF-8" is cut at the semicolon, trimmed and lowercased to
     * "text/html".
     */
    private void createTemplateLanguage()
    {
        String mime = dirset.getContentType();
        if (mime == null)
            mime = "text/html";
        int iSemi = mime.indexOf(";");
        if (iSemi >= 0)
            mime = mime.substring(0, iSemi);
        mime = mime.trim().toLowerCase();
        templateLang = getTemplateLanguage(mime);
    }

    //return true if prefix is reserved for action
    public boolean isActionPrefix(String prefix)
    {
        // The keys of _taglibs are "jsp" and the empty prefix, both registered at the start of
        // jspParse, plus every prefix a taglib directive registered. xmlns declarations in XML
        // documents are not in this map.
        return dirset._taglibs.keySet().contains(prefix);
    }

    /**
     * Resolves the prefix the way getTagLibraryFromPrefix does with no token, so the lookup
     * reports no diagnostics; in XML documents that means through xmlns attributes of enclosing
     * actions. Returns whether the prefix maps to the JSP standard-action namespace.
     */
    public boolean isWellKnownActionPrefix(String prefix)
    {
        ITagLibraryFeature.ITagLibInfoEx libInfo = getTagLibraryFromPrefix(prefix, null);
        return (libInfo == null) ? false : "http://java.sun.com/JSP/Page".equals(libInfo.getReliableURN());
    }

    /**
     * Covers prefixes the scanner saw in action tags before any taglib directive declared them;
     * parseTagLibDirective consults this map when such a prefix is finally declared.
     */
    public boolean isUndeclaredActionPrefix(String prefix)
    {
        return dirset._undeclaredActionPrefix.keySet().contains(prefix);
    }

    /**
     * Keeps the scanner's pending diagnostic for the prefix, and a later put for the same prefix
     * replaces it. parseTagLibDirective casts the stored object to
     * JspScanner.ActionPrefixDiagnostic and reports it at the offsets it holds.
     */
    public void saveUndeclaredActionPrefixDiagnostic(String prefix, Object diagnostic)
    {
        dirset._undeclaredActionPrefix.put(prefix, diagnostic);
    }

    /**
     * Runs setup in a fixed order, then the token loop. Settings that change how the scanner
     * tokenizes (EL ignored, deferred syntax as literal, JSP 2.1, XML mode, tag file) must be in
     * place before the first next_token call. Preludes are pushed before that call so their
     * content is scanned first. The loop returns only at an end of file once _endOfWholeJsp is set
     * and the codas have been handled.
     */
    private Page jspParse() throws IOException
    {
        Page page = getPage();
        // The scanner calls back into this parser to classify action prefixes while it tokenizes.
        getScanner().setActionContext(this);

        dirset = new DirectiveSet();
        // The standard action library under "jsp" lets getTagInfo resolve jsp:* actions in non-XML
        // pages.
        dirset.addTagLibrary(
            getTagLibInfo("http://java.sun.com/JSP/Page", "jsp", 0, null, null));
        // The directive library under the empty prefix is the one parseDirective looks up to
        // attach tag info to each directive.
        dirset.addTagLibrary(
            getTagLibInfo("http://www.bea.com/workshop/jsp-directives-1.0", "", 0, null, null));

        // The starting JSP version comes from the web application version. A tag file's own info,
        // or a jsp:root version attribute, can change it later.
        dirset._isJsp2Dot1 = JspLanguageX.isWebappVersion2Dot5(getCPL());

        IJspConfigFeature config = getConfigFeature();
        IJspConfigFeature.IJspConfigPropertySet configSet = null;
        if (config != null)
        {
            // jsp-config property groups are matched by the file's path relative to the web
            // application. Their values seed dirset before any page directive can restate them.
            configSet = config.findPropertySet(getRelativePath());
            if (configSet != null)
            {
                dirset._isELIgnored = configSet.getIgnoreEL();
                dirset._isScriptingInvalid = configSet.getScriptingInvalid();
                dirset._isDeferredSyntaxAllowedAsLiteral = configSet.getDeferredSyntaxAllowedAsLiteral();
                dirset._isTrimDirectiveWhitespaces = configSet.getTrimDirectiveWhitespaces();
                if (configSet.getPageEncoding()!=null)
                {
                    dirset.pageEncoding = configSet.getPageEncoding() ;
                    // The configured encoding is remembered apart from dirset.pageEncoding. This
                    // lets parsePageEncodingDirective and the end-of-parse BOM check compare
                    // against it even after pageEncoding has been overwritten.
                    _configSetPageEncoding = dirset.pageEncoding;
                }
            }
        }
        
        IFile file = getFile();
        // The detected charset is used later by readStaticInclude as the fallback reader encoding
        // for included files.
        _detectedEncoding = determineEncoding(file);

        _bomEncoding = determineEncodingFromBOM(file);
        // A byte order mark overrides the configured page encoding. A disagreement between the two
        // is reported once the whole file has been parsed.
        if (_bomEncoding != null)
        {
            dirset.pageEncoding = _bomEncoding;
        }

        // contentType is still unset at this point, so this picks the text/html template language.
        // parseTemplate recreates it on the first template text, after any contentType directive
        // that came before that text.
        if (templateLang == null)
            createTemplateLanguage();
        getScanner().setIsDeferredSyntaxAllowedAsLiteral(dirset._isDeferredSyntaxAllowedAsLiteral);
        getScanner().setELIgnored(dirset._isELIgnored);
        getScanner().setIsJspVersion2Dot1(dirset._isJsp2Dot1);

        page._taglibFeature = getTagLibraryFeature();
        // decide from the configuration or the file extension whether this is an XML document
        checkConfigForFile();


        String path = getPath().toString();
        ITagLibraryFeature.ITagFileInfoEx tfi = null;
        ITagLibraryFeature tlf;


        // Tag files are recognised by their extension. When tag-file info is found, the JSP
        // version comes from it rather than from the web application, and the scanner is told it
        // is reading a tag file. Without info, the file is still flagged as a tag file and a
        // warning is issued at end of file.
        if (path.endsWith(".tag") || path.endsWith(".tagx"))
        {
            if (tagLibFeature == null)
                tagLibFeature = getTagLibraryFeature();
            tlf = tagLibFeature;
            if (tlf != null)
            {
                if (path.charAt(0) != '/')
                    path = '/' + path;
                // Looks up the tag-file info by the file URI; reset is called on it before this
                // parse's tag, attribute and variable directives update it.
                tfi = tlf.getTagFileInfo(getFile().getURI(), true);
                if (tfi!=null)
                {
                    if (tfi.getTagInfoEx() instanceof TagFileTagInfo)
                        ((TagFileTagInfo)tfi.getTagInfoEx()).reset();
                    dirset._tagFileInfo = tfi;
                    // These lists exist only when tag-file info was found. The attribute and
                    // variable directive handlers return early when getTagFileInfo is null, so
                    // they do not reach these lists otherwise.
                    dirset._tagVariables = new ArrayList();
                    dirset._tagAttributes = new ArrayList();
                    dirset._isJsp2Dot1 = tfi.isJsp2Dot1();
                    getScanner().setIsJspVersion2Dot1(dirset._isJsp2Dot1);
                    getScanner().setIsTagFile(true);
                }
            }
            // Set even when no tag-file info was found, so the end-of-file branch can warn about
            // the tag file's location.
            dirset._isTagFile = true;
        }


        // Preludes are included before the first token, and any include errors are reported
        // against the first line of the main file.
        if (configSet != null)
        {
            ILineInfo li = getTokenStream().getAbsoluteLineInfo();
            processImplicitIncludes(
                page, li.getStartingOffset(0), li.getEndingOffset(0), configSet.getPreludes());
        }
        Symbol sym;

        // Each iteration reads one token from whichever scanner is on top of scannerframes. Tokens
        // from an included file therefore flow through the same switch and attach under the
        // IncludedFile frame.
        while (true)
        {
            sym = getScanner().next_token();
            IToken token = (IToken) sym.value;
            switch (sym.sym)
            {
            // parseEof returns true when an included file ended and its frame was popped; scanning
            // then resumes in the including file.
            case JspSymbol.EOF:
                if (parseEof()) break;
                // Codas are handled at the first end of file that reaches this branch. configSet
                // is then cleared, so a later end of file, after the codas have been scanned, goes
                // on to finish the page. Coda errors are reported against the last line.
                if (configSet != null)
                {
                    ILineInfo li = getTokenStream().getAbsoluteLineInfo();
                    int iLine = Math.max(0, li.getNumLines() - 1);
                    processImplicitIncludes(
                        page, li.getStartingOffset(iLine), li.getEndingOffset(iLine), configSet.getCodas());
                    configSet = null;
                    break;
                }
                // False when an include ended while one of its actions was still open. Scanning
                // then continues in the including file, which may close that action.
                if (!_endOfWholeJsp) break;
                // set the page offsets
                if ( page.getFirstChild() != null)
                {
                    // The page spans from its first child's first token to its last child's last
                    // token; an empty page keeps its defaults.
                    page.setFirstToken(page.getFirstChild().getFirstToken());
                    page.setLastToken(page.getLastChild().getLastToken());
                }
                // An XML document must have exactly one element at top level. Top-level template
                // text is marked ignored, a second Action is an error, and any node type other
                // than 2, 7 or 8 is rejected.
                if (isXMLDocument())
                {
                	// Verify that there is only one root action
                    JspNode nodeRoot = null;
                    int rootType = 0;

                    for (Iterator it = page.getChildren().iterator(); it.hasNext(); )
                    {
                        JspNode node = (JspNode) it.next();
                        if (node.getNodeType() == 7)
                            ((Template) node).ignored = true;
                        else if (node.getNodeType() == 2)
                        {
                            if (nodeRoot != null)
                                addDiagnostic("jsp.document.toomanyroots", node.getFirstToken(), null, Diagnostic.Severity.ERROR);
                            else
                            {
                                nodeRoot = node;
                                // Action type 7 is jsp:root, as set in parseActionStart.
                                rootType = ((Action) node).getActionType();
                            }
                        }
                        else if (node.getNodeType() != 8)
                            addDiagnostic("jsp.document.elementnotallowed", node.getFirstToken(), null, Diagnostic.Severity.ERROR);
                    }
                    if (nodeRoot == null)
                        addDiagnostic("jsp.document.noroot", page.getLastToken(), null, Diagnostic.Severity.ERROR);
					// In a page whose root element is not jsp:root, the XML declaration is not
					// omitted. The field is written directly, so a later setOmitXmlDeclaration
					// call can still change it.
					if (!dirset.isTagFile() && rootType != 7)
					{
						// No jsp:root
						dirset._omitXmlDeclaration = false;
					}
                }

                // Without tag-file info, a warning is placed on the tag file's first line. With
                // it, the variables collected from variable directives become the tag's extra
                // info, and the info is merged under the file URI.
                if (dirset.isTagFile())
                {
                    if (dirset.getTagFileInfo() == null)
                    {
                        ITokenStream ts = getTokenStream();
                        if (ts.getAbsoluteLineInfo().getNumLines() > 0)
                        ts.getDiagnosticList().add(0, ts.getAbsoluteLineInfo().getEndingOffset(0),
                            "jsp.tag-file.illegal-location", null,
                            Diagnostic.Severity.WARNING);
                    }
                    else
                    {
                        ITagLibraryFeature.ITagInfoEx info = getTagFileTagInfo();
                        if (info instanceof TagFileTagInfo)
                        {
                            info.setTagExtraInfo(new TagExtraInfoEx(info.getTagVariableInfos()));
                            TagFileTagInfo.mergeTagInfo(getFile().getURI(), (TagFileTagInfo)info);
                        }
                    }
                }
                // encoding specified by the configuration and a BOM present
                if (_configSetPageEncoding != null && _bomEncoding != null && (! dirset.isXMLDocument()))
                {
                    // Both a configured encoding and a BOM were found in a non-XML file; a
                    // mismatch is reported with no source range.
                    if (!EncodingHelper.isEncodingMatches(_bomEncoding, _configSetPageEncoding))
                    {
                        getTokenStream().getDiagnosticList().add( -1 , -1, "jsp.config.encoding.unmatch_with_BOM", null,
                                                                  Diagnostic.Severity.ERROR);
                    }
                }
                return page;
            case JspSymbol.ERROR:
            case JspSymbol.TEMPLATE:
                {
                    // A scanner error token is still kept as template text so the tree covers
                    // the whole buffer, but it is flagged as a bad token.
                    if (token.getType() == JspSymbol.ERROR)
                        getTokenStream().getDiagnosticList().add(token.getStartingOffset(), token.getEndingOffset(),
                            "jsp.tag.bad-token", null, Diagnostic.Severity.ERROR);
                    // Template text joins the innermost open node. When that node is a CDATA
                    // section, the section's parent decides how the text is parsed, and fCDATA
                    // marks the text as literal.
                    JspNode parent = getTopJspNode();
                    Template template = new Template(getIncludeInfo());
                    template.setToken(token);
                    boolean fCDATA = false;
                    boolean fAddStructureChild = true;
                    // With JSP 2.1 and trimDirectiveWhitespaces in a non-XML page, whitespace-only
                    // template text is ignored.
                    if (dirset._isJsp2Dot1 &&
                        dirset._isTrimDirectiveWhitespaces &&
                        !isXMLDocument())
                    {
                        template.ignored = isWhitespace(template);
                    }
                    // The action type stays 0 for text directly under the page, under an include,
                    // or under any other node that is not an Action.
                    int actionType = 0;
                    if (parent.getNodeType() == 9)
                    {
                        parent = (JspNode) parent.getParent();
                        fCDATA = true;
                    }
                    if (parent instanceof Action)
                        actionType = ((Action) parent).getActionType();
                    switch (actionType)
                    {
                    // template text in ordinary content and in non-scripting actions
                    case 0:
                    case 1:
                    case 2:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                        // No template language is applied inside CDATA.
                        if (fCDATA)
                            break;
                        parseTemplate(token, template);
                        // In XML documents, whitespace-only text is dropped, and the first
                        // non-ignored text that looks like a DOCTYPE is recorded. In non-XML
                        // pages, parseTemplate has already decided on the structure child, so
                        // addChild must not add it a second time.
                        if (isXMLDocument())
                        {
                            template.ignored = isWhitespace(template);
                            if (!template.ignored &&
                            	!dirset._containsDoctypeDecl)
                                dirset._containsDoctypeDecl = isDoctypeDecl(template);
                        }
                        else
                            fAddStructureChild = false;
                        break;
                    
                    // Text inside directive actions gets no nested parse.
                    case 6:
                        break;

                    // body of scripting actions
                    case 3:
                    case 4:
                    case 5:
                        // The bodies of jsp:declaration, jsp:scriptlet and jsp:expression are
                        // parsed as script. The XML transducer is skipped for CDATA content, which
                        // is already literal.
                        template.node = parseNestedScript(
                            getTokenStream(), token, 0, 0, isXMLDocument() && !fCDATA ? s_xmlTransducer : null, true);
                        break;
                    // jsp:invoke bodies get no nested parse. Action types not listed in this
                    // switch, such as 10 for jsp:output, also leave the template without a node.
                    case 12:
                    	break;
                    }
                    addChild(template, fAddStructureChild);
                }
                break;

            // The XML prolog is kept as ignored template text, and parseXMLProlog records its
            // encoding.
            case JspSymbol.XML_PROLOG:
                {
                    assert isXMLDocument();
                    Template prolog = new Template(getIncludeInfo());
                    prolog.ignored = true;
                    prolog.setToken(token);
                    parseXMLProlog(token);
                    addChild(prolog, true);
                }
                break;

            // A #{...} in template text is an error under JSP 2.1 unless deferred syntax is
            // allowed as a literal. The token itself is not added to the tree.
            case JspSymbol.DEFERREDEL:
                if (dirset._isJsp2Dot1 && !dirset.isDeferredSyntaxAllowedAsLiteral())
                    addDiagnostic("jsp.document.unexpected-deferred-el", token, null, Diagnostic.Severity.ERROR);
                break;
            // The action is appended and marked unterminated before parseActionStart pushes it. It
            // then parents the tokens that follow until its end tag, or the end of the main file,
            // closes it.
            case JspSymbol.ACTION_START:
                {
                    Action action = new Action(getTokenStream(), getIncludeInfo(), null);
                    action.setFirstToken(token);
                    action.setUnterminated(true);
                    addChild(action, true);
                    parseActionStart(token, action);
                }
                break;
            case JspSymbol.ACTION_END:
                // Matches the end tag against the open actions; an end tag with no match becomes
                // template text.
                parseActionEnd(token);
                break;
            case JspSymbol.ACTION_EMPTY:
                {
                    // A self-closing action starts and ends in the same file, so both include
                    // infos are the current one. It is pushed and then popped using the same
                    // token.
                    Action action = new Action(getTokenStream(), getIncludeInfo(), getIncludeInfo());
                    action.setToken(token);
                    action.empty = true;
                    addChild(action, true);
                    parseActionStart(token, action);
                    parseActionEnd(token, action);
                }
                break;

            case JspSymbol.COMMENT:
                {
                    Comment comment = new Comment(getIncludeInfo());
                    comment.setToken(token);
                    addChild(comment, true);
                }
                break;

            case JspSymbol.DIRECTIVE:
                {
                    // The directive is appended before it is parsed, so a static include it starts
                    // is appended beneath it and scanned next.
                    Directive dir = new Directive(getTokenStream());
                    dir.setToken(token);
                    addChild(dir, true);
                    parseDirective(token, dir);
                }
                break;

            case JspSymbol.DECLARATION:
                {
                    // Scripting elements are parsed before they are appended; each parse method
                    // checks dirset.isScriptingInvalid.
                    Declaration decl = new Declaration(getIncludeInfo());
                    decl.setToken(token);
                    parseDeclaration(token, decl);
                    addChild(decl, true);
                }
                break;

            case JspSymbol.EXPRESSION:
                {
                    Expression expr = new Expression(getIncludeInfo());
                    expr.setToken(token);
                    parseExpression(token, expr);
                    addChild(expr, true);
                }
                break;

            case JspSymbol.SCRIPTLET:
                {
                    Scriptlet scriptlet = new Scriptlet(getIncludeInfo());
                    scriptlet.setToken(token);
                    parseScriptlet(token, scriptlet);
                    addChild(scriptlet, true);
                }
                break;

            case JspSymbol.CDATAStart:
                {
                    // The CDATA section is pushed like an action, so text inside it is handled as
                    // literal and an unmatched start can be closed at end of file.
                    CDATA cdata = new CDATA();
                    cdata.setFirstToken(token);
                    cdata.setUnterminated(true);
                    addChild(cdata, true);
                    pushNode(cdata);
                }
                break;

            case JspSymbol.CDATAEnd:
                // Expects the innermost open node to be the CDATA pushed at CDATAStart.
                parseCDataEnd((CDATA)getTopJspNode(), token);
                break;

            case JspSymbol.EL:
                {
                    // Template EL gets its own node, and parseTemplateEL also checks the functions
                    // it calls.
                    ELExpression el = new ELExpression(getIncludeInfo());
                    el.setToken(token);
                    addChild(el, true);
                    parseTemplateEL(token, el);
                }
                break;
            }
        }
    }

    /**
     * Every node joins the tree under the innermost open node. The flag controls whether it also
     * joins the structure tree, which parseTemplate may already have done.
     */
    private void addChild(JspNode child, boolean structureToo)
    {
       getTopJspNode().appendChild(child);
        if (structureToo)
        {
            addStructureChild(child);
        }
    }

    /**
     * Frames pushed for static includes start with no structure node, so nodes read directly under
     * such a frame are left out of the structure tree.
     */
    private void addStructureChild(JspNode child)
    {
        IStructureAstNode top = getTopStructureNode();
        if (top != null)
        {
            top.addStructureChild(child);
            child.setStructureParent(top);
        }
    }
    

    /**
     * Node type 11 is the IncludedFile node, as the assertion in popStaticInclude expects.
     */
    private boolean isInclude(JspNode node)
    {
    	return (node.getNodeType()==11);
    }
    
    /**
     * Pops only the tree frame; parseEof pops the matching scanner frame in its finally block.
     */
    protected void popStaticInclude() throws IOException
    {
    	assert getTopJspNode() instanceof IncludedFile;
    	popFrame();
    }

    /**
     * Handles the end of whichever file is being scanned. If an include's frame is on top, it is
     * popped and true is returned. If an action or CDATA is still open, open structure nodes are
     * closed at the end of the buffer that just ended. In the main file, every open node is then
     * closed. Whenever a static include ended, its scanner frame is popped before returning.
     */
    private boolean parseEof() throws IOException
    {
        try
        {
            // This loop inspects only the top frame: it returns or breaks on the first pass, and
            // any other node type is asserted as unexpected.
            while (frames.size() > 1)
            {
                JspNode top = getTopJspNode();
                if (isInclude(top))
                {
                	// static include check
                	popStaticInclude();
                    return true;    
                }
                   
                if (top.getNodeType() == 2 || top.getNodeType() == 9)
                {
                    break;
                }
                assert false : "unexpected node type: " + top.getNodeType();
            }

            // pop off any structure children
            popStructureChildren(getTextBuffer().getSize());

            // if this is the main jsp (not a static include), close the unterminated nodes
            if (scannerframes.size() == 1)
            {
                // Open actions and CDATA sections each get an unmatched-start diagnostic and end
                // at the buffer size; other open nodes are simply popped.
                _endOfWholeJsp = true;

                while (frames.size() > 1)
                {
                    JspNode top = getTopJspNode();
                    if (top.getNodeType() == 2)
                        unmatchedActionStart((Action) top, getTextBuffer().getSize());
                    else if (top.getNodeType()==9)
                    {
                    	unmatchedCDataStart((CDATA)top, getTextBuffer().getSize());
                    }
                    else
                        popFrame();
                }
            }
        }
        finally
        {
            // An ended include's scanner is removed here on both paths, so the next token comes
            // from the including file; the main file's scanner frame stays.
            if (scannerframes.size() > 1)
                popScannerFrame();
        }

        return false;
    }

    /**
     * Parses the start tag as a tag-language region, classifies the action from its tag info into
     * an actionType, records dependencies and version checks, and pushes it as the new parent. For
     * example, for "<c:out/>" of size 8 the region starts at offset 1 with length 8-1-2 = 5, which
     * covers "c:out".
     */
    private void parseActionStart(IToken token, Action action)
    {
        switch (token.getType())
        {
        case JspSymbol.ACTION_START:
            parseNestedTag(action, 1, 1);
            break;
        case JspSymbol.ACTION_EMPTY:
            parseNestedTag(action, 1, 2);    // +1 at start due to "<"
            break;
        default:
            assert false : "bad action first token";
        }

        TagNode.Tag tagCurrent = action.getTag();
        // No tag could be parsed from the region, so the action stays appended but is not pushed.
        if (tagCurrent == null)
        {
            return;
        }

        // In a non-XML page, jsp:root switches the file to XML mode only when it is at top level
        // and jsp-config does not declare the file as non-XML.
        if ("jsp:root".equals(tagCurrent.nameString))
        {
            if (!isXMLDocument())
            {
                if (!checkRootTag(action))
                    addDiagnostic("jsp.action.root.invalidlocation", action.getFirstToken(), null,
                        Diagnostic.Severity.ERROR);
				else if (_configIsNotXML)
					addDiagnostic("jsp.action.output.not-xml-file", action.getFirstToken(), null,
						Diagnostic.Severity.ERROR);
				else
	                setXMLDoc();
            }

            // Only a jsp:root in the main file can change the JSP version; one inside an include
            // cannot.
            if (scannerframes.size() == 1)
            {
	            for (TagNode.Attribute attr = tagCurrent.attrs; attr != null; attr = attr.next)
	            {
	                if (attr.name != null)
	                {
	                    String attrName = attr.getName();
	                    String attrValue = attr.getValue();
	                    if (attrName.equals("version"))
	                    {
	                        boolean isJsp2Dot1 = false;
	                        try
	                        {
	                            // The version is compared numerically: "2.0" gives false, "2.1"
	                            // gives true, and a value that does not parse gives false.
	                            isJsp2Dot1 = Double.parseDouble(attrValue) >= 2.1;
	                        }
	                        catch (Exception e)
	                        { /* set isJsp2Dot1 to false */
	                        }
	    
	                        // A tag file's version comes from its tag-file info and must agree
	                        // with this value. A page may declare 2.1 only if the application
	                        // already is 2.1, but it may lower the version to 2.0, which the
	                        // scanner learns at once.
	                        if (dirset._isTagFile)
	                        {
	                            if (dirset._isJsp2Dot1 != isJsp2Dot1)
	                                addDiagnostic("jsp.action.tag.tagfile-root-jspversion-conflict", attr.value,
	                                    null, Diagnostic.Severity.ERROR);
	                        }
	                        else if (!dirset._isJsp2Dot1 && isJsp2Dot1)
	                            addDiagnostic("jsp.action.tag.jspfile-root-jspversion-conflict", attr.value, null,
	                                Diagnostic.Severity.ERROR);
	                        else
	                        {
	                            dirset._isJsp2Dot1 = isJsp2Dot1;
	                            getScanner().setIsJspVersion2Dot1(dirset._isJsp2Dot1);
	                        }
	                    }
	                }
	            }
        	}
        }

        // The action is pushed before the tag info lookup. In XML documents,
        // getTagLibraryFromPrefix searches xmlns attributes starting from the top node, so pushing
        // first lets the action's own xmlns declarations resolve its own prefix.
        pushNode(action);


        // get tag info from taglibs

        ITagLibraryFeature.ITagInfoEx tagInfo =
            getTagInfo(getQualifiedName(tagCurrent.nameString), tagCurrent.name);

        // The tag info is stored on the tag even when it is null; parseActionEnd checks it before
        // validating the body content.
        tagCurrent.info = tagInfo;
        if (tagInfo == null)
        {
            // Unknown elements in an XML document are treated as generic elements (type 2), and
            // any attribute holding a dynamic EL expression is kept as EL.
            if (isXMLDocument())
            {
                // no tag info: a generic XML element, whose attributes may still hold EL
                action.actionType = 2;
                for (TagNode.Attribute attr = tagCurrent.attrs; attr != null; attr = attr.next)
                {
                    if (attr.name != null && attr.value != null && !dirset.isELIgnored())
                    {
                        ILangNode node = parseELAttribute(action, attr.valueString, attr.value, 1, 1);
                        if (node != null)
                        {
                            ELNode elNode = (ELNode)node.getAst().getRoot();
                            if (elNode.isDynamicExpression())
                            {
                                attr.node = node;
                                attr.isELExpr = true;
                            }
                        }
                    }
                }
            }
        }
        else if ("http://java.sun.com/JSP/Page".equals(tagInfo.getTagLibraryEx().getReliableURN()))
        {
            // Standard actions map to action types by local name: text 1, declaration 3, scriptlet
            // 4, expression 5, directive.* 6, root 7, attribute 8, body 9, output 10, element 11,
            // invoke 12. The template-text switch in jspParse and the body checks below rely on
            // these numbers.
            String strTagName = tagInfo.getTagName();
            if (strTagName.equals("scriptlet"))
            {
                // Scripting actions are still parsed when scripting is invalid, but each use is
                // reported.
                if (dirset.isScriptingInvalid())
                    addDiagnostic("jsp.config.scripting-invalid", token, null,
                        Diagnostic.Severity.ERROR);
                action.actionType = 4;
            }
            else if (strTagName.equals("expression"))
            {
                if (dirset.isScriptingInvalid())
                    addDiagnostic("jsp.config.scripting-invalid", token, null,
                        Diagnostic.Severity.ERROR);
                action.actionType = 5;
            }
            else if (strTagName.equals("declaration"))
            {
                if (dirset.isScriptingInvalid())
                    addDiagnostic("jsp.config.scripting-invalid", token, null,
                        Diagnostic.Severity.ERROR);
                action.actionType = 3;
            }
            else if (strTagName.equals("text"))
            {
                action.actionType = 1;
            }
            else if (strTagName.equals("root"))
                action.actionType = 7;
            else if (strTagName.startsWith("directive."))
                action.actionType = 6;
            else if (strTagName.equals("attribute"))
                action.actionType = 8;
            else if (strTagName.equals("body"))
                action.actionType = 9;
            else if (strTagName.equals("invoke"))
                action.actionType = 12;
            else if (strTagName.equals("output"))
            {
            	// Doctype attributes are tracked across every jsp:output in the document. A later
            	// value that differs from an earlier one is an error, and the latest value is
            	// kept.
            	for (TagNode.Attribute attr = tagCurrent.attrs; attr != null; attr = attr.next)
                {
                    if (attr.name != null)
                    {
                        String attrName = attr.getName();
                        String attrValue = attr.getValue();
                        if ("doctype-root-element".equals(attrName))
	                    {
	                    	if (_doctypeRootElement != null && !_doctypeRootElement.equals(attrValue))
	                    		addDiagnostic("jsp.action.output.doctype-root-element-duplicated",
	                    		              attr.getFirstToken(), null, Diagnostic.Severity.ERROR);
		                    _doctypeRootElement = attrValue;
	                    }
	                    else if ("doctype-system".equals(attrName))
	                    {
		                    if (_doctypeSystem != null && !_doctypeSystem.equals(attrValue))
		                    	addDiagnostic("jsp.action.output.doctype-system-duplicated",
		                        			  attr.getFirstToken(), null, Diagnostic.Severity.ERROR);
		                    _doctypeSystem = attrValue;
		                }
		                else if ("doctype-public".equals(attrName))
		                {
		                    if (_doctypePublic != null && !_doctypePublic.equals(attrValue))
		                    	addDiagnostic("jsp.action.output.doctype-public-duplicated",
		                    				  attr.getFirstToken(), null, Diagnostic.Severity.ERROR);
		                    _doctypePublic = attrValue;
		                }
                    }
                }

				// jsp:output
            	action.actionType = 10;
				if (!isXMLDocument())
					addDiagnostic("jsp.action.output.not-xml-file", action.getFirstToken(), null,
						Diagnostic.Severity.ERROR);
				else
				{
	            	// In XML documents, each jsp:output is collected for later use through
	            	// getOutputActions.
	            	if (dirset.outputActions==null)
	            		dirset.outputActions = new ArrayList();
	            	dirset.outputActions.add(action);
	            }
            }
            else if (strTagName.equals("element"))
            {
                action.actionType = 11;
		    }
        }
        else if (tagInfo instanceof TagFileTagInfo)
        {
            // A 2.1 tag file cannot be used from a pre-2.1 page.
            if (!dirset._isJsp2Dot1 && tagInfo.isJsp2Dot1())
                addDiagnostic("jsp.action.tag.jspversion-conflict", tagCurrent.name,
                    new String[]
                    { tagCurrent.nameString }, Diagnostic.Severity.ERROR);

            String tagFilePath = ((TagFileTagInfo)tagInfo).getPath();
			// The tag file becomes a source dependency, with its path resolved relative to the
			// file being scanned.
			dirset.addSourceDependency(resolvePath(tagFilePath));
			
			if (tagInfo.getTagLibraryEx().getIsImplicit() && !(tagInfo.getTagLibraryEx().getIsValidImplicit()))
			    addDiagnostic("jsp.action.tag.invalid-implicit-tld", tagCurrent.name,
				    new String[]
				    { tagCurrent.nameString }, Diagnostic.Severity.ERROR);
				
			// Adds the library's tag files as dependencies, stopping at the first one that is not
			// declared in the TLD.
			ITagLibraryFeature.ITagFileInfoEx []tagFiles = tagInfo.getTagLibraryEx().getTagFilesEx();
			if (tagFiles != null)
			{
				for (int i = 0; (i < tagFiles.length) && tagFiles[i].getIsTagFileInTLD(); i++)
					dirset.addSourceDependency(tagFiles[i].getPath());
			}
        }

        // jsp:root is allowed only directly under the page or under an included file's node.
        if (action.actionType == 7
            && action.getParentNode().getNodeType() != 11
            && action.getParentNode().getParent() != null)
        {
            addDiagnostic("jsp.action.root.invalidlocation", action.getFirstToken(), null,
                Diagnostic.Severity.ERROR);
        }

        // A tagdependent body makes the scanner treat its content as raw text until the end tag
        // with this qualified name; parseActionEnd turns the mode off.
        if (tagCurrent.info != null)
            if (tagCurrent.info.getBodyContent().equalsIgnoreCase("tagdependent"))
                getScanner().setTagDependent(true, tagCurrent.getQualifiedName());
    }

    /**
     * Runs before the action is pushed, so the top node is the action's parent. Returns true when
     * that parent has no parent itself, that is, when it sits at the root of the tree.
     */
    private boolean checkRootTag(JspNode action)
    {
        if (getTopJspNode().getParent() != null)
            return false;
        return true;
    }

    /**
     * Decides whether a body declared empty really is empty. Children may only be whitespace-only
     * template text and jsp:attribute actions, and whitespace is allowed only if at least one
     * jsp:attribute is present. Examples: no children gives true, [jsp:attribute, whitespace]
     * gives true, [whitespace] alone gives false, and any other node gives false.
     */
    private boolean isBodyEmpty(Action action)
    {
        // Things that keep body empty: whitespace, attribute actions
    	boolean hasWhitespace = false;
    	boolean hasActionAttribute = false;

        JspNode child;
        for (Iterator it = action.getChildren().iterator(); it.hasNext(); )
        {
        	child = (JspNode)it.next();
        	switch(child.getNodeType())
        	{
        	case 7 :
	        	if (isWhitespace((Template) child))
	        		hasWhitespace = true;
	        	else
	        		return false;
	        	break;
        	case 2:
        		if (((Action)child).getActionType() == 8)	
        			hasActionAttribute = true;
        		else
        			return false;
        		break;
        	default:
        		return false; 
        	}
        }
        if (hasWhitespace)
        {
        	if (hasActionAttribute)
        		return true;
        	else
        		return false;
        }
        else
        	return true;
    }

    /**
     * Only direct children are inspected. A scripting action (type 3, 4 or 5), or a node of type
     * 4, 5 or 6, which containsScriptingBody also treats as scripting, makes the body not
     * scriptless.
     */
    private boolean isBodyScriptless(Action action)
    {
        // scripting elements and scripting actions make a body not scriptless
    	JspNode child;
    	 for (Iterator it = action.getChildren().iterator(); it.hasNext(); )
         {
            child = (JspNode)it.next();
        	switch(child.getNodeType())
        	{
        	case 2:
        		int type=((Action)child).getActionType();
        		if (type==3 || type==4 || type==5)
        			return false;
        		break;
        	case 4:
        	case 5:
        	case 6:	
        		return false; 
        	}
         }

        return true;
    }

    /**
     * Closes the action and every frame above it at the given offset. The loop then pops
     * IncludedFile frames that belong to a file other than the one being scanned. Such frames
     * remain when an include ended with an action still open that has now been closed from the
     * including file.
     */
    private void parseActionEnd(Action action, int offset)
    {
        popNode(action, offset);
        // also close static includes left open inside the action
        while (isInclude(getTopJspNode()) && ((IncludedFile) getTopJspNode())._includeInfo != getIncludeInfo())
        	popFrame();
    }
    
    /**
     * A null token means the section was never closed; it then ends at the buffer size and stays
     * unterminated.
     */
    private void parseCDataEnd(CDATA cdata, IToken token)
    {
        popNode(cdata, token != null ? token.getStartingOffset() : getTextBuffer().getSize());
        if (token!=null)
        {
        	cdata.setLastToken(token);
        	cdata.setUnterminated(false);
        }
     }

    /**
     * Finishes an action in a fixed order: body-content checks on the collected children,
     * directive actions dispatched now that all attributes are known, jsp:attribute turned into an
     * attribute of its parent, nested attribute languages parsed, and finally the frames popped.
     * Include directives run after the pop, so the include's frame sits above the enclosing node's
     * frame rather than above the directive's.
     */
    private void parseActionEnd(IToken token, Action action) throws IOException
    {
        TagNode.Tag tag = action.getTag();
        if (tag != null && tag.info != null)
        {
            // The end of a tagdependent body switches the scanner back before the other
            // body-content checks.
            String bodyContent = tag.info.getBodyContent();
            if (bodyContent != null)
                if (bodyContent.equalsIgnoreCase("tagdependent"))
                    getScanner().setTagDependent(false, null);
                else if (bodyContent.equalsIgnoreCase("empty"))
                {
                    if (!isBodyEmpty(action))
                        addDiagnostic("jsp.action.body-not-empty", tag.name, null, Diagnostic.Severity.ERROR);
                }
                else if (bodyContent.equalsIgnoreCase("scriptless"))
                {
                    if (!isBodyScriptless(action))
                        addDiagnostic("jsp.action.body-not-scriptless", tag.name, null, Diagnostic.Severity.ERROR);
                }

            // XML-syntax directives are handled from their attributes once the element is
            // complete.
            if (action.actionType == 6)
            {
                if ("directive.page".equals(tag.info.getTagName()))
                    parsePageDirective(action);
                else if ("directive.tag".equals(tag.info.getTagName()))
                    parseTagDirective(action);
                else if ("directive.attribute".equals(tag.info.getTagName()))
                    parseAttributeDirective(action);
                else if ("directive.variable".equals(tag.info.getTagName()))
                    parseVariableDirective(action);
            }
            // jsp:attribute is processed while it is still the top node, so findCurrentParent
            // returns the action it belongs to.
            if (action.getActionType() == 8)
                createElementAttribute(action);
            parseAttributeLanguages(action);
        }

        action.setUnterminated(false);
        action.setLastToken(token);
        parseActionEnd(action, token.getStartingOffset());

        // the include directive is handled once the action is closed
        if (action.actionType == 6)
        {
            // actionType 6 is assigned only when tag info was found, so tag.info is set here.
            if ("directive.include".equals(tag.info.getTagName()))
                parseIncludeDirective(action);
        }
        // In XML documents, whitespace-only text next to an EL expression is kept, so the spaces
        // around ${...} inside this action are not dropped.
        if (isXMLDocument())
        {
            JspNode preNode = null;
            for (JspNode node = action.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof ELExpression)
                {
                    if (preNode != null && preNode.getNodeType() == 7 && ((Template) preNode).ignored)
                        ((Template) preNode).ignored = false;

                    JspNode nextNode = node.getNextSibling();
                    if (nextNode != null && nextNode.getNodeType() == 7 && ((Template) nextNode).ignored)
                        ((Template) nextNode).ignored = false;
                }
                preNode = node;
            }
        }
    }

    /**
     * Parses attribute values that are not parsed yet. EL is tried when mustBeParsedAsEL allows
     * it, and the result is routed by the declared attribute type. Attributes the tag does not
     * declare are kept as EL when they are dynamic or malformed. When no EL node results and the
     * declaration names a language property, the value is parsed in that language instead. JSP 2.1
     * rules come from the tag file itself or from the tag's library.
     */
    private void parseAttributeLanguages(Action action)
    {
        TagNode.Tag tag = action.getTag();
        boolean isJsp2Dot1 = false;
        if (dirset._isTagFile)
        {
            isJsp2Dot1 = dirset._isJsp2Dot1;
        }
        else if (tag.info.getTagLibraryEx() != null)
        {
            isJsp2Dot1 = tag.info.getTagLibraryEx().isJsp2Dot1();
        }
        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
        {
            // Skips attributes without a name or value, and attributes that already have a node.
            if (attr.name != null && attr.value != null && attr.node == null)
            {
                String name = attr.getName();
                ITagLibraryFeature.ITagAttrInfoEx attrInfo = tag.info.getAttributeEx(name);
                ILangNode node = null;
                // The offsets 1 and 1 skip the surrounding quotes.
                if (mustBeParsedAsEL(attr, attrInfo))
                    node = parseELAttribute(action, attr.valueString, attr.value, 1, 1);

                if (node != null)
                {

                    if (attrInfo != null)
                    {
                        // Attribute types 1 to 5 select static, dynamic, deferred-value,
                        // deferred-method and dynamic-or-deferred handling. Type 0 is reported
                        // with the deferredValue/deferredMethod conflict message.
                        switch (attrInfo.getAttributeType())
                        {
                        case 0 :
                            addDiagnostic("jsp.directive.attribute.deferredValue-deferredMethod-conflict", 
                                attr.name, null, Diagnostic.Severity.ERROR);
                            break;
                        case 1 :
                            handleStaticAttribute(attr, attrInfo, node, isJsp2Dot1);
                            break;
                        case 2 :
                            handleDynamicAttribute(attr, attrInfo, node, isJsp2Dot1);
                            break;
                        case 3 :
                            handleDeferredValueAttribute(attr, attrInfo, node, isJsp2Dot1);
                            break;
                        case 4 :
                            handleDeferredMethodAttribute(attr, attrInfo, node, isJsp2Dot1);
                            break;
                        case 5 :
                            handleDynamicOrDeferredAttribute(attr, attrInfo, node, isJsp2Dot1);
                            break;
                        default :
                            break;
                        }
                    }
                    else
                    {
                        ELNode elNode = null;
                        if(node!=null && node.getAst()!=null)
                        	elNode = (ELNode)node.getAst().getRoot();
                        if (elNode != null && (elNode.isDynamicExpression() || elNode.hasSyntaxError()))
                        {
                            attr.node = node;
                            attr.isELExpr = true;
                        }
                        // Tags that accept dynamic attributes under JSP 2.1 keep a #{...} value as
                        // a deferred value of type java.lang.Object.
                        if(tag.info.hasDynamicAttributes() && isJsp2Dot1 && !dirset._isDeferredSyntaxAllowedAsLiteral && elNode!=null)
                        {
                            if(elNode.isDeferredExpression())
                            {
                               attr.node = node;
                               attr.isELExpr = true;
                               attr.isDeferredValue = true;
                               attr.expectedTypeName = "java.lang.Object";
                            }
                        }                        
                    }
                }
                if (node == null && attrInfo != null)
                {
                    String strLanguage = attrInfo.getPropertyEx("language");
                    // The end skip is 0 when the attribute has no closing quote.
                    if (strLanguage != null)
                        attr.node = parseAttributeLanguage(action, strLanguage, attr.value, 1, attr.isUnterminated ? 0 : 1);
                }

            }
        }
    }

    /**
     * Decides whether an attribute value goes to the EL parser. For example, a static or
     * rtexprvalue attribute (type 1 or 2) holding "abc" is not parsed, while one holding "${x}"
     * is. Undeclared attributes and deferred types are parsed whatever they hold.
     */
    private boolean mustBeParsedAsEL(TagNode.Attribute attr, ITagLibraryFeature.ITagAttrInfoEx attrInfo)
    {
        // Never parse as EL if ignored
        if (dirset.isELIgnored())
        {
            return false;
        }
        // Never parse element attributes as EL
        if (attr.isElement)
        {
            return false;
        }
        // Always parse as EL if it contains an EL expression,
        // otherwise not for static and rtexprvalue attrs
        if (!attr.containsEL() && attrInfo != null && (attrInfo.getAttributeType() == 1 || attrInfo.getAttributeType() == 2))
            return false;
        return true;
    }

    /**
     * A static attribute accepts no ${...}, and under JSP 2.1 no #{...} unless deferred syntax is
     * literal. The node is not stored, so the value stays literal text.
     */
    private void handleStaticAttribute(TagNode.Attribute attr, ITagLibraryFeature.ITagAttrInfoEx attrInfo, ILangNode node, boolean isJsp2Dot1)
    {
        ELNode elNode = (ELNode) node.getAst().getRoot();
        if (elNode.isDynamicExpression() || 
            (isJsp2Dot1 && 
             elNode.isDeferredExpression() && 
             !dirset._isDeferredSyntaxAllowedAsLiteral))
            addDiagnostic("jsp.action.attr.static.illegal-expr", attr.name, null, Diagnostic.Severity.ERROR);
    }

    /**
     * #{...} is rejected under JSP 2.1 unless it is literal. ${...} and values with EL syntax
     * errors are kept as EL, and plain text stays literal.
     */
    private void handleDynamicAttribute(TagNode.Attribute attr, ITagLibraryFeature.ITagAttrInfoEx attrInfo, ILangNode node, boolean isJsp2Dot1)
    {
        ELNode elNode = (ELNode) node.getAst().getRoot();
        if (elNode.isDeferredExpression())
        {
            if (isJsp2Dot1 && !dirset._isDeferredSyntaxAllowedAsLiteral)
                addDiagnostic("jsp.action.attr.dynamic.illegal-deferred-expr", attr.name, null, Diagnostic.Severity.ERROR);
        }
        else if (elNode.isDynamicExpression() || elNode.hasSyntaxError())
        {
            attr.node = node;
            attr.isELExpr = true;
        }
    }
    
    /**
     * ${...} is rejected. A #{...} or literal value is stored as EL together with the declared
     * expected type.
     */
    private void handleDeferredValueAttribute(TagNode.Attribute attr, ITagLibraryFeature.ITagAttrInfoEx attrInfo, ILangNode node, boolean isJsp2Dot1)
    {
        ELNode elNode = (ELNode) node.getAst().getRoot();
        if (elNode.isDynamicExpression())
        {
            addDiagnostic("jsp.action.attr.deferred.illegal-dynamic-expr", attr.name, null, Diagnostic.Severity.ERROR);
        }
        else
        {
            attr.node = node;
            attr.isELExpr = true;
            attr.isDeferredValue = attrInfo.isDeferredValue();
            attr.expectedTypeName = attrInfo.getExpectedTypeName();
        }
    }
    
    /**
     * ${...} is rejected. A literal value must coerce to the declared return type through the EL
     * expression factory: for example, expected type "int" with value "abc" fails and is reported,
     * and a missing return class gets its own message. A #{...} value is accepted as it is.
     */
    private void handleDeferredMethodAttribute(TagNode.Attribute attr, ITagLibraryFeature.ITagAttrInfoEx attrInfo, ILangNode node, boolean isJsp2Dot1)
    {
        boolean isValidDeferredMethod = false;
        ELNode elNode = (ELNode) node.getAst().getRoot();
        if (elNode.isDynamicExpression())
        {
            addDiagnostic("jsp.action.attr.deferred.illegal-dynamic-expr", attr.name, null, Diagnostic.Severity.ERROR);
        }
        else if (elNode.isLiteralExpression())
        {
            try
            {
                coerceExpressionToType(attrInfo.getExpectedReturnType(), attr.valueString, getCPL().getClassLoader());
                isValidDeferredMethod = true;
            }
            catch (ClassNotFoundException e)
            {
                addDiagnostic("jsp.action.attr.deferred.method.expected-return-class-not-found", 
                    attr.name, new Object[]{attrInfo.getExpectedReturnType()}, Diagnostic.Severity.ERROR);   
            }
            catch (Exception e)
            {
                addDiagnostic("jsp.action.attr.deferred.method.literal-not-coerce-to-type", 
                              attr.name, 
                              new Object[]{attr.valueString, attrInfo.getExpectedReturnType()}, 
                              Diagnostic.Severity.ERROR);   
            }
        }
        else
        {
            isValidDeferredMethod = true;
        }
        if (isValidDeferredMethod)
        {
            attr.node = node;
            attr.isELExpr = true;
            attr.isDeferredMethod = attrInfo.isDeferredMethod();
            attr.methodSignature = attrInfo.getMethodSignature();
            attr.expectedReturnType = attrInfo.getExpectedReturnType();
            attr.expectedParamTypes = attrInfo.getExpectedParamTypes();
        }
    }
    
    /**
     * A #{...} value goes to the deferred-value or deferred-method handler according to the
     * declaration; anything else is treated as a dynamic attribute.
     */
    private void handleDynamicOrDeferredAttribute(TagNode.Attribute attr, ITagLibraryFeature.ITagAttrInfoEx attrInfo, ILangNode node, boolean isJsp2Dot1)
    {
        ELNode elNode = (ELNode) node.getAst().getRoot();
        if (elNode.isDeferredExpression() && attrInfo.isDeferredValue())
            handleDeferredValueAttribute(attr, attrInfo, node, isJsp2Dot1);
        else if (elNode.isDeferredExpression() && attrInfo.isDeferredMethod())
            handleDeferredMethodAttribute(attr, attrInfo, node, isJsp2Dot1);
        else
            handleDynamicAttribute(attr, attrInfo, node, isJsp2Dot1);
    }

    /**
     * Resolves a type name to a Class and asks the EL factory to coerce the literal to it; any
     * failure propagates to handleDeferredMethodAttribute. Array types count their '[' characters.
     * For example, "java.lang.String[][]" gives dims 2 and base "java.lang.String", and
     * Array.newInstance with an int[2] of zeros yields the String[][] class.
     */
    private void coerceExpressionToType(String type, String expression, ClassLoader loader) throws ClassNotFoundException
    {
        Class clazz = null;
        int arrayStart = type.indexOf('[');
        int dims = 0;
        // Only a '[' after the first character starts the array suffix; a name that begins with
        // '[' keeps dims at 0.
        if (arrayStart > 0)
        {
            for (int i = 0; i < type.length(); i++)
            {
                if (type.charAt(i) == '[')
                    dims++;
            }
            type = type.substring(0, arrayStart);
        }
        if ("boolean".equals(type))
            clazz = boolean.class;
        else if ("char".equals(type))
            clazz = char.class;
        else if ("byte".equals(type))
            clazz = byte.class;
        else if ("short".equals(type))
            clazz = short.class;
        else if ("int".equals(type))
            clazz = int.class;
        else if ("long".equals(type))
            clazz = long.class;
        else if ("float".equals(type))
            clazz = float.class;
        else if ("double".equals(type))
            clazz = double.class;
        else if (type.indexOf('[') < 0){
            // Non-primitive names are loaded through the CPL class loader, but only when the name
            // holds no '['.
            clazz = loader.loadClass(type);
        }                       
        
        if(dims == 1){
                clazz = Array.newInstance(clazz, 1).getClass();
        }
        else if(dims > 1){
                clazz = Array.newInstance(clazz, new int[dims]).getClass();
        }

        ELFactory.getInstance().createExpressionFactory().coerceToType(expression, clazz);
    }
    
    /**
     * Parses the end tag, finds the open action it closes and completes that action. For "</c:if>"
     * of size 7, the region starts at 2 with length 7-2-1 = 4, which covers "c:if". An end tag
     * with no open match is reported and kept as template text.
     */
    private void parseActionEnd(IToken token) throws IOException
    {
        TagNode.Tag endTag = parseNestedTag(token, 2, 1);
        Action action = findMatch(getQualifiedName(endTag.nameString), token.getStartingOffset());
        if (action == null)
        {
            // create stand alone node for endtag
            addDiagnostic("jsp.action.end.unmatched", endTag.name, null,
                Diagnostic.Severity.ERROR);

            Template template = new Template(getIncludeInfo());
            template.setToken(token);
            addChild(template, true);
            return;
        }
        //The endtag action should belong to the current include
        action.setEndIncludeInfo(getIncludeInfo());
        parseActionEnd(token, action);

    }
    
    /**
     * Upper bound on how many nodes findMatch walks through before it gives up and the end tag is
     * treated as unmatched.
     */
    private static int MAX_BACK = 4096;
    
    /**
     * Walks from the innermost open node up through the parents, past include nodes to the page,
     * comparing qualified names. On a match, every action still open inside it is closed as
     * unmatched at the end tag's offset. Each of those actions is on top when it is closed,
     * because the walk goes from the inside out.
     */
    private Action findMatch(IQualifiedName name, int offset)
    {
        // walk up till match
        int cBack = 0;
        for (JspNode node = getTopJspNode(); node != null; node = (JspNode) node.getParent())
        {
            cBack++;
            if (cBack > MAX_BACK)
            {
                System.out.println("We cannot back track more!!, now till" + MAX_BACK);
                break;
            }
            if (node.getNodeType() == 2)
            {
                Action action = (Action) node;
                TagNode.Tag tag = action.getTag();
                // Both names are split by getQualifiedName in the same way before they are
                // compared with equals.
                if (getQualifiedName(tag.nameString).equals(name))
                {
                    // close every unmatched action between the top and the match
                    for (JspNode unmatched = getTopJspNode(); unmatched != node; unmatched = (JspNode) unmatched.getParent())
                    {
                        if (unmatched.getNodeType() == 2)
                        {
                            assert unmatched == getTopJspNode();
                            unmatchedActionStart((Action) unmatched, offset);
                        }
                    }
                    return action;
                }
            }
        }

        return null;
    }

    /**
     * Reports the missing end tag in the file where the action started, closes the action at the
     * offset and gives it a fake last token there.
     */
    private void unmatchedActionStart(Action action, int offset)
    {
        addDiagnostic(action, "jsp.action.start.unmatched", null,
            Diagnostic.Severity.ERROR);
        // pop it and its structural children
        parseActionEnd(action, offset);
        action.setLastToken(new IStructureAstNode.FakeToken(offset));
    }
    

    /**
     * Works as it does for actions, except that the CDATA stays unterminated because parseCDataEnd
     * receives no token.
     */
    private void unmatchedCDataStart(CDATA cdata, int offset)
    {
        addDiagnostic("jsp.cdata.start.unmatched", cdata.getFirstToken(), null,
            Diagnostic.Severity.ERROR);
        // pop it and its structural children
        parseCDataEnd(cdata, null);
        cdata.setLastToken(new IStructureAstNode.FakeToken(offset));
        assert cdata.isUnterminated();
    }
    

    /**
     * Turns a completed jsp:attribute action into an attribute of the action that encloses it. The
     * name attribute is resolved against the parent's tag info. Under jsp:element, the qualified
     * name is kept and the remaining checks are skipped. Otherwise, a clash with a literal
     * attribute, or a foreign prefix on a tag without dynamic attributes, stops processing. The
     * body decides the value: template-only text gives a literal, other content gives a
     * request-time value, and an empty body gives the empty string.
     */
    private void createElementAttribute(Action action)
    {
        JspNode parent = findCurrentParent();
        if (parent == null || parent.getNodeType() != 2)
            return;

        TagNode.Tag parentTag = ((Action) parent).getTag();
        if (parentTag == null)
            return;

        TagNode.Tag tag = action.getTag();
        if (tag == null)
            return;

        // With no token passed, an unknown tag in a known library produces no diagnostic here.
        ITagLibraryFeature.ITagInfoEx tagInfo = getTagInfo(getQualifiedName(parentTag.nameString), null);
        if (tagInfo == null)
            return;

        boolean trimValue = true;
        boolean canBeRequestTime = false;
        boolean useQNameAsName = false;
        IToken attrName = null;
        ITagLibraryFeature.ITagAttrInfoEx attrInfo = null;

        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
        {
            if (attr.name != null)
            {
                String name = attr.getName();
                if ("name".equals(name))
                {
                    IQualifiedName value = getQualifiedName(attr.getValue());
                    attrInfo = tagInfo.getAttributeEx(value.getName());
                    attrName = attr.value;
                    // Request-time values are allowed for attributes the parent does not declare.
                    if (attrInfo != null)
                        canBeRequestTime = attrInfo.canBeRequestTime();
                    else
                        canBeRequestTime = true;
                    if (((Action) parent).actionType == 11)
                    {
                        // skip following jsp-namespaced validations
                        useQNameAsName = true;
                        continue;
                    }
                    // check for duplicate
                    for (TagNode.Attribute attr2 = parentTag.attrs; attr2 != null; attr2 = attr2.next)
                    {
                        if (attr2.name != null && attr2.getName().equals(value.getName()))
                        {
                            addDiagnostic("jsp.action.attr.duplicate", attr.name, new Object[]
                                { attr.getValue()
                                }, Diagnostic.Severity.ERROR);
                            return;
                        }
                    }
                    if (value.getQualifier() != null)
                    {
                        if (!value.getQualifier().equals(getQualifiedName(parentTag.nameString).getQualifier()))
                        {
                            if (!tagInfo.hasDynamicAttributes())
                            {
                                addDiagnostic("jsp.action.attr.prefix-mismatch", attr.name, null, Diagnostic.Severity.ERROR);
                                return;
                            }
                        }
                    }
                }
                else if ("trim".equals(name))
                {
                    // Boolean.valueOf gives true only for "true" in any case, so a value such as
                    // "yes" turns trimming off.
                    trimValue = Boolean.valueOf(attr.getValue()).booleanValue();
                }
            }
        }

        if (attrName == null)
            return;

        if (action.getFirstChild() != null)
        {
            if (isTemplateBody(action))
            {
                // The literal value is taken from the first child's first token.
                IToken value = action.getFirstChild().getFirstToken();
                createElementAttribute(parentTag, action, attrName, value, false, trimValue, useQNameAsName);
            }
            else
            {
                if (!canBeRequestTime)
                {
                    addDiagnostic("jsp.action.attr.no-request-time", attrName, null,
                        Diagnostic.Severity.ERROR);
                    return;
                }
                else
                {
                    // Fragment attributes may not contain scripting children.
                    if (attrInfo != null && attrInfo.isFragment() && containsScriptingBody(action))
                    {
                        addDiagnostic("jsp.action.attr.no-script-body", attrName, null,
                            Diagnostic.Severity.ERROR);
                        return;
                    }
                }
                createElementAttribute(parentTag, action, attrName, null, true, trimValue, useQNameAsName);
                // Leading and trailing whitespace-only text is dropped when trim is on.
                trimElementAttribute(action, trimValue);
            }
        }
        else
        {
            // empty body: attribute with an empty value
            TagNode.Attribute attr = createElementAttribute(parentTag, action, attrName, null, true, trimValue, useQNameAsName);
            attr.valueString = "";
        }
    }

    /**
     * Adds the attribute to the parent tag and records which jsp:attribute action produced it.
     * Outside jsp:element, only the local name is kept, so "c:value" becomes "value".
     */
    private TagNode.Attribute createElementAttribute(TagNode.Tag parentTag, Action action, IToken name, IToken value, boolean rtexpr, boolean trim, boolean useQNameAsName)
    {
        TagNode.Attribute attr = parentTag.addElementAttribute(name, value, rtexpr, trim, isXMLDocument());
        if (!useQNameAsName)
        {
            attr.nameString = getQualifiedName(attr.nameString).getName();
        }
        dirset.getElementAttributes().put(attr, action);
        return attr;
    }
    
    /**
     * Splits at the first colon: "c:out" gives qualifier "c" and name "out", "out" gives a null
     * qualifier, and "a:b:c" gives "a" and "b:c".
     */
    public static IQualifiedName getQualifiedName(String fqname)
    {
    	int ichColon = fqname.indexOf(":");
    	if (ichColon < 0)
    		return new JspQualifiedName(null, fqname);
    	return new JspQualifiedName(fqname.substring(0,ichColon), fqname.substring(ichColon + 1));
    }


    /**
     * A single whitespace child is both first and last, and is marked the same way either time.
     */
    private void trimElementAttribute(Action action, boolean trim)
    {
        if (!trim)
            return;

        JspNode child = action.getFirstChild();
        if (child == null)
            return;
        if (child.getNodeType() == 7 && isWhitespace((Template) child))
            ((Template) child).ignored = true;

        child = action.getLastChild();
        if (child.getNodeType() == 7 && isWhitespace((Template) child))
            ((Template) child).ignored = true;
    }


    /**
     * Returns the parent of the innermost open node; during createElementAttribute, that is the
     * action the jsp:attribute belongs to.
     */
    private JspNode findCurrentParent()
    {
        return (JspNode) getTopJspNode().getParent();
    }

    /**
     * Also true when there are no children; callers check for a first child before calling.
     */
    private boolean isTemplateBody(JspNode node)
    {
        Iterator it = node.getChildren().iterator();
        while (it.hasNext())
        {
            JspNode child = (JspNode) it.next();
            if (child.getNodeType() != 7)
                return false;
        }
        return true;
    }

    /**
     * Node types 4, 5 and 6 count as scripting, matching isBodyScriptless.
     */
    private boolean containsScriptingBody(JspNode node)
    {
        Iterator it = node.getChildren().iterator();
        while (it.hasNext())
        {
            JspNode child = (JspNode) it.next();
            int type = child.getNodeType();
            if(type == 6 || type == 4 || type == 5)
            {
            	return true;
            }
        }
        return false;
  	}

    
    /**
     * In non-XML pages, the prefix is looked up in the taglib map. In XML documents, the prefix
     * becomes "xmlns" or "xmlns:prefix", and the search walks from the innermost open node
     * outward, stopping at an include node, so the closest declaring action wins. For example,
     * prefix "c" matches an attribute named "xmlns:c", and that attribute's value is looked up as
     * a URI. Returns null when nothing declares the prefix.
     */
    public ITagLibraryFeature.ITagLibInfoEx getTagLibraryFromPrefix(String strPrefix, IToken start)
    {
        if (!isXMLDocument())
            return (ITagLibraryFeature.ITagLibInfoEx) dirset._taglibs.get(strPrefix);

        // handle XML namespace case
        String strXMLNSName = "".equals(strPrefix) ? "xmlns" : "xmlns:" + strPrefix;
        for (JspNode node = getTopJspNode(); node != null && !isInclude(node); node = (JspNode) node.getParent())
        {
            if (node instanceof Action)
            {
                Action action = (Action) node;
                if (action.getTag() != null)
                {
                    TagNode.Tag tag = action.getTag();
                    if (tag != null)
                    {
                        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
                        {
                            if (attr.nameString.equals(strXMLNSName))
                            {
                                String strURI = attr.valueString;
                                // Format 2 is used only here; taglib directives pass 0 for a uri
                                // and 1 for a tagdir.
                                return getTagLibInfo(strURI, strPrefix, 2, start, start);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null when the prefix is unknown or when the library lacks the tag. Only the second case is
     * reported, and only when a token is given.
     */
    private ITagLibraryFeature.ITagInfoEx getTagInfo(IQualifiedName name, IToken token)
    {
        String strPrefix = name.getQualifier();
        ITagLibraryFeature.ITagLibInfoEx libInfo = getTagLibraryFromPrefix(strPrefix, token);
        ITagLibraryFeature.ITagInfoEx tagInfo = null;
        if (libInfo != null)
        {
            tagInfo = libInfo.getTagEx(name.getName());
            if (tagInfo == null && token != null) // with no token, no diagnostic
                addDiagnostic("jsp.action.tag.unknown", token, null, Diagnostic.Severity.ERROR);
        }
        return tagInfo;
    }

    /**
     * Skips "<%@" and "%>": for "<%@ page %>" of size 11, the region is offset 3 with length 6,
     * which is " page ". The directive is dispatched by name, and afterwards its tag info comes
     * from the library under the empty prefix.
     */
    private void parseDirective(IToken token, Directive dir) throws IOException
    {
        parseNestedTag(dir, 3, 2); // skip "<%@" and "%>"

        TagNode.Tag tag = dir.getTag();
        if (tag == null)
        {
            addDiagnostic("jsp.directive.empty", token, null,
                Diagnostic.Severity.ERROR);
            return;
        }
        String name = dir.getTag().nameString;

        if (name.equals("page"))
            parsePageDirective(dir);
        else if (name.equals("taglib"))
            parseTagLibDirective(dir);
        else if (name.equals("include"))
            parseIncludeDirective(dir);
        else if (name.equals("tag"))
            parseTagDirective(dir);
        else if (name.equals("attribute"))
            parseAttributeDirective(dir);
        else if (name.equals("variable"))
            parseVariableDirective(dir);
        else
            addDiagnostic("jsp.directive.unknown", tag.name, null,
                Diagnostic.Severity.ERROR);

        // hook up info to tag
        ITagLibraryFeature.ITagLibInfoEx taglib = (ITagLibraryFeature.ITagLibInfoEx) dirset._taglibs.get("");
        if (taglib != null)
            tag.info = taglib.getTagEx(name);
    }

    /**
     * When the scanner reports the token as unterminated, there is no closing "%>", so nothing is
     * skipped at the end. Otherwise "<%! int i; %>" skips 3 characters at the start and 2 at the
     * end.
     */
    private void parseDeclaration(IToken token, Declaration decl)
    {
        if (dirset.isScriptingInvalid())
            addDiagnostic("jsp.config.scripting-invalid", token, null,
                Diagnostic.Severity.ERROR);
        decl.node = parseNestedScript(getTokenStream(), token, 3, getScanner().isUnterminated() ? 0 : 2, s_scriptletTransducer, true);    // "<%!" "%>"
    }

    /**
     * For "<%= x %>" of size 8, the script region is offset 3 with length 3, which is " x ".
     */
    private void parseExpression(IToken token, Expression expr)
    {
        if (dirset.isScriptingInvalid())
            addDiagnostic("jsp.config.scripting-invalid", token, null,
                Diagnostic.Severity.ERROR);
        expr.node = parseNestedScript(getTokenStream(), token, 3, getScanner().isUnterminated() ? 0 : 2, s_scriptletTransducer, true);    // "<%=" "%>"
    }

    /**
     * The whole token goes to the EL language, delimiters included, and the functions it calls are
     * checked against the tag libraries.
     */
    private void parseTemplateEL(IToken token, ELExpression expr)
    {
        ILangNode node = parseNestedLanguage(getELLanguage(), token, 0, 0);
        ELNode expression = (ELNode) node.getAst().getRoot();
        if (expression != null)
        {
            addEL21Functions(expression, expression.getFunctions(), token);
        }
        expr.node = node;
    }
    
    private void parseScriptlet(IToken token, Scriptlet scriptlet)
    {
        if (dirset.isScriptingInvalid())
            addDiagnostic("jsp.config.scripting-invalid", token, null,
                Diagnostic.Severity.ERROR);
        scriptlet.node = parseNestedScript(getTokenStream(), token, 2, getScanner().isUnterminated() ? 0 : 2, s_scriptletTransducer, true);    // "<%" "%>"
    }

    
    /**
     * Subclasses may supply their own context for template parsing.
     */
    protected JspTemplateContext createTemplateContext(ILanguage lang)
    {
        return new JspTemplateContext(this, lang); 
    }

    /**
     * Parses template text in the template language. The language and its context are created on
     * the first template text, so a contentType directive that appears earlier selects the
     * language and later ones do not. The text is added to the structure tree only when there is
     * no nested node or when the nested AST has a root.
     */
    private void parseTemplate(IToken token, Template template)
    {
        if(templateContext == null)
        {
            createTemplateLanguage();
            templateContext = createTemplateContext(templateLang);
        }
        IIncludeInfo include = getIncludeInfo();
        if (templateLang == null)
        {
			template.node = null;
        }
        else
        {
            IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg = _env.setNestedRegion(
                templateLang,
                token,
                getTokenStream(),
                0, token.getSize(),
                isXMLDocument() ? s_xmlTransducer : IAnalyzer.ILanguageParseEnvironment.NO_TRANSFORM,
                templateContext);

            template.node = createLangNode(nestedReg._ast, include);
        }
        if (template.node == null || template.node.getAst().getRoot() != null)
            addStructureChild(template);        // want to add template structurally specially in template languages
    }

    /**
     * Handles one page directive, in standard or XML syntax. pageAttrs catches repeats within this
     * directive, while attrSeen tells each handler that an earlier page directive set the name, in
     * which case only the same value is accepted. import may repeat freely. The name is recorded
     * in dirset.attrs before the handler runs, so a rejected value still counts as seen.
     */
    private void parsePageDirective(TagElement dir)
    {
    	TagNode.Tag tag = dir.getTag();

        if (dirset.isTagFile())
        {
            addDiagnostic("jsp.directive.page.illegal", dir.getTag().name, null,
                Diagnostic.Severity.ERROR);
            return;
        }

        Set pageAttrs = new ArraySet();
        TagNode.Attribute errorPageAttr = null;

    	for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
        {
            if (attr.name != null)
            {
                String name = attr.getName();
                String value = attr.getValue();
                boolean attrSeen = false;

                // import attribute may be specified multiple times
                if (!name.equals("import"))
                {
                    attrSeen = (dirset.attrs.keySet().contains(name));

                    if (pageAttrs.contains(name))
                    {
                        addRepeatedPageAttributeError(attr);
                        continue;
                    }

                    pageAttrs.add(name);
                    dirset.attrs.put(name, value);
                }

                // A valueless attribute is reported. Otherwise the name picks a handler: xmlns
                // attributes are accepted silently (bare "xmlns" only in XML documents, prefixed
                // ones anywhere), and any other name is reported as unknown.
                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, new Object[]{name},
                        Diagnostic.Severity.ERROR);
                else if (name.equals("language"))
                    parsePageLanguageDirective(value, attr, attrSeen);
                else if (name.equals("extends"))
                    parsePageExtendsDirective(value, attr, dir, attrSeen);
                else if (name.equals("import"))
                    parsePageImportDirective(value,attr,dir);
                else if (name.equals("session"))
                    parsePageSessionDirective(value, attr, attrSeen);
                else if (name.equals("buffer"))
                    parsePageBufferDirective(value, attr, attrSeen);
                else if (name.equals("autoFlush"))
                    parsePageAutoFlushDirective(value, attr, attrSeen);
                else if (name.equals("isThreadSafe"))
                    parsePageIsThreadSafeDirective(value, attr, attrSeen);
                else if (name.equals("info"))
                    parsePageInfoDirective(value, attr, attrSeen);
                else if (name.equals("isErrorPage"))
                    parsePageIsErrorPageDirective(value, attr, attrSeen);
                else if (name.equals("errorPage"))
                {
                    parsePageErrorPageDirective(value, attr, attrSeen);
                    errorPageAttr = attr;
                }
                else if (name.equals("contentType"))
                    parsePageContentTypeDirective(value, attr, attrSeen);
                else if (name.equals("pageEncoding"))
                    parsePageEncodingDirective(value, attr, attrSeen);
                else if (name.equals("isELIgnored"))
                    parsePageIsELIgnoredDirective(value, attr, attrSeen);
                else if (name.equals("deferredSyntaxAllowedAsLiteral"))
                    parsePageDeferredSyntaxAllowedAsLiteral(value, attr, attrSeen);
                else if (name.equals("trimDirectiveWhitespaces"))
                    parsePageTrimDirectiveWhitespaces(value, attr, attrSeen);
                else if (!(isXMLDocument() && name.equals("xmlns")) && !name.startsWith("xmlns:"))
                    addDiagnostic("jsp.directive.attr.unknown", attr.name,
                        new Object[]
                        { name
                        }, Diagnostic.Severity.ERROR);
            }
        }

        // An error page whose errorPage attribute maps to this same file is reported on that
        // attribute.
        if (errorPageAttr != null && dirset.isErrorPage && dirset.errorPage != null && getFile().equals(getIFileForPath(dirset.errorPage)))
            addDiagnostic("jsp.directive.page.attr.error-page-self-reference", errorPageAttr.name, 
                    new Object[]{errorPageAttr.getName()}, Diagnostic.Severity.ERROR);
    }


    /**
     * Once a script region has been parsed, the nested script language is fixed, so only "java" is
     * accepted afterwards. An unknown language restores the previous name; createScriptLanguage
     * has then left scriptLang null, and _parse recreates it from the restored name.
     */
    private  void parsePageLanguageDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        if (attrSeen && !dirset.language.equals(value))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }

        // the language can no longer change once script has been parsed
        if (dirset.nestedLang != null && !("java".equals(value)))
        {
            addDiagnostic("jsp.directive.page.language.too-late", attr.value, null,
                Diagnostic.Severity.ERROR);
            return;
        }
        String  prevValue = dirset.language;
        dirset.language = value;
        createScriptLanguage();
        if (scriptLang == null)
        {
            dirset.language = prevValue;
            addDiagnostic("jsp.directive.page.language.unknown", attr.value,
                new Object[]
                { value
                }, Diagnostic.Severity.ERROR);
        }
    }


    /**
     * A repeated value must match the first one exactly. The value is parsed as script, skipping
     * its opening quote and its closing quote when present. The resulting token stream and include
     * info are what getExtends returns.
     */
    private void parsePageExtendsDirective(String value, TagNode.Attribute attr, TagElement dir, boolean attrSeen)
    {
        if (attrSeen && !dirset.extendzName.equals(value))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }

        dirset.extendzName = value;
        JspLangNode parsedNode = parseNestedScript(dir.getTagTokenStream(), attr.value, 1, attr.isUnterminated ? 0 : 1, null, false);
        dirset.extendz = parsedNode.getAst().getTokenStream();
        dirset.extendsInclude = parsedNode.getIncludeInfo();
    }


    /**
     * Each import attribute is parsed on its own and appended, with its include info stored at the
     * same index for getImports.
     */
    private void parsePageImportDirective(String value, TagNode.Attribute attr, TagElement dir)
    {
        ILangNode parsedNode = parseNestedScript(dir.getTagTokenStream(), attr.value, 1, attr.isUnterminated ? 0 : 1, 
                                                 JspLanguageX.isBackwardCompatible(getCPL()) ? s_backCompatPageImportTransducer : s_pageImportTransducer, false);
        dirset.imports.add(parsedNode.getTokenStream());
        dirset.importsIncludes.add(parsedNode.getIncludeInfo());
    }

    /**
     * An invalid boolean is reported, and the current value is kept.
     */
    private void parsePageSessionDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean session = parseBoolean(value, attr.value, dirset.session);
        if (attrSeen && (dirset.session != session))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset.session = session;
    }

    /**
     * Parses the buffer size in bytes. "none" gives 0, which requires autoFlush to be true.
     * Otherwise the leading digits are read. In compatible mode (pre-2.1 or backward compatible),
     * an optional k or m multiplies by 1024 or 1048576, so "8kb" gives 8192, and values without
     * digits or with another suffix are silently ignored. In strict mode the suffix must be
     * exactly "kb", so "8" and "8KB" are errors.
     */
    private void parsePageBufferDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean compatible = !dirset._isJsp2Dot1 || JspLanguageX.isBackwardCompatible(getCPL());
        int bufferSize = 0;
        if (value.equalsIgnoreCase("none"))
        {
            // In strict mode the value must be lowercase "none"; a variant such as "NONE" is
            // reported.
            if (!compatible && !value.equals("none"))
                addDiagnostic("jsp.directive.page.buffer.none", attr.value, null,
                    Diagnostic.Severity.ERROR);
            bufferSize = 0;
            if (!dirset.autoFlush)
                addDiagnostic("jsp.directive.page.autoFlush-buffer-incompatible", attr.value, null,
                    Diagnostic.Severity.ERROR);

        }
        else
        {
            int multiplier = 1;
            String val = value.trim();
            int i = 0;

            // First look for digits
            while (i < val.length() && Character.isDigit(val.charAt(i)))
                i++;

            // If backward compatible, then check for only k or m
            if (compatible)
            {
                if (i == 0)
                {
                    return;
                }
                // Check for k, or m characters
                else if (i < val.length())
                {
                    char c = val.charAt(i);
                    if (c == 'k' || c == 'K')
                        multiplier = 1024;
                    else if (c == 'm' || c == 'M')
                        multiplier = 1024 * 1024;
                    else if (c == ' ')
                    {
                        // if only white space, done
                    }
                    else
                    {
                        return;
                    }
                }
            }
            else
            {
                // only the "kb" suffix is allowed
                if (i > 0 && i < val.length() && val.substring(i).equals("kb"))
                {
                    multiplier = 1024;
                }
                // All others are errors
                else
                {
                    addDiagnostic("jsp.directive.page.illegal.buffer", attr.value, null,
                        Diagnostic.Severity.ERROR);
                    return;
                }
            }

            val = val.substring(0, i);
            // A run of digits too large for an int fails in parseInteger, which reports it and
            // keeps the current size.
            bufferSize = parseInteger(val, attr.value, dirset.bufferSize) * multiplier;
        }
        if (attrSeen && (dirset.bufferSize != bufferSize))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset.bufferSize = bufferSize;

    }

    /**
     * autoFlush false with a zero buffer is an error. Whichever of buffer and autoFlush comes
     * second in the directive reports the conflict.
     */
    private void parsePageAutoFlushDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean autoFlush = parseBoolean(value, attr.value, dirset.session);
        if (attrSeen && dirset.autoFlush != autoFlush)
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset.autoFlush = autoFlush;
        if (!dirset.autoFlush && (dirset.bufferSize == 0))
            addDiagnostic("jsp.directive.page.autoFlush-buffer-zero-length", attr.value, null,
                Diagnostic.Severity.ERROR);
    }

    private void parsePageIsThreadSafeDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean isThreadSafe = parseBoolean(value, attr.value, dirset.session);
        if (attrSeen && (dirset.isThreadSafe != isThreadSafe))
        {
            addRepeatedPageAttributeError(attr);
            return;    
        }
        dirset.isThreadSafe = isThreadSafe;

    }

    /**
     * A repeated info value must match exactly; the same pattern applies to errorPage and
     * contentType below.
     */
    private void parsePageInfoDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        if (attrSeen && !(dirset.info.equals(value)))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset.info = value;
    }

    private void parsePageIsErrorPageDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean isErrorPage = parseBoolean(value, attr.value, dirset.session);
        if (attrSeen && (dirset.isErrorPage != isErrorPage))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset.isErrorPage = isErrorPage;
    }

    private void parsePageErrorPageDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        if (attrSeen && !(dirset.errorPage.equals(value)))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset.errorPage = value;
    }

    private void parsePageContentTypeDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        if (attrSeen && !(dirset.contentType.equals(value)))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset.contentType = value;
    }

    /**
     * Unlike the other attributes, pageEncoding may not be repeated even with the same value. It
     * must match any configured encoding, then, in non-XML files, the BOM encoding, and otherwise
     * the XML prolog's encoding. It is stored only if nothing has set pageEncoding yet, so an
     * encoding set earlier by configuration, BOM or prolog is kept.
     */
    private void parsePageEncodingDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        if (attrSeen)
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        
        if (_configSetPageEncoding!=null && !EncodingHelper.isEncodingMatches(_configSetPageEncoding, value))
        {
            addDiagnostic("jsp.directive.page.encoding.different", attr.name, null, Diagnostic.Severity.ERROR);
            return;
        }
   
        if (_bomEncoding!=null && (!this.isXMLDocument()) && (!EncodingHelper.isEncodingMatches(_bomEncoding, value)))
        {
            addDiagnostic("jsp.directive.page.encoding.bom.different", attr.name, null, Diagnostic.Severity.ERROR);
        }
        else
        {
            if (_sawXMLPrologEncoding && !EncodingHelper.isEncodingMatches(_xmlPrologEncoding, value))
            {
                addDiagnostic("jsp.directive.page.encoding.prologdifferent", attr.name, null, Diagnostic.Severity.ERROR);
                return;
            }
        }
   
        if (dirset.pageEncoding == null)
            dirset.pageEncoding = value;
    }

    /**
     * The scanner is updated at once, so EL in the text after this directive is treated
     * accordingly.
     */
    private void parsePageIsELIgnoredDirective(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean isELIgnored = parseBoolean(value, attr.value, false);
        if (attrSeen && (dirset._isELIgnored != isELIgnored))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset._isELIgnored = isELIgnored;
        getScanner().setELIgnored(dirset._isELIgnored);
    }
    
    /**
     * Valid only under JSP 2.1; the scanner is updated for the tokens that follow.
     */
    private void parsePageDeferredSyntaxAllowedAsLiteral(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean deferredSyntaxAllowedAsLiteral = parseBoolean(value, attr.value, false);
        if (!dirset._isJsp2Dot1) 
        {
            addDiagnostic("jsp.directive.attr.invalid-Jsp-Version", attr.name, new Object[]{attr.getName()}, Diagnostic.Severity.ERROR);
            return;            
        }
        if (attrSeen && (dirset.isDeferredSyntaxAllowedAsLiteral() != deferredSyntaxAllowedAsLiteral))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset._isDeferredSyntaxAllowedAsLiteral = deferredSyntaxAllowedAsLiteral;
        getScanner().setIsDeferredSyntaxAllowedAsLiteral(deferredSyntaxAllowedAsLiteral);
    }
    
    /**
     * Valid only under JSP 2.1; affects template text that jspParse parses after this point.
     */
    private void parsePageTrimDirectiveWhitespaces(String value, TagNode.Attribute attr, boolean attrSeen)
    {
        boolean trimDirectiveWhitespaces = parseBoolean(value, attr.value, false);
        if (!dirset._isJsp2Dot1) 
        {
            addDiagnostic("jsp.directive.attr.invalid-Jsp-Version", attr.name, new Object[]{attr.getName()}, Diagnostic.Severity.ERROR);
            return;            
        }
        if (attrSeen && (dirset.isTrimDirectiveWhitespaces() != trimDirectiveWhitespaces))
        {
            addRepeatedPageAttributeError(attr);
            return;
        }
        dirset._isTrimDirectiveWhitespaces = trimDirectiveWhitespaces;
    }

    /**
     * The tag library feature is fetched lazily and may be absent, which gives null. Without
     * tokens, the plain lookup is used. With tokens, the feature is cast to JspTagLibraryFeature
     * and given the file, the start token and the diagnostic list, so lookup problems are reported
     * at that token.
     */
    private ITagLibraryFeature.ITagLibInfoEx getTagLibInfo(String uri, String prefix, int URIFormat, IToken start, IToken end)
    {
        if (tagLibFeature == null)
            tagLibFeature = getTagLibraryFeature();
        if (tagLibFeature == null)
            return null;
        
        if (null == start && null == end)
            return tagLibFeature.getTagLibraryInfo(uri, prefix, URIFormat);

        return ((JspTagLibraryFeature) tagLibFeature).getTagLibraryInfo(
            uri, prefix, URIFormat,
            new JspTagLibraryFeature.TagLibraryContext(getFile(), start, getTokenStream().getDiagnosticList()));
    }


    /**
     * Reads uri, prefix and tagdir, reports repeated, unknown and missing attributes, and
     * registers the library under its prefix. An invalid prefix is replaced by "", which
     * suppresses the missing-prefix error and skips registration.
     */
    private void parseTagLibDirective(TagElement dir)
    {
        TagNode.Tag tag = dir.getTag();
        String uri = null;
        String prefix = null;
        String tagdir = null;

        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
        {
            if (attr.name != null)
            {
                String name = attr.getName();
                String value = attr.getValue();
                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, new Object[]{name},
                        Diagnostic.Severity.ERROR);
                else if (name.equals("uri"))
                {
                    if (uri != null)
                        addRepeatedAttributeError(attr);
                    uri = value;
                }
                else if (name.equals("prefix"))
                {
                    if (prefix != null)
                        addRepeatedAttributeError(attr);
                    if (isValidPrefix(value))
                    {
                        prefix = value;
                        
                        // The prefix was used before this declaration, so the scanner's stored
                        // diagnostic is now written to the token stream where that use occurred.
                        if (isUndeclaredActionPrefix(prefix))
                        {
	                        JspScanner.ActionPrefixDiagnostic diag = (JspScanner.ActionPrefixDiagnostic)dirset._undeclaredActionPrefix.get(prefix);
							if (diag._tokenStream.getDiagnosticList()!=null)
							{
								diag._tokenStream.getDiagnosticList().add(diag._startingOffset, diag._endingOffset,
		                            "jsp.action.start.notaglib", new Object[] { prefix }, Diagnostic.Severity.ERROR);
							}
	                    }
                    }
                    else
                    {
                        prefix = "";
                        if (value.length()==0)
                        	addDiagnostic("jsp.directive.taglib.empty-prefix", attr.value,
                            	null, Diagnostic.Severity.ERROR);
                        else
                        	addDiagnostic("jsp.directive.taglib.invalid-prefix", attr.value,
                            	null, Diagnostic.Severity.ERROR);
                    }
                }
                else if (name.equals("tagdir"))
                {
                    if (isValidTagdir(value))
                        tagdir = value;
                    else
                        addDiagnostic("jsp.directive.taglib.invalid-tagdir", attr.value,
                            null, Diagnostic.Severity.ERROR);

                }
                else
                {
                    addDiagnostic("jsp.directive.attr.unknown", attr.name,
                        new Object[]
                        { name
                        }, Diagnostic.Severity.ERROR);
                }
            }
        }

        if (uri == null && tagdir == null)
        {
            addDiagnostic("jsp.directive.taglib.missing-uri", dir.getTag().name, null,
                Diagnostic.Severity.ERROR);
        }

        if (uri != null && tagdir != null)
        {
            addDiagnostic("jsp.directive.taglib.uri-tagdir-specified", tag.name, null,
                Diagnostic.Severity.ERROR);

        }

        if (prefix == null)
        {
            addDiagnostic("jsp.directive.attr.missing", tag.name,
                new Object[]
                { "prefix"
                }, Diagnostic.Severity.ERROR);
        }
        else if (prefix.length() > 0)
        {

            ITagLibraryFeature.ITagLibInfoEx info = null;

            if (uri != null || tagdir != null)
            {
		        // tagdir libraries use URI format 1 and uri libraries format 0; only uri libraries
		        // record this file as a dependent.
		        if (uri == null)
		        {
		            info = getTagLibInfo(tagdir, prefix, 1, tag.name, tag.name);
		        }
		        else
		        {
		            info = getTagLibInfo(uri, prefix, 0, tag.name, tag.name);
		            if (info != null)
		                info.addDependency(getFile());
		        }
		        if (info != null)
		        {
		            // The library receives the current prefix map before it is added to that map.
		            info.setTagLibs(dirset.getTagLibraries());
		            dirset.addTagLibrary(info);
		        }
            }
        }
    }

    /**
     * Rejects empty prefixes, prefixes containing whitespace or any of the listed punctuation, and
     * "jsp" in any case. For example, "c" passes and "my:lib" fails on the colon.
     */
    private boolean isValidPrefix(String prefix)
    {
        if (prefix == null || prefix.length() == 0)
            return false;
        int len = prefix.length();
        for (int i = 0; i < len; i++)
        {
            if (" \t\r\n~!@#$%^&*()+=|;:,/<>?\\{}[]\"`'".indexOf(prefix.charAt(i)) != -1)
                return false;
        }
        if ("jsp".equalsIgnoreCase(prefix))
            return false;

        return true;
    }

    /**
     * The value must begin with "/WEB-INF/tags", compared ignoring case, and must name an existing
     * directory.
     */
    private boolean isValidTagdir(String tagdir)
    {
        if (tagdir == null || tagdir.length() == 0)
        {
            return false;
        }
        String PREFIX = "/WEB-INF/tags";
        if (tagdir.length() < PREFIX.length())
        {
            return false;
        }

        if (!PREFIX.equalsIgnoreCase(tagdir.substring(0, PREFIX.length())))
            return false;

        return directoryExists(tagdir);
    }

    /**
     * Diagnostics go to the token stream of the file being scanned now; a null token records
     * nothing.
     */
    protected void addDiagnostic(String msg, IToken token, Object[] args, Diagnostic.Severity severity)
    {
        if (token != null)
            getTokenStream().getDiagnosticList().add(token.getStartingOffset(), token.getEndingOffset(), msg, args, severity);
    }
    

    /**
     * Reports on the tag name when the start tag parsed, and on the first token otherwise, in the
     * token stream of the file where the action started.
     */
    protected void addDiagnostic(Action action, String msg, Object[] args, Diagnostic.Severity severity)
    {
        if (action != null)
        {
	    	TagNode.Tag startTag = action.getTag();
	        IToken token = (startTag != null) ? startTag.name : action.getFirstToken();

	        if (action.getIncludeInfo() != null)
	            action.getIncludeInfo().getTokenStream().getDiagnosticList().add(token.getStartingOffset(), token.getEndingOffset(), msg, args, severity);
	        else
	            getRootScannerFrame().getTokenStream().getDiagnosticList().add(token.getStartingOffset(), token.getEndingOffset(), msg, args, severity);
        }
    }
    

    private JspLangNode createLangNode(IAst ast, IIncludeInfo include)
    {
        return new JspLangNode(ast, include);
    }


    /**
     * Parses a token's inner region in another language; when the token is unterminated, nothing
     * is skipped at the end.
     */
    private ILangNode parseNestedLanguage(ILanguage lang, IToken token, int skipStart, int skipEnd)
    {
        if (getScanner().isUnterminated())
            skipEnd = 0;
 
        JspParseContext ctx = new JspParseContext(this);
        int size = token.getSize() - skipStart - skipEnd;

        IIncludeInfo include = getIncludeInfo();
        IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg =
            _env.setNestedRegion(lang, token, getTokenStream(),
            skipStart, size, IAnalyzer.ILanguageParseEnvironment.NO_TRANSFORM, ctx);
        return createLangNode(nestedReg._ast, include);
    }

    /*
			<jsp:directive.include attribute{file='filepath'}/>
		*/
    protected void parseIncludeDirective(TagElement element) throws IOException
    {
        // Validates the file attribute and hands off to parseStaticInclude, which reports problems
        // on the attribute value. A request-time value stops processing. When the file attribute
        // repeats, the repeat is reported and the later value is used.
        TagNode.Tag tag = element.getTag();
        String path = null;
        IToken attrFile = null;

        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
        {
            if (attr.name != null)
            {
                String name = attr.getName();
                if (attr.value == null)
                    addDiagnostic("jsp.directive.attr.null-value", attr.name, new Object[]{name},
                        Diagnostic.Severity.ERROR);
                else if (name.equals("file"))
                {
                    if (path != null)
                        addRepeatedAttributeError(attr);

                    if (attr.isExpr)
                    {
                        addDiagnostic("jsp.action.attr.no-request-time", attr.name, null,
                            Diagnostic.Severity.ERROR);
                        return;
                    }
                    path = attr.getValue();
                    attrFile = attr.value;
                }
                else
                    addDiagnostic("jsp.directive.attr.unknown", attr.name,
                        new Object[]
                        { attr.getName()
                        }, Diagnostic.Severity.ERROR);
            }
        }
		
        if (path == null)
        {
            addDiagnostic("jsp.directive.attr.missing", tag.name,
                new Object[]
                { "file"
                }, Diagnostic.Severity.ERROR);
            return;
        }
		
        parseStaticInclude(element, path, getTokenStream().getDiagnosticList(), attrFile.getStartingOffset(), attrFile.getEndingOffset());
    }	
	
    /**
     * Refuses an include of the main file, or of any file whose display path equals the resolved
     * path of a file already on the scanner stack. The comparison is by exact string.
     */
    private boolean isRecursiveInclude(String fileRelPath)
    {
		// restrict same file from being included
        if (fileRelPath.equals(getRelativePath()))
        	return true;
			
        // check every included file on the scanner stack
        int i;
        ScannerFrame scannerframe;
        for (i = 0; i < scannerframes.size(); i++)
        {
	        scannerframe = scannerframes.get(i);
			
	        // if this path matches then there is a recursive include
	        if (scannerframe._includeInfo != null
	            && scannerframe._includeInfo.getFile().getDisplayPath().equals(fileRelPath))
	            return true;
        }
        
        return false;
    }
	
    // The call with parent==null is for implicit include directives & it is assumed that
    // the diagnosticstart & end will be provided in that case when called from processImplicitIncludes(..)
    private JspNode parseStaticInclude(JspParentNode parent,
            String fileRelPath,
            DiagnosticList diags,
            int diagnosticStart, int diagnosticEnd) throws IOException
    {
        // Checks that the file exists, that it is not an include cycle, and warns about .jsp files
        // in explicit includes. It then reads the file and pushes an IncludedFile frame and a new
        // scanner, so the main loop scans the included text next. Returns null when the include is
        // refused.
        String path = resolvePath(fileRelPath);
        // check existence of included file
        if (! fileExists(path))
        {
            diags.add(diagnosticStart, diagnosticEnd,
                    "jsp.directive.include.file-not-found", null,
                    Diagnostic.Severity.ERROR);
            return null;
        }
        // check for include cycle
        if (isRecursiveInclude(path))
        {
            diags.add(diagnosticStart, diagnosticEnd,
                    "jsp.directive.include.cycle", null,
                    Diagnostic.Severity.ERROR);

            return null;    
        }

        if (path.endsWith(".jsp") && parent != null)
        {
            diags.add(diagnosticStart, diagnosticEnd,
                    "jsp.directive.include.file-jsp", null,
                    Diagnostic.Severity.WARNING);
        }

        // Nested includes reuse the message id held by the enclosing include's info; only the
        // first level chooses between the implicit and explicit ids.
        IIncludeInfo includeInfoPrev = getIncludeInfo();
        String diagMsgID;
        if (includeInfoPrev == null)
        {
            diagMsgID = ((parent == null)? "jsp.directive.implicit.include.errorinfile" : "jsp.directive.include.errorinfile");
        }
        else
        {
            diagMsgID = includeInfoPrev.getDiagnosticMsgID();
        }
        
        IIncludeInfo includeInfo = readStaticInclude(
                    path, diagnosticStart, diagnosticEnd, diagMsgID, includeInfoPrev);
        if (includeInfo == null)
            return null;
    
        IncludedFile include = new IncludedFile();
        include._includeInfo = includeInfo;
        if (parent!=null)
        {
            parent.appendChild(include);
        }

        // The new scanner gets its own token stream builder and copies the current EL, version and
        // deferred-syntax flags.
        JspScanner scanner = new JspScanner(
                 new TextBufferReader(includeInfo.getTokenStream().getTextBuffer()),
                 _env.getTokenStreamBuilder(includeInfo.getTokenStream()));
        scanner.setActionContext(this);
        scanner.setELIgnored(dirset._isELIgnored);
        scanner.setIsJspVersion2Dot1(dirset._isJsp2Dot1);
        scanner.setIsDeferredSyntaxAllowedAsLiteral(dirset._isDeferredSyntaxAllowedAsLiteral);

        // The include's frame has no structure node.
        Frame frame = new Frame(include, null, null);
        ScannerFrame scannerframe = new ScannerFrame(scanner, includeInfo);
        pushFrame(frame);
        pushScannerFrame(scannerframe);
        // Runs after the scanner push, so XML mode is decided from the include's own path and
        // configuration.
        checkConfigForFile();
        dirset.sourceDependencies.add(path);
        
        return include;
    }	

    /**
     * Chooses a reader for the included file. For 2.5 web applications with a jsp-config group
     * matching the path, it uses the file system's reader with the CPL as context. Otherwise, in
     * XML documents, it uses a JspxEncoder reader; failing both, it uses the main file's detected
     * encoding. isXMLDocument still reflects the including file here, because the new scanner is
     * not pushed yet.
     */
    protected IIncludeInfo readStaticInclude(String path, int diagStart, int diagEnd, String diagMsgID, IIncludeInfo parentInclude) throws IOException
    {
        IFile file = getIFileForPath(path);
        if (file == null)
            return null;

        Reader reader = null;

        if (JspLanguageX.isWebappVersion2Dot5(getCPL()))
        {
            IJspConfigFeature config = getConfigFeature();
            IJspConfigFeature.IJspConfigPropertySet set = config == null ? null : config.findPropertySet(path);
            if (set != null)
            {
                FS.ReaderOptions options = new FS.ReaderOptions();
                options.oContext = (CPL)getCPL();
                reader = FS.getReader(file, options);
            }
        }
        if (reader == null)
        {
            if (isXMLDocument())
            {
                JspEncoder encoder = new JspEncoder.JspxEncoder();
                reader = encoder.getReader(FS.getInputStream(file));
            }
        }


        if (reader == null)
            reader= new InputStreamReader(FS.getInputStream(file), _detectedEncoding);

                
        return _env.readIncludedFile(file, path, reader, getLanguage(), diagStart, diagEnd, diagMsgID, parentInclude);
    }

    /**
     * Implicit includes are pushed in reverse order because the scanner stack is last in, first
     * out. For [p1, p2, p3], p3, then p2, then p1 are pushed, so p1 is on top and is scanned
     * first. The nodes are then appended in p1, p2, p3 order.
     */
    private void processImplicitIncludes(JspParentNode parent, int diagnosticStartingOffset, int diagnosticEndingOffset, List includes)
        throws IOException
    {
        if (includes != null)
        {
            DiagnosticList diags = getTokenStream().getDiagnosticList();
            ArrayList listIncludes = new ArrayList();
            for (int i = includes.size() - 1; i >= 0; i--)
            {
                String fileName = (String) includes.get(i);
                JspNode includeNode = parseStaticInclude(null, fileName, diags, diagnosticStartingOffset, diagnosticEndingOffset);
                if (includeNode!=null)
                    listIncludes.add(includeNode);
            }
            // now add the includes in the correct prepend order.
            for (int i = listIncludes.size() - 1; i >= 0; i--)
            {
                parent.appendChild((JspNode)listIncludes.get(i));                
            }
        }
    }
    
    /**
     * Accepts "true" or "false" in any case; a value such as "yes" or "1" is reported and defValue
     * is returned.
     */
    private boolean parseBoolean(String value, IToken first, boolean defValue)
    {
        Boolean val = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : null;
        if (val != null)
            return val.booleanValue();

        addDiagnostic("jsp.directive.attr.boolean.invalid", first, null,
            Diagnostic.Severity.ERROR);
        return defValue;
    }

    /**
     * Returns defValue and reports the value when it is empty, not a number or outside int range.
     */
    private int parseInteger(String value, IToken first, int defValue)
    {
        Integer val;
        try
        {
            val = Integer.valueOf(value);
        }
        catch (NumberFormatException e)
        {
            val = null;     // out of int range
        }
        if (val != null)
            return val.intValue();
        addDiagnostic("jsp.directive.attr.integer.invalid", first, null,
            Diagnostic.Severity.ERROR);
        return defValue;
    }

	/**
	 * Skips "<?" and "?>" and checks the encoding attribute. The main file's prolog encoding is
	 * remembered for parsePageEncodingDirective. A configured encoding that differs is reported
	 * and ends processing. Otherwise unsupported or illegal charset names are reported, and
	 * pageEncoding is filled from the remembered prolog encoding if it is still unset.
	 */
	private void parseXMLProlog(IToken token)
	{
        TagNode.Tag tag = parseNestedTag(token, 2, 2);

        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
        {
            if (attr.name != null)
            {
                if (attr.value == null)
                    addDiagnostic("jsp.action.attr.no-value", attr.name, null, Diagnostic.Severity.ERROR);
                else
                {
                    String name = attr.getName();
                    if ("encoding".equals(name))
                    {
						// If defined, the encoding attribute in the XML prolog
						// is used as the encoding for the file.
						String prologEncoding = attr.getValue();
                        if (getIncludeInfo() == null)
                        {
							//if it's main page, (static includes don't count)
							//Hold, but don't set yet since _xmlPrologEncoding or
							//Page Directive pageEnoding or File Encoding may say otherwise
                            _xmlPrologEncoding = prologEncoding;
							_sawXMLPrologEncoding = true;
                        }

						// report a mismatch with the configured page encoding early
						IJspConfigFeature config = getConfigFeature();
						if (config != null)
						{
							String path = getIncludeInfo() == null ? getRelativePath() : getIncludeInfo().getFile().getDisplayPath();
							IJspConfigFeature.IJspConfigPropertySet set = config.findPropertySet(path);
							if (set != null)
							{
								String pageEncoding = set.getPageEncoding();
								if (pageEncoding != null && !EncodingHelper.isEncodingMatches(pageEncoding, prologEncoding))
								{
								    addDiagnostic("jsp.document.prolog.encoding.configdifferent", attr.value, null, Diagnostic.Severity.ERROR);
								    return;
								}
							}
						}

                        // check if we support this encoding
                        try
                        {
                            if (! Charset.isSupported(prologEncoding))
                            {
                                throw new UnsupportedEncodingException(" Unsupported Encoding '" + prologEncoding + "'");
                            }
                        }
                        catch (Exception e)
                        {
                            // illegal and unsupported encoding names both end up here
                            addDiagnostic("jsp.directive.prolog.encoding.unsupported", attr.value,
                                    new Object[]{prologEncoding}, Diagnostic.Severity.ERROR );
                        }

						//Finally, if no one else sets pageEncoding encoding, then set it so AST Transducer can use it
						if (dirset.pageEncoding == null)
						    dirset.pageEncoding = _xmlPrologEncoding;
                    }
                }
            }
        }
	}


    private void addRepeatedAttributeError(TagNode.Attribute attr)
    {
        addDiagnostic("jsp.directive.attr.repeat", attr.name,
            new Object[]
            { attr.getName()
            }, Diagnostic.Severity.ERROR);
    }
    

    private void addRepeatedPageAttributeError(TagNode.Attribute attr)
    {
        addDiagnostic("jsp.directive.page.attr.repeat", attr.name,
            new Object[]
            { attr.getName()
            }, Diagnostic.Severity.ERROR);
    }

    /**
     * Parses a tag element's start tag as a nested region. The element's first token, and its last
     * token if it had only one, are moved to the region token, so later lookups use the nested
     * token.
     */
    private void parseNestedTag(TagElement el, int skipStart, int skipEnd)
    {
        IToken token = el.getFirstToken();
        JspParseContext ctx = new JspParseContext(this);

        int size = token.getSize() - skipStart - skipEnd;
        IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg = _env.setNestedRegion(getTagLanguage(),
            token,
            getTokenStream(),
            skipStart, size, IAnalyzer.ILanguageParseEnvironment.NO_TRANSFORM, ctx);
        TagNode.Tag tag = (TagNode.Tag) nestedReg._ast.getRoot();

		// a single-token element gets the nested token as its last token too
		if ( el.getLastToken() == el.getFirstToken() )
		{
			el.setLastToken(nestedReg._token);
		}

		el.setFirstToken(nestedReg._token);
        el.setTag(tag);
        
		if (tag != null)
		{
		    // give the tag the token range of the nested region
		    tag.setFirstToken(nestedReg._token);
		    tag.setLastToken(nestedReg._token);
		}

    }

    /**
     * Returns the parsed tag without attaching it to any element; used for end tags and the XML
     * prolog.
     */
    private TagNode.Tag parseNestedTag(IToken token, int skipStart, int skipEnd)
    {
        JspParseContext ctx = new JspParseContext(this);
        int size = token.getSize() - skipStart - skipEnd;
        IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg = _env.setNestedRegion(getTagLanguage(), token,
            getTokenStream(),
            skipStart, size, IAnalyzer.ILanguageParseEnvironment.NO_TRANSFORM, ctx);
        TagNode.Tag tag = (TagNode.Tag) nestedReg._ast.getRoot();

	    if (tag != null)
	    {
		    // give the tag the token range of the nested region
		    tag.setFirstToken(nestedReg._token);
		    tag.setLastToken(nestedReg._token);
	    }

        return tag;
    }

    protected TagLanguageX getTagLanguage()
    {
        return getLanguage().getTagLanguage();
    }

    /**
     * XML documents choose between two XML transducers, using the literal one when EL is ignored
     * or deferred syntax is literal. Other pages choose among three quoting transducers, and EL
     * being ignored takes priority over deferred-as-literal.
     */
    public ITransducer[] getAttributeTransducer()
    {
		if (isXMLDocument())
        {
			return (dirset.isELIgnored() || dirset._isDeferredSyntaxAllowedAsLiteral) ? s_xmlTransducerDeferredAsLiteral : s_xmlTransducerForAction;
        }
		else 
        {
            if (dirset.isELIgnored())
            {
                return s_quoteTransducerELIgnored;                       
            }
            if (dirset._isDeferredSyntaxAllowedAsLiteral)
            {
                return s_quoteTransducerDeferredAsLiteral;
            }
            return s_quoteTransducerEL;
        }
    }

    /**
     * Built lazily and cached in dirset; once it exists, a language directive may only say java.
     */
    protected ILanguage getNestedScriptLanguage()
    {
        if (dirset.nestedLang == null)
            dirset.nestedLang = getScriptScanLanguage(scriptLang);
        return dirset.nestedLang;
    }
    
    /**
     * Parses a script region. The first call creates the nested language and marks its context as
     * not validated; later calls mark it as validated. isRealScript is false for extends and
     * import values.
     */
    protected JspLangNode parseNestedScript(ITokenStream parentTokens,
        IToken token, int skipStart, int skipEnd, ITransducer[] transducers, boolean isRealScript)
    {
        JspScriptParseContext scriptParseContext = new JspScriptParseContext(this, isRealScript);
        boolean validatedScript = (dirset.nestedLang != null);
        if (dirset.nestedLang == null)
            dirset.nestedLang = getScriptScanLanguage(scriptLang);
        scriptParseContext.setValidatedScript(validatedScript);
				
        int size = token.getSize() - skipStart - skipEnd;
        IIncludeInfo include = getIncludeInfo();
        IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg =
            _env.setNestedRegion(dirset.nestedLang, token, parentTokens, skipStart, size, transducers, scriptParseContext);
        
        return createLangNode(nestedReg._ast, include);
    }
    
    protected Language getScriptScanLanguage(IJspScriptLanguage scriptLang)
    {
        return new ScriptScanLanguageX(getJavelin(), scriptLang);
    }    

    /**
     * Null when no language is registered under the name.
     */
    public ILangNode parseAttributeLanguage(Action action, String strLanguageName, IToken token, int skipStart, int skipEnd)
    {
        ILanguage lang = getAttributeLanguage(strLanguageName);
        if (lang == null)
            return null;
        return parseAttributeLanguage(action, lang, token, skipStart, skipEnd);
    }

    /**
     * The region is taken from the action's tag token stream, because the attribute value tokens
     * come from the nested tag parse.
     */
    ILangNode parseAttributeLanguage(Action action, ILanguage language, IToken token, int skipStart, int skipEnd)
    {
        JspParseContext ctxt = new JspParseContext(this);
        IIncludeInfo include = getIncludeInfo();
        int size = token.getSize() - skipStart - skipEnd;
        IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg = _env.setNestedRegion(
            language, token, action.getTagTokenStream(), skipStart, size,
            getAttributeTransducer(),
            ctxt);
        return createLangNode(nestedReg._ast, include);
    }
    
    /**
     * Null when the attribute has no value; otherwise the EL functions in the parsed value are
     * checked.
     */
    private ILangNode parseELAttribute(Action action, String value,
            IToken token, int skipStart, int skipEnd)
    {
        if (value == null)
            return null;
        ILangNode node = parseAttributeLanguage(action, getLanguage().getELAttributeLanguage(),
            token, skipStart, skipEnd);
        ELNode expression = (ELNode) node.getAst().getRoot();
        if (expression != null)
        {
            addEL21Functions(expression, expression.getFunctions(), token);
        }
        return node;
    }

    //This method handles EL 2.1 Functions
    private void addEL21Functions (ELNode expr, Set<ELFunction> functions, IToken token)
    {
        // Checks each EL function against the library of its prefix. The key "prefix:local:uri"
        // caches a status in dirset. A class that fails to load is marked MISSINGCLASS and
        // reported at every later use; a successful load records nothing, so the class is loaded
        // again on the function's next use. Functions missing from the library are reported.
        if (expr == null)
        {
            return;
        }

        if ((functions!= null) && !functions.isEmpty())
        {
            for (ELFunction function : functions)
            {
                ITagLibraryFeature.ITagLibInfoEx lib = getTagLibraryFromPrefix(function.getPrefix(), token);

                FunctionInfoEx functionInfo = null;

                if(null != lib)
                {
                    functionInfo = ((FunctionInfoEx)lib.getTagLibraryInfo().getFunction(function.getLocalName()));
                }

                if (functionInfo != null)
                {
                    StringBuilder nameBuilder =  new StringBuilder();
                    nameBuilder.append(function.getPrefix()).append(":");
                    nameBuilder.append(function.getLocalName()).append(":");
                    nameBuilder.append(lib.getURI());
                    String funcName = nameBuilder.toString();

                    FunctionCheckStatus checkedStatus = dirset.getFunctionCheckedStatus(funcName);

                    if(checkedStatus == FunctionCheckStatus.CHECKEDOK)
                    {
                        continue;    
                    }
                    else if (checkedStatus == FunctionCheckStatus.UNCHECKED)
                    {
                        function.setFunctionInfo(functionInfo);

                        String className = functionInfo.getFunctionClass();
                        ClassLoader loader = getCPL().getClassLoader();
                        if (loader != null)
                        {
                            try
                            {
                                loader.loadClass(className);
                            }
                            catch (ClassNotFoundException e)
                            {
                               dirset.setFunctionCheckedStatus(funcName, FunctionCheckStatus.MISSINGCLASS);
                               addDiagnostic("jsp.directive.taglib.missing-class", token,
                                        new Object[]{ className, function.getPrefix() }, Diagnostic.Severity.ERROR);
                            }
                        }
                        continue;

                    }
                    else if (checkedStatus == FunctionCheckStatus.MISSINGCLASS)
                    {
                        addDiagnostic("jsp.directive.taglib.missing-class", token,
                                new Object[]{ functionInfo.getFunctionClass(), function.getPrefix() }, Diagnostic.Severity.ERROR);
                        continue;

                    }
                    else if (checkedStatus == FunctionCheckStatus.MISSINGMETHOD)
                    {
                        continue;

                    }
                }
                else
                {
                    addDiagnostic("jsp.directive.taglib.missing-function", token,
                            new Object[]{ function.getLocalName(), function.getPrefix() }, Diagnostic.Severity.ERROR);

                }

            }
            // In XML documents the function set is recorded once, whether or not every function
            // resolved.
            if (isXMLDocument())
                dirset.addMappedFunctions(functions);

        }
    }


    /**
     * Older EL variant. The class of the library's first function is loaded once per prefix and
     * the outcome is cached; nothing is cached when the CPL has no class loader. In XML documents,
     * each function matching a library function by name is moved from the input set to a mapped
     * set, which is then stored in dirset and on the expression.
     */
    private void addELFunctions(javelin.jsp.el.ELNode.Expression expr, Set functions, IToken token)
    {
        if (expr == null)
        {
            return;
        }
        boolean isXML = isXMLDocument();
        Set mappedFunctions = null;

        if (functions != null && !functions.isEmpty())
        {

            boolean foundFunctionMatch = false;

            if (isXML)
            {
                mappedFunctions = new HashSet(functions.size());
            }

            for (Iterator i = functions.iterator(); i.hasNext();)
            {
                FunctionELParseTreeVisitor.Function function = (FunctionELParseTreeVisitor.Function) i.next();
                ITagLibraryFeature.ITagLibInfoEx lib = getTagLibraryFromPrefix(function.getNamespace(), token);
                FunctionInfo[] functionInfos = lib == null ? null : lib.getTagLibraryInfo().getFunctions();

                if (functionInfos != null)
                {
                    if(functionInfos.length >0)
                    {
                        //run the check
                        NamespaceInfo nsInfo = dirset.getCheckedTagLibrary(function.getNamespace());
                        if(nsInfo!= null)
                        {
                           if(!nsInfo._classExistence)
                           {
                               addDiagnostic("jsp.directive.taglib.missing-class", token,
                                       new Object[]{ nsInfo._mappedClass, function.getNamespace() }, Diagnostic.Severity.ERROR);
                           }
                        }
                        else
                        {
                            String mappedClassName = functionInfos[0].getFunctionClass();
                            ClassLoader cl = getCPL().getClassLoader();
                            //Check for existence of this namespace mapped class in the project
                            boolean isExist = true;
                            if(cl!=null)
                            {
                                try
                                {
                                    cl.loadClass(mappedClassName);
                                }
                                catch(ClassNotFoundException e)
                                {
                                    addDiagnostic("jsp.directive.taglib.missing-class", token,
                                            new Object[]{ mappedClassName, function.getNamespace() }, Diagnostic.Severity.ERROR);

                                    isExist = false;
                                }
                                //put the namespace in the namespace checked map so that we don't check it again
                                dirset.putCheckedTagLibrary(function.getNamespace(), new NamespaceInfo(mappedClassName, isExist));
                            }
                        }
                    }
                    if (isXML)
                    {
                        for (int j = 0; j < functionInfos.length; j++)
                        {
                            if (function.getMethod().equals(functionInfos[j].getName()))
                            {
                                i.remove();
                                foundFunctionMatch = true;
                                function.setInfo(functionInfos[j]);
                                mappedFunctions.add(function);
                                break;
                            }
                        }
                    }
                }
            }
            if (isXML)
            {
                dirset.addMappedFunctions(mappedFunctions);
                expr.setFunctions(mappedFunctions);
            }
        }
    }

    /**
     * Null outside tag files, or when no tag-file info was found.
     */
    private ITagLibraryFeature.ITagInfoEx getTagFileTagInfo()
    {
        if (dirset.getTagFileInfo() != null)
            return dirset.getTagFileInfo().getTagInfoEx();
        return null;
    }
    
    /**
     * Cached outcome of loading a prefix's function class, reused by addELFunctions for later
     * functions with the same prefix.
     */
    private static class NamespaceInfo
    {
        final String _mappedClass;
        final Boolean _classExistence;

        private NamespaceInfo(String mappedClass, Boolean classExistence)
        {
            this._mappedClass = mappedClass;
            this._classExistence = classExistence;
        }
    }

    /**
     * Per-function check outcome kept in DirectiveSet; a function with no entry in the map counts
     * as UNCHECKED.
     */
    private static enum FunctionCheckStatus
    {
        UNCHECKED,
        CHECKEDOK,
        MISSINGCLASS,
        MISSINGMETHOD;
    }

    /*
              <jsp:directive.tag
                    attributes
                    {
                        display-name='"TaglibTestTag"' |
                         body-content='scriptless' |
                         small-icon='"smallTag.gif"' |
                         large-icon='"largeTag.gif"' |
                         description='"Test Tag"' |
                         example='"<quanta:tag />"' |
                         language='"java"' |
                         import='"java.util.List"' |
						 pageEncoding='"UTF8"' |
						 isELIgnored='"false"' 
                    }
              /> 
            */
        private void parseTagDirective(TagElement dir)
        {
            // Handles one tag directive in a tag file. A name repeated across tag directives is
            // skipped when its value matches and reported otherwise; import may repeat. Values are
            // written into the tag-file info. The language, import, encoding and EL attributes
            // reuse the page handlers with attrSeen false, since repeats were already checked
            // here.
            if (!dirset.isTagFile())
            {
                addDiagnostic("jsp.directive.tag.illegal",
                dir.getTag().name, null, Diagnostic.Severity.ERROR);
                return;
            }
            if(dirset.getTagFileInfo() == null)
            	return;
            
            ITagLibraryFeature.ITagInfoEx tagInfo = getTagFileTagInfo();
            for (TagNode.Attribute attr = dir.getTag().attrs; attr != null; attr = attr.next)
            {
                if (attr.name != null)
                {
                    String name = attr.getName();
                    String value = attr.getValue();

                    if (!name.equals("import"))
                    {
                        if (dirset.attrs.keySet().contains(name))
                        {
                            if (attr.getValue().equals(dirset.attrs.get(name)))
                            {
                                continue;
                            }
                            else
                            {
                                addRepeatedPageAttributeError(attr);
                                continue;
                            }
                        }
                        else
                            dirset.attrs.put(name, value);
                    }

                    if (attr.value == null)
                        addDiagnostic("jsp.directive.attr.null-value", attr.name, new Object[]{name},
                            Diagnostic.Severity.ERROR);
                    else if (name.equals("display-name"))
                        tagInfo.setDisplayName(value);
                    else if (name.equals("body-content"))
                    {
                        // body-content must be empty, tagdependent or scriptless, ignoring case.
                        if (value.equalsIgnoreCase("empty") | value.equalsIgnoreCase("tagdependent") | value.equalsIgnoreCase("scriptless"))
                        {
                            tagInfo.setBodyContent(value);
                        }
                        else
                        {
                            addDiagnostic("jsp.directive.tag.invalid.body-content", attr.name, null,
                            Diagnostic.Severity.ERROR);
                        }
                    }
                    else if (name.equals("dynamic-attributes"))
                    {
                    	// An invalid dynamic-attributes name ends processing of the whole
                    	// directive.
                    	if(isValidAliasAttribute(value, getTagFileTagInfo(), attr.name))
						{                
	                        tagInfo.setHasDynamicAttributes(true);
	                        dirset.getTagFileInfo().setDynamicAttributeMapName(value);
						}
						else
							return;
                    }
                    else if (name.equals("small-icon"))
                        tagInfo.setSmallIcon(value);
                    else if (name.equals("large-icon"))
                        tagInfo.setLargeIcon(value);
                    else if (name.equals("description"))
                        tagInfo.setInfoString(value);
                    else if (name.equals("example"))
                    {
                        // accepted but not used
                    }
                    else if (name.equals("language"))
                        parsePageLanguageDirective(value, attr, false);
                    else if (name.equals("import"))
                        parsePageImportDirective(value, attr, dir);
                    else if (name.equals("pageEncoding"))
                        parsePageEncodingDirective(value, attr, false);
                    else if (name.equals("isELIgnored"))
                        parsePageIsELIgnoredDirective(value, attr, false);
                    else if (name.equals("deferredSyntaxAllowedAsLiteral"))
                        parsePageDeferredSyntaxAllowedAsLiteral(value, attr, false);
                    else if (name.equals("trimDirectiveWhitespaces"))
                        parsePageTrimDirectiveWhitespaces(value, attr, false);
                    else
                    {
                        addDiagnostic("jsp.directive.attr.unknown", attr.name,
                            new Object[]
                            { name
                            }, Diagnostic.Severity.ERROR);
                    }
                }
            }
        }

        
        /*
            <jsp:directive.attribute
                attribute
                {
                    name='"user"' |
                    required='"true"' |
                    fragment='"false"' |
                    rtexprvalue='"false"' |
                    deferredValue='"true"'|
                    deferredValueType='"java.lang.String"'|
                    deferredMethod='"true"'|
                    deferredMethodSignature='"Object getData()"'|
                    type='"com.beasys.User"' |
                    description='"user"'
                }
            />
        */
        private void parseAttributeDirective(TagElement dir)
        {
        	// Builds one TagAttrInfoEx from an attribute directive in a tag file. The defaults are
        	// rtexprvalue true and type java.lang.String, and deferred attributes are accepted
        	// only under JSP 2.1. An invalid name stops processing. A name already declared by an
        	// earlier attribute directive is reported and not added.
        	TagNode.Tag tag = dir.getTag();
        	
			String attrName = null;
        	boolean required = false;
        	boolean fragment = false;
        	boolean rtexprvalue = true;
        	boolean deferredValue = false;
        	boolean deferredMethod = false;
        	
        	boolean deferredValueDeclared = false;
        	boolean deferredMethodDeclared = false;
        	boolean deferredValueTypeDeclared = false;
        	boolean deferredMethodSignatureDeclared = false;

        	String deferredValueType = "java.lang.String";
        	String deferredMethodSignature = null;
 
        	String type = "java.lang.String";
        	String description = null;     
        	        	
        	TagNode.Attribute typeAttr = null;
        	TagNode.Attribute rtexprAttr = null;
        	
			// check for dirset, ITagInfoEx etc
        	if (!dirset.isTagFile())
            {
                addDiagnostic("jsp.directive.attribute.illegal",
                tag.name, null, Diagnostic.Severity.ERROR);
                return;
            }
            if(dirset.getTagFileInfo() == null)
            	return;
            
            ITagLibraryFeature.ITagInfoEx tagInfo = getTagFileTagInfo();
                   	
        	for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
            {
                if (attr.name != null)
                {
                    String name = attr.getName();
    
                    if (attr.value == null)
                        addDiagnostic("jsp.directive.attr.null-value", attr.name, new Object[]{name},
                            Diagnostic.Severity.ERROR);
                    else
                    {
         				String value = attr.getValue();
                        if (name.equals("name"))
                        {
                            if (!isValidNameAttribute(value, getTagFileTagInfo(), attr.name))
							{
								//Abort, we have diagnostics on attribute name
								return;
							}
                            attrName = value;
                        }
                        else if (name.equals("required"))
                            required = parseBoolean(value, attr.name, false);
                        else if (name.equals("fragment"))
                            fragment = parseBoolean(value, attr.name, false);
                        else if (name.equals("rtexprvalue"))
                        {
                        	rtexprAttr = attr;
                            rtexprvalue = parseBoolean(value, attr.name, true);             
                        }
                        else if (name.equals("deferredValue"))
                        {
                            if (dirset._isJsp2Dot1) 
                            {
                                deferredValueDeclared = true;
                                deferredValue = parseBoolean(value, attr.name, true);
                            }
                            else
                                addDiagnostic("jsp.directive.attr.invalid-Jsp-Version", attr.name, new Object[]{name}, Diagnostic.Severity.ERROR);                                 
                        }
                        else if (name.equals("deferredValueType"))
                        {
                            if (dirset._isJsp2Dot1) 
                            {
                                deferredValueTypeDeclared = true;
                                deferredValueType = value;
                            }
                            else
                                addDiagnostic("jsp.directive.attr.invalid-Jsp-Version", attr.name, new Object[]{name}, Diagnostic.Severity.ERROR);                                 
                        }
                        else if (name.equals("deferredMethod"))
                        {
                            if (dirset._isJsp2Dot1) 
                            {
                            	deferredMethodDeclared = true;
                                deferredMethod = parseBoolean(value, attr.name, true);             
                            } 
                            else
                                addDiagnostic("jsp.directive.attr.invalid-Jsp-Version", attr.name, new Object[]{name}, Diagnostic.Severity.ERROR);                                 
                        }
                        else if (name.equals("deferredMethodSignature"))
                        {
                            if (dirset._isJsp2Dot1) 
                            {
                            	deferredMethodSignatureDeclared = true;
                                deferredMethodSignature = value;             
                            }
                            else
                                addDiagnostic("jsp.directive.attr.invalid-Jsp-Version", attr.name, new Object[]{name}, Diagnostic.Severity.ERROR);                                 
                        }
                        else if (name.equals("type"))
                        {
                        	typeAttr = attr;
                        	type = value;
                        }
                        else if (name.equals("description"))
                            description = value;
                        else
                            addDiagnostic("jsp.directive.attr.unknown", attr.name,
                                new Object[]
                                { name
                                }, Diagnostic.Severity.ERROR);
                    }
    			}
    		}             
            
            if (attrName == null)
                addDiagnostic("jsp.directive.attr.missing", tag.name, 
                    new Object[] { "name" }, Diagnostic.Severity.ERROR);
            else
            {
        		// Fragments get the type javax.servlet.jsp.tagext.JspFragment; giving type or
        		// rtexprvalue alongside fragment is reported.
        		if (fragment)
                {
	        		if (typeAttr == null)
	        		{
	                    type = "javax.servlet.jsp.tagext.JspFragment";
	        		}
	        		else
	                    addDiagnostic("jsp.directive.attribute.fragment-type-specified",
	                            typeAttr.name, null, Diagnostic.Severity.ERROR);
					
					if (rtexprAttr != null)
	                    addDiagnostic("jsp.directive.attribute.fragment-rtexpr-specified",
	                            rtexprAttr.name, null, Diagnostic.Severity.ERROR);
                }
                
		        // Only an explicitly given type is checked against the primitive names, and those
		        // include void.
		        if (typeAttr!= null && isPrimitiveType(type))
		        {
					// cannot set type to be primitive
		            addDiagnostic("jsp.directive.attribute.type-primitive", typeAttr.name, null, Diagnostic.Severity.ERROR);
		        }
		        else
		        {
                    if (dirset._isJsp2Dot1)
                    {
                        // rules for `deferredMethod` and `deferredValue`
                        if(deferredMethod && deferredValue)
                            addDiagnostic("jsp.directive.attribute.deferredValue-deferredMethod-conflict", tag.name, null, Diagnostic.Severity.ERROR);
                        if(deferredMethodSignatureDeclared && deferredMethodDeclared && !deferredMethod)
                            addDiagnostic("jsp.directive.attribute.deferredMethod-declare-conflict", tag.name, null, Diagnostic.Severity.ERROR);
                        if(deferredValueTypeDeclared && deferredValueDeclared && !deferredValue)
                            addDiagnostic("jsp.directive.attribute.deferredValue-declare-conflict", tag.name, null, Diagnostic.Severity.ERROR);
                        
                        // Under JSP 2.1, a declared signature alone implies deferredMethod and a
                        // declared type alone implies deferredValue, with defaults
                        // java.lang.Object and "void methodname()"; either one makes rtexprvalue
                        // false. For example, giving only deferredValueType="java.util.Date"
                        // yields deferredValue true with that type.
                        if(deferredMethodSignatureDeclared && !deferredMethodDeclared)
                            deferredMethod = true;
                        if(deferredValueTypeDeclared && !deferredValueDeclared)
                            deferredValue = true;
                        // defaults for `deferredValueType` and `deferredMethodSignature`
                        if (!deferredValueTypeDeclared && deferredValue)
                            deferredValueType = "java.lang.Object";
                        if(!deferredMethodSignatureDeclared && deferredMethod)
                            deferredMethodSignature = "void methodname()";                            

                        if(deferredValue || deferredMethod)
                        	rtexprvalue = false;
                    }
		        
					if (dirset._tagAttributes.contains(attrName))
			            addDiagnostic("jsp.directive.attr.duplicate", tag.name,
			                    new Object[] { attrName }, Diagnostic.Severity.ERROR);	
					else
					{
						tagInfo.addAttribute(new TagAttrInfoEx(attrName, required, type, null,
                                rtexprvalue, fragment, description, deferredValue,
                                deferredMethod, deferredValueType, deferredMethodSignature));
						dirset._tagAttributes.add(attrName);
					}
		        }
            }        		
		}
        
        /**
         * Rejects a name equal to the dynamic-attributes map name or to any variable's name-given.
         */
        private boolean isValidNameAttribute(String value, ITagLibraryFeature.ITagInfoEx tagInfo, IToken first)
		{
			// Check for duplicate between dynamic-attrs and name attribute of attribute directive
			if (dirset.getTagFileInfo().getDynamicAttributeMapName() != null 
				&& dirset.getTagFileInfo().getDynamicAttributeMapName().equals(value))
			{
				addDiagnostic("jsp.directive.attribute.name-duplicate-specified",
                	first, null, Diagnostic.Severity.ERROR);					 		
				//Abort, we have diagnostics on attribute name
				return false;
			}

			// Check for duplicate between name-given of variable directive and name attribute of attribute directive
			TagVariableInfo[] vars = tagInfo.getTagVariableInfos();
			for (int i = 0; i < vars.length; i++)
			{
				if (vars[i].getNameGiven() != null && vars[i].getNameGiven().equals(value))		
				{
					addDiagnostic("jsp.directive.attribute.name-duplicate-specified",
	                	first, null, Diagnostic.Severity.ERROR);					 		
					//Abort, we have diagnostics on attribute name
					return false;
				}
			}			
			
			return true;
		
		}
        
        /*
            <jsp:directive.variable
                attribute
                {
                    name-given='"title"' |
                    name-from-attribute='"attr1"' |
                    alias='"title"' |
                    variable-class='"java.lang.String"' |
                    declare='"true"'|
                    scope='"NESTED"'
                    description='"title"'
                }
                />
        */
        private void parseVariableDirective(TagElement dir)
        {
        	// Builds one TagVariableInfo from a variable directive in a tag file. Exactly one of
        	// name-given and name-from-attribute must be set, name-from-attribute values must be
        	// unique across directives, and alias requires name-from-attribute. Scope defaults to
        	// NESTED, and unrecognised scope values keep that default. The variable is registered
        	// under name-given, or otherwise under alias.
        	TagNode.Tag tag = dir.getTag();
        	
        	String nameGiven = null;
        	String nameAttribute = null;
        	String alias = null;
        	String variableClass = "java.lang.String";
        	boolean declare = true;
        	int scope = VariableInfo.NESTED;
        	String description = null;        	
        	TagNode.Attribute aliasAttr = null;
        	
			// check for dirset, ITagInfoEx, etc
        	if (!dirset.isTagFile())
            {
                addDiagnostic("jsp.directive.variable.illegal",
                tag.name, null, Diagnostic.Severity.ERROR);
                return;
            }
            if(dirset.getTagFileInfo() == null)
            	return;
        	
            ITagLibraryFeature.ITagInfoEx tagInfo = getTagFileTagInfo();

			for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next)
            {
                if (attr.name != null)
                {
                    String name = attr.getName();
    
                    if (attr.value == null)
                        addDiagnostic("jsp.directive.attr.null-value", attr.name, new Object[]{name},
                            Diagnostic.Severity.ERROR);
                    else
                    {
         				String value = attr.getValue();
						if (name.equals("name-given"))
						{
							if (!isValidNameGivenAttribute(value, getTagFileTagInfo(), attr.name))
								return;
							nameGiven = value;
						}
						else if (name.equals("name-from-attribute"))
						{
							// Values seen so far are kept in dirset, so a second directive naming
							// the same attribute is refused.
							if (dirset._nameFromAttributes.contains(value))
							{
								addDiagnostic("jsp.directive.variable.name-from-attribute-specified",
	                				tag.name, null, Diagnostic.Severity.ERROR);								
								return;
								
							}
							nameAttribute = value;
							dirset._nameFromAttributes.add(value);
	                    }
	                    else if (name.equals("alias"))
	                    {
	                    	aliasAttr = attr;
	                    	alias = value;
	                    }
	                    else if (name.equals("variable-class"))
	                    		variableClass = value;
	                    else if (name.equals("declare"))
	                    		declare = parseBoolean(value, attr.name, true);
	                    else if (name.equals("scope"))
	                    {
                            if (value.equals("AT_BEGIN"))
	                    		scope = VariableInfo.AT_BEGIN;
                            else if (value.equals("AT_END"))
	                    		scope = VariableInfo.AT_END;
	                    }
	                    else if (name.equals("description"))
	                    		description = value;
	                    else
	                    {
	                        addDiagnostic("jsp.directive.attr.unknown", attr.name,
	                            new Object[]
	                            { name
	                            }, Diagnostic.Severity.ERROR);
	                    }
	                }
	            }
            }
            
            
            if (nameGiven == null && nameAttribute == null)
            {
				addDiagnostic("jsp.directive.variable.name-unspecified",
	                tag.name, null, Diagnostic.Severity.ERROR);	    	
				return;
	    	}
		   	else if (nameGiven != null && nameAttribute != null)
		   	{
				addDiagnostic("jsp.directive.variable.name-both-specified",
	                	tag.name, null, Diagnostic.Severity.ERROR);	    	
				return;
			}
			else if (aliasAttr != null)
			{
				if (nameAttribute == null)
				{
					addDiagnostic("jsp.directive.variable.alias-no-nameAttribute-specified",
						aliasAttr.name, null, Diagnostic.Severity.ERROR);	    	
					return;
				}
				else if (!isValidAliasAttribute(alias, getTagFileTagInfo(), aliasAttr.name))
						return;
			}

			// With name-from-attribute and no alias, this name is null.
			String name = nameGiven != null ? nameGiven : alias;
			if (dirset._tagVariables.contains(name))
			{
				addDiagnostic("jsp.directive.variable.already-specified",
				    tag.name, new Object[] { nameGiven }, Diagnostic.Severity.ERROR);
			}
			else
			{
				tagInfo.addVariable(new TagVariableInfo(name, nameAttribute, variableClass, declare, scope));
				dirset._tagVariables.add(name);
			}			
		}


        /**
         * Rejects a name-given equal to the dynamic-attributes map name or to a declared
         * attribute.
         */
        private boolean isValidNameGivenAttribute(String value, ITagLibraryFeature.ITagInfoEx tagInfo, IToken first)
		{
			// Check for duplicate between dynamic-attrs and name-given of variable directive
			if (dirset.getTagFileInfo().getDynamicAttributeMapName() != null 
				&& dirset.getTagFileInfo().getDynamicAttributeMapName().equals(value))
			{
				addDiagnostic("jsp.directive.variable.name-given-duplicate-specified",
                	first, null, Diagnostic.Severity.ERROR);					 		
				return false;
			}

			// Check for duplicate between name-given of variable directive and name attribute of attribute directive
			if (tagInfo.getAttributeEx(value) != null)
			{
				addDiagnostic("jsp.directive.variable.name-given-duplicate-specified",
                	first, null, Diagnostic.Severity.ERROR);					 		
				return false;
			}
				
			return true;
		}
        
		/**
		 * Rejects an alias equal to a declared attribute or to any variable's name-given.
		 */
		private boolean isValidAliasAttribute(String value, ITagLibraryFeature.ITagInfoEx tagInfo, IToken first)
		{
			// Check for duplicate between alias attribute of variable directive and name attribute of attribute directive
			if (tagInfo.getAttributeEx(value) != null)
			{
				addDiagnostic("jsp.directive.variable.alias-duplicate-specified",
                	first, null, Diagnostic.Severity.ERROR);					 		
				return false;
			}

			// Check for duplicate between alias attribute and name-given of variable directive
			TagVariableInfo[] vars = tagInfo.getTagVariableInfos();
			for (int i = 0; i < vars.length; i++)
			{
				if (vars[i].getNameGiven() != null && vars[i].getNameGiven().equals(value))		
				{
					addDiagnostic("jsp.directive.variable.alias-duplicate-specified",
	                	first, null, Diagnostic.Severity.ERROR);					 		
					return false;
				}
			}
						
			return true;
		}


		/**
		 * Uses an exact match against TYPE_KEYWORDS, so "Integer" and "int[]" are not treated as
		 * primitive.
		 */
		private boolean isPrimitiveType(String type)
		{
			for (int i = 0; i < TYPE_KEYWORDS.length; i++)
			{
				if (TYPE_KEYWORDS[i].equals(type))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Includes void, so an attribute type of void is refused as primitive.
		 */
		public static final String[] TYPE_KEYWORDS = {
			"boolean",
			"byte",
			"char",
			"double",
			"float",
			"int",
			"long",
			"short",
			"void"
		};
		
    
    /**
     * Decides XML mode for the file being scanned, using the include's display path when inside an
     * include. A jsp-config isXml value wins: true switches to XML, and false marks the file as
     * not XML so that a later jsp:root is reported. Without such a value, the .jspx and .tagx
     * extensions select XML.
     */
    protected void checkConfigForFile()
    {
        IJspConfigFeature config = getConfigFeature();
        String path = getIncludeInfo() == null ? getRelativePath() : getIncludeInfo().getFile().getDisplayPath();
        if (config!=null)
        {
            IJspConfigFeature.IJspConfigPropertySet set = config.findPropertySet(path);
            if (set!=null && set.getIsXml()!=null)
            {
                if (set.getIsXml())
					setXMLDoc();
				else
					_configIsNotXML = true;
                
                return;
            }
        }

		if (path.endsWith(".jspx") || path.endsWith(".tagx"))
			setXMLDoc();
    }

	/**
	 * The scanner flag applies to the current file; dirset records XML only for the main file.
	 */
	private void setXMLDoc()
	{
		getScanner().setXmlDoc(true);
		if (getIncludeInfo()==null)
			dirset._isXMLDocument = true;
	}

    /**
     * Only space, tab, CR and LF count as whitespace.
     */
    private boolean isWhitespace(Template template)
    {
        String strText = getText(template.getFirstToken(), template.getLastToken());
        for (int i = 0; i < strText.length(); i++)
        {
            char ch = strText.charAt(i);
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
                return false;
        }
        
        return true;
    }

    /**
     * After trimming, text that starts with "<!DOCTYPE" and ends with ">" counts as a DOCTYPE.
     */
    private boolean isDoctypeDecl(Template template)
    {
        String strText = getText(template.getFirstToken(), template.getLastToken()).trim();
        return strText.startsWith("<!DOCTYPE") && strText.endsWith(">");
    }


    /**
     * Reads from the current file's buffer, from the start of the first token to the end of the
     * last.
     */
    private String getText(IToken startToken, IToken endToken)
    {
        int start = startToken.getStartingOffset();
        int end = endToken.getEndingOffset();

        return getTokenStream().getTextBuffer().getText(start, end - start);
    }

    
    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                Analyzer/transition delegates                            //    
    /////////////////////////////////////////////////////////////////////////////////////////////
    protected IJspScriptLanguage getTagScriptLanguage(String language)
	{
		return getLanguage().getTagScriptLanguage(language); 
	}

    protected IJspScriptLanguage getScriptLanguage(String language)
	{
		return _analyzer.getLanguage().getScriptLanguage(language);
	}
	
    protected ILanguage getAttributeLanguage(String language)
	{
		return getLanguage().getAttributeLanguage(language); 
	}
	
    protected ILanguage getTemplateLanguage(String mime)
	{
		return getLanguage().getTemplateLanguage(mime); 
	}
	
	/**
	 * Looked up on the CPL at each call; callers check the result for null.
	 */
	protected ITagLibraryFeature getTagLibraryFeature()
	{
		return (ITagLibraryFeature)getCPL().getFeature(ITagLibraryFeature.class);	
	}

    protected IJspConfigFeature getConfigFeature()
	{
		return (IJspConfigFeature)_analyzer.getCPL().getFeature(IJspConfigFeature.class);
	}
    protected String getRelativePath()
	{	
        return getRelativePath(getFile());
	}
	
	protected URI getPath()
	{
		return getFile().getURI();
	}	

	protected ILanguage getELLanguage()
	{
        return getLanguage().getELLanguage();
	}

    /**
     * Resolves a path against the relative path of the file being scanned. For example, from
     * "/pages/a.jsp", "inc/b.jspf" resolves to "/pages/inc/b.jspf", and a path starting with "/"
     * stays as it is. Returns null for malformed URIs or when the resolved file does not exist.
     */
    protected String resolvePath(String path)
    {
        URI rel = null;
        URI main = null;

        try{
            rel = new URI(path);
            IFile file = _analyzer.getFile();
            IIncludeInfo info = getIncludeInfo();
            if(info!=null)
            {
                file = info.getFile();
            }
            main = new URI(getRelativePath(file));
        }
        catch(URISyntaxException ign)
        {
        }

        if ((main != null) && (rel != null))
        {
            URI resolved = main.resolve(rel);

            if (resolved == null)
            {
                return null;
            }
            else
            {
                String toRet = resolved.toString();

                if (fileExists(toRet))
                {
                	return toRet;
                }
            }
        }

        return null;
    }

    public IFile getIFileForPath(String path)
    {
    	return JspLanguageX.getIFileForPath(getCPL(), path);
    }
    
    /**
     * Null when the file has no path relative to the web application.
     */
    public String getRelativePath(IFile file)
    {
    	URI fileURI = file.getURI();
    	URI relative = JspLanguageX.getRelativePath(fileURI, getCPL());
    	if (relative != null)
    		return relative.toString();
    	return null;
    }

    public ICPL getCPL()
	{
		return _analyzer.getCPL();
	}
	
    /**
     * False when no file maps to the path.
     */
    protected boolean fileExists(String path)
    {
        IFile file = getIFileForPath(path);
        if (file == null)
        {
            return false;
        }
        return file.exists();
	}

	public IFile getFile()
	{
		return _analyzer.getFile();
	}

    public IJavelin getJavelin()
	{
		return getLanguage().getJavelin();
	}
    
    public JspLanguageX getLanguage()
	{
		return _analyzer.getLanguage();
	}
	  
    // IJspActionContext delegate
    public ITextBuffer getTextBuffer()
    {
        return getTokenStream().getTextBuffer();
    }
	  
    public IAst getAst()
    {
        return _ast;
    }
	
	
	/**
	 * Drops one leading slash before the lookup, then requires an existing directory.
	 */
	protected boolean directoryExists(String path)
    {
        if(path.startsWith("/"))
            path = path.substring(1);
        IFile file = getIFileForPath(path);
        if (file == null)
        {
            return false;
        }
        return file.exists() && file.isDirectory();
    }



    /**
     * Holds the Page; popFrame asserts that this frame is not removed.
     */
    protected Frame getRootFrame()
    {
        return frames.get(0);
    }

    protected Frame getTopFrame()
    {
        return frames.get(frames.size() - 1);
    }

	protected Page getPage()
	{
        return (Page)getRootFrame()._jspnode;
	}

	/**
	 * The innermost open node, which receives new children.
	 */
	protected JspParentNode getTopJspNode()
	{
        return getTopFrame()._jspnode;
	}

	/**
	 * Can be null, as in a frame pushed for a static include.
	 */
	protected IStructureAstNode getTopStructureNode()
	{
        return getTopFrame()._structureAstNode;
	}

    /**
     * Represents one open node of the tree. _jspnode receives children. _structureAstNode receives
     * structure children; setTemplateState can move it below _jspnode, and popStructureChildren
     * moves it back up. _templateState is opaque state for the template context.
     */
    private static class Frame
    {
        // infrastructure parse state
		final JspParentNode _jspnode;
		IStructureAstNode _structureAstNode;
        Object _templateState;

        private Frame(JspParentNode jspnode, IStructureAstNode structureAstNode, Object templateState)
        {
			_jspnode = jspnode;
            _structureAstNode = structureAstNode;
            _templateState = templateState;
        }
    }

    /**
     * An opened node is also its own structure parent.
     */
    void pushNode(JspParentNode node)
    {
        pushFrame(new Frame(node, node, null));
    }

    /**
     * Asserts that the new frame differs from the top one, carries no template state, and uses its
     * own node or nothing as its structure node.
     */
    void pushFrame(Frame frame)
    {
		Frame top = getTopFrame();
		assert (top = getTopFrame()) != null;
		assert top._jspnode != frame._jspnode;
		assert frame._structureAstNode == frame._jspnode || frame._structureAstNode == null;
		assert frame._templateState == null;
        frames.add(frame);
    }

    /**
     * Walks the structure node back up to the frame's own node, ending each node it passes at the
     * offset. For example, with node A and a structure node C under B under A, C and B get fake
     * last tokens, and the frame's structure node becomes A.
     */
    void popStructureChildren(int endingOffset)
    {
        Frame frame = getTopFrame();
        while (frame._structureAstNode != null && frame._structureAstNode != frame._jspnode)
        {
            frame._structureAstNode.setLastToken(new IStructureAstNode.FakeToken(endingOffset));
            frame._structureAstNode = frame._structureAstNode.getStructureParent();
        }
    }

    /**
     * Pops frames down to and including the node's frame. Nodes above it get a fake last token at
     * the offset; the node itself does not, because callers set its real end. For example, with
     * [Page, A, B], popNode(A) ends and pops B, pops A, then returns on reaching Page.
     */
    void popNode(JspParentNode node, int endingOffset)
    {
        assert inStack(node);
        boolean fFound = false;
        while (true)
        {
            Frame frame = getTopFrame();
            if (frame._jspnode == node)
                fFound = true;
            else if (fFound)
                return;
			popStructureChildren(endingOffset);
            if (frame._jspnode != node)
                frame._jspnode.setLastToken(new IStructureAstNode.FakeToken(endingOffset));
			popFrame();
        }
    }

    /**
     * Searches from the top of the stack; the assertion in popNode relies on it.
     */
    boolean inStack(JspParentNode node)
    {
        for (int i = frames.size() - 1; i >= 0; i--)
        {
            Frame frame = frames.get(i);
            if (frame._jspnode == node)
                return true;
        }
        return false;
    }

    /**
     * Asserts that the root frame is not the one removed.
     */
    void popFrame()
    {
        int last = frames.size() - 1;
        assert last > 0 : "popping frame at index " + last;
        frames.remove(frames.size() - 1);
    }

    Object getTemplateState()
    {
        return getTopFrame()._templateState;
    }

    boolean isAncestor(IStructureAstNode ancestor, IStructureAstNode child)
    {
        for (; child != null; child = child.getStructureParent())
            if (child == ancestor)
                return true;
        return false;
    }

    /**
     * In the main file, the template context may move the top frame's structure node down to a
     * structure descendant of the open node. Inside includes, only the state is stored.
     */
    void setTemplateState(IStructureAstNode structureParent, Object state)
    {
		if (getIncludeInfo() == null)
		{
			assert structureParent != null;
			assert isAncestor(getTopJspNode(), structureParent);
			getTopFrame()._structureAstNode = structureParent;
		}
        getTopFrame()._templateState = state;
    }

    /**
     * Reads the start of the file to pick a charset through EncodingHelper, using the file's
     * context encoding. I/O errors give null, and the stream is closed either way.
     */
    private String determineEncoding(IFile file)
    {
        InputStream is = null;
        try
        {
		    is = FS.getInputStream(file);
		    if (! is.markSupported())
			    is = new BufferedInputStream(is);

            JspEncoder contextEncoding = (JspEncoder)new JspEncoder().getContextEncoding(file, (IEncoding.Context) getCPL());

            return EncodingHelper.determineCharsetForReader(contextEncoding, is);
        }
        catch (IOException e)
        {
            /* This method should not throw an exception.  Any errors will be
            handled elsewhere. */
        }
	    finally 
	    {
            if (is != null) 
            {
			    try 
                {
				    is.close();
			    } 
                catch (IOException e)
                {
				    /* Ignore */
			    }
		    }
        }

        return null;
    }

    /**
     * Returns the encoding named by a byte order mark, or null when there is none or reading
     * fails.
     */
    private String determineEncodingFromBOM(IFile file)
    {
        InputStream is = null;
	    try
        {
            is = FS.getInputStream(file);

		    if (! is.markSupported())
			    is = new BufferedInputStream(is);

            JspEncoder contextEncoding = (JspEncoder)new JspEncoder().getContextEncoding(getFile(), (IEncoding.Context) getCPL());

            return EncodingHelper.getBomEncoding(contextEncoding, is);
        } 
        catch (FileNotFoundException e) 
        {
        } 
        catch (IOException e) 
        {
        } 
        finally
        {
            if (is != null) 
            {
			    try 
                {
				    is.close();
			    }
                catch (IOException e) 
                {
				    // ignore;
			    }
			}
        }
        return null;
    }

    /**
     * Set only from the main file's XML prolog.
     */
    private boolean _sawXMLPrologEncoding;
	/**
	 * Set when jsp-config declares the current file as not XML.
	 */
	private boolean _configIsNotXML;
    private String _xmlPrologEncoding;
    /**
     * Holds the charset detected for the main file, which is the fallback reader charset for
     * includes, and the BOM encoding, if any.
     */
    private String _detectedEncoding, _bomEncoding;
    /**
     * Page encoding from jsp-config, kept for comparison with pageEncoding directives and the BOM.
     */
    private String _configSetPageEncoding;

    /**
     * Scanner state for one file. The main file's frame has no include info and carries the AST's
     * token stream; include frames take their stream from the include info.
     */
    private static class ScannerFrame
    {
        // lexer parse state
        final JspScanner _scanner;

        final IIncludeInfo _includeInfo;
        final ITokenStream _tokenStream;

        private ScannerFrame(JspScanner scanner, IIncludeInfo includeInfo)
        {
            _scanner = scanner;
            _includeInfo = includeInfo;
            _tokenStream = null;
        }

        private ScannerFrame(JspScanner scanner, IIncludeInfo includeInfo, ITokenStream tokenStream)
        {
          _scanner = scanner;
          _includeInfo = includeInfo;
          _tokenStream = tokenStream;
        }

        ITokenStream getTokenStream()
        {
            return _includeInfo == null ? _tokenStream : _includeInfo.getTokenStream();
        }
    }

    /**
     * Asserts that the pushed frame has a different scanner, token stream and include info from
     * the top one.
     */
    void pushScannerFrame(ScannerFrame scannerframe)
    {
        ScannerFrame top = getTopScannerFrame();
        assert (top = getTopScannerFrame()) != null;
        assert top._scanner != scannerframe._scanner;
        assert top.getTokenStream() != scannerframe.getTokenStream();
        assert top._includeInfo != scannerframe._includeInfo;
        scannerframes.add(scannerframe);
    }

    void popScannerFrame()
    {
        int last = scannerframes.size() - 1;
        assert last > 0 : "popping frame at index " + last;
        scannerframes.remove(scannerframes.size() - 1);
    }


    // file whose analysis we share (page & its includes)
    JspAnalyzer _analyzer;
    // Stack used to build the AST and process the tokens
    protected final List<Frame> frames;
    /**
     * The root entry is the main file; each static or implicit include adds an entry while its
     * text is scanned.
     */
    protected final List<ScannerFrame> scannerframes; // includes
    /**
     * The parse environment that parses nested regions and reads included files.
     */
    private final IAnalyzer.ILanguageParseEnvironment _env;
	
    /**
     * Null until a language directive or _parse creates it.
     */
    protected IJspScriptLanguage scriptLang;
    /**
     * Template language for template text; parseTemplate rebuilds it on first use.
     */
    private ILanguage templateLang;
    /**
     * Created fresh in jspParse and handed to the Page at the end of _parse.
     */
    protected DirectiveSet dirset;
    /**
     * Created together with the template language on the first template text.
     */
    private JspTemplateContext templateContext;
    /**
     * Fetched lazily by getTagLibInfo and jspParse.
     */
    private ITagLibraryFeature tagLibFeature;

    private final IAst    _ast;
    /**
     * Set when the main file reaches its end; codas may still be scanned before jspParse returns.
     */
    private boolean  _endOfWholeJsp = false;
    /**
     * Doctype values from jsp:output, compared across all jsp:output actions in the document.
     */
    private String _doctypeSystem = null;
    private String _doctypeRootElement = null;
    private String _doctypePublic = null;

	protected JspScanner getScanner()
	{
		return scannerframes.get(scannerframes.size() - 1)._scanner;
	}

	/**
	 * Null while the main file is being scanned.
	 */
	protected IIncludeInfo getIncludeInfo()
	{
		return getTopScannerFrame()._includeInfo;
	}

	protected ScannerFrame getTopScannerFrame()
	{
		return scannerframes.get(scannerframes.size() - 1);
	}

    /**
     * Token stream of the file being scanned, where most diagnostics are written.
     */
    public ITokenStream getTokenStream()
    {
        return getTopScannerFrame().getTokenStream();
    }

    protected ScannerFrame getRootScannerFrame()
    {
        return scannerframes.get(0);
    }

    /**
     * Directive values gathered during the parse and exposed through IJspDirectives. Fields start
     * at their default values and are overwritten as directives are parsed.
     */
    static class DirectiveSet implements IJspDirectives
    {
		/**
		 * Null when no extends attribute was parsed.
		 */
		public IJspDirectives.IDirectiveInfo getExtends()
		{
		    if (extendz == null)
		        return null;
		    return new DirectiveInfo(extendz, extendsInclude);
		}
	    
		/**
		 * imports and importsIncludes are appended together, so index i pairs an import with its
		 * include info.
		 */
		public IJspDirectives.IDirectiveInfo[] getImports()
		{
		    IJspDirectives.IDirectiveInfo[] result = new IJspDirectives.IDirectiveInfo[imports.size()];
		    int size = imports.size();
		    for (int i = 0; i < size; i++)
		        result[i] = new DirectiveInfo(imports.get(i), importsIncludes.get(i));
		    return result;
		}

        public IIncludeInfo[] getImportIncludes()
        {
            return importsIncludes.toArray(new IIncludeInfo[0]);
        }

		public List getOutputActions()
		{
			return outputActions;
		}
	    
		public String[] getSourceDependencies()
		{
			return (String[])sourceDependencies.toArray(new String[sourceDependencies.size()]);
		}
		
		public void addSourceDependency(String relativePath)
		{
			sourceDependencies.add(relativePath);
		}
		
		public boolean isSessionAware()
		{
			return session;
		}
    
		public int getBufferSize()
		{
			return bufferSize;
		}
    
		public boolean isAutoFlushed()
		{
			return autoFlush;
		}
    
		public boolean isThreadSafe()
		{
			return isThreadSafe;
		}
    
		public String getInfo()
		{
			return info;
		}
    
		public boolean isErrorPage()
		{	
			return isErrorPage;
		}
    
		public String getErrorPage()
		{
			return errorPage;
		}
    
		public String getContentType()
		{
			return contentType;
		}
    
		public String getPageEncoding()
		{
			return pageEncoding;
		}

        /**
         * Names set by page and tag directives, used to detect repeats across directives.
         */
        private Map attrs = new HashMap();

        /**
         * Default script language name, replaced by a language directive.
         */
        private String language = "java";
        /**
         * Nested script language, created on the first script region and fixed from then on.
         */
        private Language nestedLang = null;

        private ITokenStream extendz = null;
        private IIncludeInfo extendsInclude = null;

        /**
         * Empty rather than null so the repeat check in parsePageExtendsDirective can call equals.
         */
        private String extendzName = "";
        private List outputActions = null;
        private boolean _isTagFile;
		private ITagLibraryFeature.ITagFileInfoEx _tagFileInfo;
		private boolean _isELIgnored;
        private boolean _isDeferredSyntaxAllowedAsLiteral;
        private boolean _isTrimDirectiveWhitespaces;
		protected boolean _containsDoctypeDecl;
		/**
		 * Maps each attribute created from a jsp:attribute to the action that produced it.
		 */
		private Map _elementAttributes = new HashMap();
		private List mappedFunctions = new ArrayList();        
		private List _tagVariables;
		/**
		 * name-from-attribute values seen in variable directives.
		 */
		private Set _nameFromAttributes = new ArraySet();
		private List _tagAttributes;
		
        private ArrayList<ITokenStream> imports = new ArrayList<ITokenStream>();
        private ArrayList<IIncludeInfo> importsIncludes = new ArrayList<IIncludeInfo>();

        public List getTagAttributes()
        {
            return _tagAttributes;
        }
        
        public List getTagVariables()
        {
            return _tagVariables;
        }

        /**
         * Paths of included files and tag files this file depends on; as a set, it keeps each path
         * once.
         */
        private Set sourceDependencies = new ArraySet();

        private boolean session = true;
        /**
         * The default buffer is 8*1024 = 8192 bytes.
         */
        private int bufferSize = 8*1024;
        private boolean autoFlush = true;
        private boolean isThreadSafe = true;
        private String info = null;
        private boolean isErrorPage = false;
        private String errorPage = null;
        private String contentType = null;
        private String pageEncoding = null;

        /**
         * Insertion-ordered map from prefix to library: "jsp", then the empty directive prefix,
         * then libraries from taglib directives.
         */
        private Map _taglibs = new LinkedHashMap();
        private Map _undeclaredActionPrefix = new HashMap();
        /**
         * Per-prefix function-class check results used by addELFunctions.
         */
        private Map _taglibsChecked = new HashMap();
        /**
         * First library registered for each URI.
         */
        public Map _taglibsToValidate = new HashMap();
        
        /**
         * Created when the first status is stored.
         */
        private Map<String, FunctionCheckStatus> funcCheckMap;


        private boolean _isXMLDocument;

        /**
         * A later library with the same prefix replaces the earlier one in _taglibs, while
         * _taglibsToValidate keeps the first library seen for each URI.
         */
        private void addTagLibrary (ITagLibraryFeature.ITagLibInfoEx taglib)
        {
            if(taglib!=null)
            {
                _taglibs.put(taglib.getPrefixString(), taglib);
                if(!_taglibsToValidate.containsKey(taglib.getURI()))
                    _taglibsToValidate.put(taglib.getURI(), taglib);
            }
        }
        
        private void putCheckedTagLibrary(String prefix, NamespaceInfo nsInfo)
        {
            if(prefix!= null)
            _taglibsChecked.put(prefix, nsInfo);
        }
        
        private NamespaceInfo getCheckedTagLibrary(String prefix)
        {
            return (NamespaceInfo)_taglibsChecked.get(prefix);
        }
        
        /**
         * Returns UNCHECKED for names that have no stored status.
         */
        public FunctionCheckStatus getFunctionCheckedStatus (String funcName)
        {
            if(funcCheckMap == null)
                return FunctionCheckStatus.UNCHECKED;
            
            FunctionCheckStatus result = funcCheckMap.get(funcName);
            if(result == null)
            {
                return FunctionCheckStatus.UNCHECKED;
            }
            else
            {
                return result;
            }
        }
        
        public void setFunctionCheckedStatus (String funcName, FunctionCheckStatus status)
        {
            if(funcCheckMap == null)
            {
                funcCheckMap = new HashMap<String, FunctionCheckStatus>();

            }
            funcCheckMap.put(funcName, status);
        }
        
        public Map getTagLibraries()
        {
            return _taglibs; 
        }
		
		public boolean isTagFile()
		{
			return _isTagFile;
		}
		
		/**
		 * Null for files that are not tag files, even if info was stored.
		 */
		public ITagLibraryFeature.ITagFileInfoEx getTagFileInfo()
		{
			if (!isTagFile())
				return null;
			return _tagFileInfo;
		}
		
		public boolean isELIgnored()
		{
			return _isELIgnored;
		}
		
		public Map getElementAttributes()
		{
			return _elementAttributes;
		}
        
		/**
		 * The first setOmitXmlDeclaration call wins, and later calls are ignored.
		 */
		private boolean _omitXmlDeclaration = true;
		private boolean _omitXmlDeclarationSet = false;

        public boolean getOmitXmlDeclaration()
        {
			return _omitXmlDeclaration;
        }

		public void setOmitXmlDeclaration(boolean omit)
		{
			if (_omitXmlDeclarationSet)
				return;
				
			_omitXmlDeclaration = omit;
			_omitXmlDeclarationSet = true;
		}
		
		private boolean _isScriptingInvalid = false;
		
		public boolean isScriptingInvalid()
		{
			return _isScriptingInvalid;
		}
        
        public boolean isDeferredSyntaxAllowedAsLiteral()
        {
            return _isDeferredSyntaxAllowedAsLiteral;
        }
        
        public boolean isTrimDirectiveWhitespaces()
        {
            return _isTrimDirectiveWhitespaces;
        }

		public boolean isXMLDocument()
		{
			return _isXMLDocument;
		}
		
		// stores each set of functions mapped during parsing once
		public void addMappedFunctions(Set functions)
		{
			if (!mappedFunctions.contains(functions))
				mappedFunctions.add(functions);
		}
		
		public List getMappedFunctions()
		{
			return mappedFunctions;
		}
		
        /**
         * Pairs a parsed directive value's token stream with the include it came from.
         */
        private static final class DirectiveInfo implements IJspDirectives.IDirectiveInfo
        {
            private final ITokenStream _ts;
            private final IIncludeInfo _include;

            private DirectiveInfo(ITokenStream tokenStream, IIncludeInfo includeInfo)
            {
                _ts = tokenStream;
                _include = includeInfo;
            }

            public ITokenStream getTokenStream()
            {
                return _ts;
            }
				
            public IIncludeInfo getIncludeInfo()
            {
                return _include;
            }
        }

		/**
		 * Whether JSP 2.1 rules apply; it starts from the web application version and may be
		 * changed by tag-file info or jsp:root.
		 */
		private boolean _isJsp2Dot1 = false; 
	    public boolean isJsp2Dot1() 
	    { 
	        return _isJsp2Dot1; 
	    } 

	    /**
	     * True once any variable directive has used name-from-attribute.
	     */
	    public boolean containsNameFromAttributes() 
	    { 
	        return _nameFromAttributes.size()>0; 
	    } 
	}

}
