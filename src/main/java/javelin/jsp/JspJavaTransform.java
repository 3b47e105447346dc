/*
 * Writes the Java source of a servlet from a parsed JSP page, through the IJspScriptTransform
 * hooks that the transform context calls. addBeforePage opens the package and class, the
 * declaration hooks add class-level helpers, and addBeforeServiceElements opens _jspService and
 * its try block. The element, action and tag hooks then append statements until
 * addAfterServiceElements and addAfterPage close them. All text goes through the context's append
 * calls, so every block one hook opens must be closed by its partner hook in the same nesting
 * order. Fields carry state between hooks: whether the EL function mapper exists, how many
 * fragment bodies and jsp:attribute locals have been numbered, and whether a jsp:param is inside
 * include or forward.
 */
package javelin.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.IJspCompilerOptions;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.languages.jsp.IJspScriptTransform;
import com.bea.languages.jsptransition.ILangNode;
import com.sun.mirror.declaration.TypeDeclaration;

import java.beans.PropertyDescriptor;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.el21.ELFunction;
import javelin.jsp.tag.TagNode;
import javelin.jsp.utils.JavaTransformUtils;

/**
 * Writes a JSP page as the Java source of its servlet class: the page's package and class named
 * by {@link JavaTransformUtils}, the implicit objects in _jspService, declarations at class level,
 * scriptlets inline, expressions through out.print, template text as static blocks, EL through
 * the page context's ExpressionEvaluator and custom tags through their handler classes.
 * TagFileJavaTransform writes tag files on top of it.
 */
public class JspJavaTransform implements IJspScriptTransform {

    /**
     * Package root for generated classes when the compiler options give no packagePrefix; it is
     * package-private, so other classes in javelin.jsp can read it.
     */
    static final String DEFAULT_PACKAGE_PREFIX = "jsp_servlet";

    /**
     * Namespace of the standard actions. isWellKnown compares a URI's string form with it exactly,
     * so any other spelling of the URI does not match.
     */
    private static final String JSP_URI = "http://java.sun.com/JSP/Page";

    /**
     * Receives every piece of generated text and answers lookups for variables, types, properties
     * and conversions. It also calls back for nested content such as fragment bodies, attribute
     * fragments and jsp:attribute values.
     */
    protected final IJspScriptTransform.ITransformContext context;
    /**
     * Set by setDirectives before the page hooks run; the page-level hooks dereference it without
     * a null check.
     */
    protected IJspDirectives directives;

    /** The file's path relative to the web application root, e.g. "dir/index.jsp". */
    protected final String _fileRelative;

    /**
     * Knows which template texts were declared as shared blocks, so addTemplate can write a call
     * to _jsp_writeBlock instead of repeating a literal.
     */
    private final JspOptimizedSection _section = new JspOptimizedSection();
    /** Set when the class declares the EL function mapper _jsp_fnmap. */
    private boolean _hasFunctions;
    /** The number of body fragments handed to the fragment helper so far. */
    private int _fragmentCount;
    /** The number of generated locals that hold a jsp:attribute body. */
    private int _attrCount;
    /** The String locals that hold jsp:attribute bodies, by attribute. */
    private final Map _elementLocals = new HashMap();
    /** Set between the start and the end of jsp:include and jsp:forward, where jsp:param adds to _jsp_params. */
    private boolean _inParams;
    /** The depth of fragment bodies being written. */
    private int _inFragment;

    /**
     * _fileRelative is computed once here. It is the path relative to the web application root
     * when JspLanguageX can resolve it, and otherwise the file URI's own path.
     */
    public JspJavaTransform(IJspScriptTransform.ITransformContext context) {
        this.context = context;
        URI rel = JspLanguageX.getRelativePath(context.getFile().getURI(), context.getCPL());
        _fileRelative = rel != null ? rel.toString() : context.getFile().getURI().getPath();
    }

    public void setDirectives(IJspDirectives directives) {
        this.directives = directives;
    }

    //---------------------------------------------------------------- page and class

    public void addBeforePage() {
        // getFullClassName maps the relative path to a qualified class name under the package
        // prefix. The last dot splits that name into the package and the simple class name; for
        // example, a.b.C gives package a.b and class C.
        String fullName = JavaTransformUtils.getFullClassName(_fileRelative, false, getPackagePrefix(context.getCPL()));
        int dot = fullName.lastIndexOf('.');

        addName("package");
        append(fullName.substring(0, dot));
        append(";");
        appendNewline();
        addImports();
        // The context learns the generated class name before any of the class body is written.
        context.setTransformedClassName(fullName);
        // Only an explicit pageEncoding changes the context's encoding; otherwise the context
        // keeps the encoding it already had.
        if (directives.getPageEncoding() != null)
            context.setEncoding(directives.getPageEncoding());

        appendNewline();
        append("public final class ");
        append(fullName.substring(dot + 1));
        append(" extends ");
        IJspDirectives.IDirectiveInfo ext = directives.getExtends();
        if (ext != null) {
            // An extends directive is copied from its own token stream, with its include info,
            // rather than written as a plain string.
            context.getCompositeFileBuilder().appendRegion(ext.getTokenStream(), ext.getIncludeInfo());
        } else {
            // Without an extends directive, the superclass compiler option takes precedence over
            // HttpServlet. convertClassName turns a binary nested name such as a.B$C into source
            // form.
            String superclass = getCompilerOption("superclass");
            append(superclass != null ? convertClassName(superclass) : "javax.servlet.http.HttpServlet");
        }
        // A page whose directives say it is not thread safe gets the SingleThreadModel marker
        // interface, which is the servlet API's way to ask for one request at a time per instance.
        if (!directives.isThreadSafe())
            append(" implements javax.servlet.SingleThreadModel");
        append(" ");
        appendOpenCurlyBrace();
        appendNewline();
    }

    /**
     * Closes the class brace that addBeforePage opened, after every member has been written.
     */
    public void addAfterPage() {
        appendCloseCurlyBrace();
        appendNewline();
    }

    /**
     * The imports every page has (JSP.11.2), then the page directives' imports.
     */
    protected void addImports() {
        // Three wildcard imports come first, so that page directive imports add to them.
        String[] implicit = { "javax.servlet.*", "javax.servlet.http.*", "javax.servlet.jsp.*" };
        for (int i = 0; i < implicit.length; i++)
            line("import " + implicit[i] + ";");

        // Each import directive becomes one import statement. addName writes the keyword and a
        // space, the directive's token region follows, and line ends the statement.
        IJspDirectives.IDirectiveInfo[] imports = directives.getImports();
        for (int i = 0; i < imports.length; i++) {
            addName("import");
            context.getCompositeFileBuilder().appendRegion(imports[i].getTokenStream(), imports[i].getIncludeInfo());
            line(";");
        }
    }

    public void addBeforeDeclarations() {
        // getServletInfo is overridden only when the page has an info directive; otherwise the
        // superclass version stays in place.
        if (directives.getInfo() != null) {
            open("public java.lang.String getServletInfo() ");
            append("return ");
            addStringLiteral(directives.getInfo());
            line(";");
            close();
        }
        // These class-level helpers come before the page's own declarations: _releaseTags, the
        // staleness check and then the template block support from JspOptimizedSection.
        addReleaseTags();
        addStaticIsStale();
        JspOptimizedSection.genBlockMethod(this, directives);
    }

    /**
     * Declares the mapper of the EL functions of the page's tag libraries, when there are any.
     */
    public void addAfterDeclarations() {
        appendNewline();
        Map taglibs = directives.getTagLibraries();
        // Every function of every page tag library is mapped under the prefix the page bound that
        // library to. A library without info, or without functions, is skipped.
        for (Iterator it = taglibs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ITagLibraryFeature.ITagLibInfoEx lib = (ITagLibraryFeature.ITagLibInfoEx) entry.getValue();
            TagLibraryInfo info = lib == null ? null : lib.getTagLibraryInfo();
            FunctionInfo[] functions = info == null ? null : info.getFunctions();
            if (functions == null)
                continue;
            for (int i = 0; i < functions.length; i++)
                addFunctionMapping((String) entry.getKey(), functions[i]);
        }
        // A JSP document declares its libraries by xmlns: its functions are the ones its EL uses.
        if (directives.isXMLDocument()) {
            // mapped holds prefix:name pairs, so a function that the EL uses many times is mapped
            // only once. A function without FunctionInfo has no signature or class to map, and is
            // skipped.
            Set mapped = new HashSet();
            for (Iterator it = directives.getMappedFunctions().iterator(); it.hasNext(); ) {
                for (Iterator f = ((Set) it.next()).iterator(); f.hasNext(); ) {
                    ELFunction function = (ELFunction) f.next();
                    if (function.getFunctionInfo() != null
                            && mapped.add(function.getPrefix() + ":" + function.getLocalName()))
                        addFunctionMapping(function.getPrefix(), function.getFunctionInfo());
                }
            }
        }
        // addFunctionMapping opened a static initializer on its first call, and it is closed only
        // here, after every mapping is in. When no function was found, nothing was opened and
        // nothing is closed.
        if (_hasFunctions)
            close();
    }

    /**
     * Maps prefix:name to the function's method, from a signature such as
     * "java.lang.String concat(java.lang.String, java.lang.String)"; the first one declares the mapper.
     */
    private void addFunctionMapping(String prefix, FunctionInfo function) {
        // The first mapping declares the _jsp_fnmap field and opens the static block that holds
        // all the mapping calls. Later calls only add lines inside that block.
        if (!_hasFunctions) {
            _hasFunctions = true;
            line("private static final javelin.jsp.JspFunctionMapper _jsp_fnmap = javelin.jsp.JspFunctionMapper.getInstance();");
            open("static ");
        }
        // Worked example: for "java.lang.String concat(java.lang.String, java.lang.String)", head
        // becomes "java.lang.String concat" and method becomes "concat". The parameter text splits
        // into "java.lang.String" and " java.lang.String", which are trimmed below.
        String signature = function.getFunctionSignature();
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        String head = signature.substring(0, open).trim();
        String method = head.substring(head.lastIndexOf(' ') + 1);
        String[] params = signature.substring(open + 1, close).split(",");

        append("_jsp_fnmap.mapFunction(");
        addStringLiteral(prefix + ":" + function.getName());
        // The function class is trimmed, then converted from binary to source form. For example,
        // a.B$C becomes a.B.C.class.
        append(", " + convertClassName(function.getFunctionClass().trim()) + ".class, ");
        addStringLiteral(method);
        append(", new java.lang.Class[] {");
        String sep = " ";
        for (int i = 0; i < params.length; i++) {
            // A signature with no parameters splits "" into one empty entry. Skipping it leaves
            // the Class array empty, and sep makes sure only entries after the first get a comma.
            if (params[i].trim().length() == 0)
                continue;
            append(sep + convertClassName(params[i].trim()) + ".class");
            sep = ", ";
        }
        line(" });");
    }

    /**
     * Releases a tag handler and the classic handlers it is nested in, after an exception.
     */
    protected void addReleaseTags() {
        // The generated _releaseTags walks up from t through getParent. A SimpleTag is only
        // stepped past, while a classic Tag is released. Any exception from release is swallowed,
        // so the walk still reaches the outermost handler.
        open("private static void _releaseTags(javax.servlet.jsp.tagext.JspTag t) ");
        open("while (t != null) ");
        line("javax.servlet.jsp.tagext.JspTag parent = null;");
        open("if (t instanceof javax.servlet.jsp.tagext.SimpleTag) ");
        line("parent = ((javax.servlet.jsp.tagext.SimpleTag) t).getParent();");
        // The else-if is appended to the same line as the closing brace, so the two branches form
        // one if statement.
        appendCloseCurlyBrace();
        append(" else if (t instanceof javax.servlet.jsp.tagext.Tag) ");
        appendOpenCurlyBrace();
        appendNewline();
        line("parent = ((javax.servlet.jsp.tagext.Tag) t).getParent();");
        open("try ");
        line("((javax.servlet.jsp.tagext.Tag) t).release();");
        appendCloseCurlyBrace();
        append(" catch (java.lang.Exception ignore) ");
        appendOpenCurlyBrace();
        appendNewline();
        close();
        close();
        line("t = parent;");
        close();
        close();
    }

    /**
     * The class is stale when one of the files it was made from (web application paths) changed
     * after the class file did.
     */
    protected void addStaticIsStale() {
        // _jsp_sources lists the page first, then every source dependency. Each entry is forced to
        // start with '/', because ServletContext.getResource takes paths that begin with '/'.
        append("private static final java.lang.String[] _jsp_sources = { ");
        addStringLiteral("/" + _fileRelative);
        String[] deps = directives.getSourceDependencies();
        for (int i = 0; i < deps.length; i++) {
            append(", ");
            addStringLiteral(deps[i].startsWith("/") ? deps[i] : "/" + deps[i]);
        }
        line(" };");
        // In the generated check, a source that getResource cannot find, one modified after
        // classLastModified, or one whose connection throws IOException makes the class stale at
        // once. false is returned only after every source passes.
        open("public static boolean _staticIsStale(javax.servlet.ServletContext sc, long classLastModified) ");
        open("for (int i = 0; i < _jsp_sources.length; i++) ");
        open("try ");
        line("java.net.URL url = sc.getResource(_jsp_sources[i]);");
        line("if (url == null || url.openConnection().getLastModified() > classLastModified) return true;");
        appendCloseCurlyBrace();
        append(" catch (java.io.IOException e) ");
        appendOpenCurlyBrace();
        appendNewline();
        line("return true;");
        close();
        close();
        line("return false;");
        close();
    }

    //---------------------------------------------------------------- _jspService

    public void addBeforeServiceElements() {
        // _jspService declares the implicit objects in dependency order: the factory first, then
        // pageContext from the factory, then the others from pageContext.
        open("public void _jspService(javax.servlet.http.HttpServletRequest request, "
             + "javax.servlet.http.HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException ");
        line("javax.servlet.jsp.JspFactory _jspFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();");
        append("response.setContentType(");
        // The content type literal already carries a charset; see getContentType.
        addStringLiteral(getContentType());
        line(");");
        append("javax.servlet.jsp.PageContext pageContext = _jspFactory.getPageContext(this, request, response, ");
        // The error page is passed as a literal URL, or as the null literal when the page names
        // none.
        if (directives.getErrorPage() != null)
            addStringLiteral(directives.getErrorPage());
        else
            append("null");
        // The session flag, buffer size and autoflush flag from the directives are written as Java
        // literals straight into the getPageContext call.
        line(", " + directives.isSessionAware() + ", " + directives.getBufferSize() + ", " + directives.isAutoFlushed() + ");");
        // A page without session support has no session variable at all, so scriptlet code that
        // names session will not compile on such a page.
        if (directives.isSessionAware())
            line("javax.servlet.http.HttpSession session = pageContext.getSession();");
        line("javax.servlet.ServletContext application = pageContext.getServletContext();");
        line("javax.servlet.ServletConfig config = pageContext.getServletConfig();");
        line("javax.servlet.jsp.JspWriter out = pageContext.getOut();");
        line("java.lang.Object page = this;");
        // The exception variable exists only on error pages, where pageContext.getException
        // supplies the Throwable being handled.
        if (directives.isErrorPage())
            line("java.lang.Throwable exception = pageContext.getException();");
        // _activeTag follows the innermost running tag handler. addTagInit sets it, and the tag
        // end hooks reset it to the parent, so the outer catch knows which handlers to release.
        line("javax.servlet.jsp.tagext.JspTag _activeTag = null;");
        // Opens the try block that addAfterServiceElements closes; every page element is written
        // inside it.
        open("try ");
        // The XML declaration is written for any page whose directives do not ask to omit it. It
        // is the first output inside the try.
        if (!directives.getOmitXmlDeclaration())
            addXmlDeclaration();
    }

    /**
     * A SkipPageException (SKIP_PAGE, jsp:forward) ends the page quietly; any other exception
     * goes to the page context's error handling.
     */
    public void addAfterServiceElements() {
        // Closes the try opened in addBeforeServiceElements. The catch first releases the handler
        // chain still recorded in _activeTag.
        appendCloseCurlyBrace();
        append(" catch (java.lang.Throwable t) ");
        appendOpenCurlyBrace();
        appendNewline();
        line("_releaseTags(_activeTag);");
        line("if (!(t instanceof javax.servlet.jsp.SkipPageException)) pageContext.handlePageException(t);");
        appendCloseCurlyBrace();
        append(" finally ");
        appendOpenCurlyBrace();
        appendNewline();
        // The finally block returns the page context to the factory whether the page ended
        // normally, was skipped or failed. The two closes end the finally block and then the
        // method.
        line("_jspFactory.releasePageContext(pageContext);");
        close();
        close();
    }

    /**
     * Example: with charset UTF-8 this writes out.write("<?xml version=\"1.0\"
     * encoding=\"UTF-8\"?>\n");
     */
    protected void addXmlDeclaration() {
        append("out.write(");
        addStringLiteral("<?xml version=\"1.0\" encoding=\"" + getCharset() + "\"?>\n");
        line(");");
    }

    /** The content type with its charset (JSP.4.2): the page's, else text/html or text/xml. */
    private String getContentType() {
        // Examples: with no contentType and no pageEncoding, an ordinary page gets
        // "text/html;charset=ISO-8859-1". "text/xml; charset=UTF-8" is kept as it is, because the
        // charset search ignores case.
        String type = directives.getContentType();
        if (type == null)
            type = directives.isXMLDocument() ? "text/xml" : "text/html";
        if (type.toLowerCase().indexOf("charset=") < 0)
            type = type + ";charset=" + getCharset();
        return type;
    }

    /** The response charset: the content type's, else the page encoding, else the default. */
    private String getCharset() {
        // When the content type has a charset, the rest of the string after "charset=" is taken,
        // trimmed. For example, "text/html; charset=utf-8" gives "utf-8".
        String type = directives.getContentType();
        int idx = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        if (idx >= 0)
            return type.substring(idx + "charset=".length()).trim();
        if (directives.getPageEncoding() != null)
            return directives.getPageEncoding();
        return directives.isXMLDocument() ? "UTF-8" : "ISO-8859-1";
    }

    //---------------------------------------------------------------- scripting elements

    public void addBeforeScriptlet() {
    }

    /**
     * Scriptlet text is passed through unchanged, so neither scriptlet hook adds a wrapper.
     */
    public void addAfterScriptlet() {
    }

    /**
     * The expression text goes between this and addAfterExpression. out.print's overloads accept
     * any type the expression has.
     */
    public void addBeforeExpression() {
        append("out.print(");
    }

    /**
     * The end of the print call also ends the line, so the next element starts on a fresh line.
     */
    public void addAfterExpression() {
        line(");");
    }

    public void addBeforeDeclaration() {
    }

    /**
     * A newline after each declaration keeps the next declaration or member from running onto the
     * same line.
     */
    public void addAfterDeclaration() {
        appendNewline();
    }

    /** A scriptlet brace opens a scope for tag handler reuse. */
    public boolean isStartScope(IToken token) {
        // Only a token whose whole lexeme is a brace counts. A brace inside a string literal token
        // therefore never opens a scope.
        return "{".equals(token.getLexeme());
    }

    /**
     * The counterpart of isStartScope: a closing brace token ends the scope that tag handler reuse
     * was tracking.
     */
    public boolean isEndScope(IToken token) {
        return "}".equals(token.getLexeme());
    }

    /**
     * After a case label, default label or else the code that follows is a path of its own in
     * the same block, so a handler declared before it must not be reused there.
     */
    public boolean canReuseTagInstance(IToken token) {
        // Example: in "if (a) { ... } else <tag>", the else token makes this false, so a handler
        // declared before it is not reused on the else path. Any other token allows reuse.
        String lexeme = token.getLexeme();
        return !("case".equals(lexeme) || "default".equals(lexeme) || "else".equals(lexeme));
    }

    //---------------------------------------------------------------- template text and EL

    public void addTemplateDeclare(String text) {
        // The block is registered with JspOptimizedSection, and any declaration code goes out
        // through this transform.
        _section.declareBlock(this, text);
    }

    public void addTemplate(String text) {
        // Empty template text writes nothing, not even an empty write call.
        if (text.length() == 0)
            return;
        // getBlock answers non-null only for text that was declared as a block. Such text is
        // written by calling _jsp_writeBlock instead of as a literal.
        String block = _section.getBlock(text);
        if (block != null) {
            line("_jsp_writeBlock(out, " + block + ");");
        } else {
            append("out.write(");
            addStringLiteral(text);
            line(");");
        }
    }

    /**
     * Without an attribute the expression is template text and written to out; with one it is
     * the String value of an attribute the caller writes.
     */
    public void addELEvaluate(String expression, ILangNode node, ITransformAttribute attr) {
        // With no attribute, the EL value is written to out as template text. With an attribute,
        // only the expression is written and the caller supplies the code around it.
        if (attr == null) {
            append("out.write(");
            appendELValue(expression, "java.lang.String");
            line(");");
        } else {
            appendELValue(expression, "java.lang.String");
        }
    }

    /**
     * Writes an expression that evaluates the EL text (JSP 2.0 API) as the given type.
     */
    protected void appendELValue(String expression, String type) {
        // A type that boxedType changes is treated as primitive. The value is then evaluated as
        // the wrapper and unboxed with type + "Value()". Example for int and "${x}":
        // (((java.lang.Integer) pageContext.getExpressionEvaluator().evaluate("${x}",
        // java.lang.Integer.class, pageContext.getVariableResolver(), null)).intValue())
        String boxed = boxedType(type);
        boolean primitive = !boxed.equals(type);
        if (primitive)
            append("(");
        append("((" + boxed + ") pageContext.getExpressionEvaluator().evaluate(");
        addStringLiteral(expression);
        // _jsp_fnmap is passed only once _hasFunctions is set. Expressions written before
        // addAfterDeclarations mapped a function therefore get a null mapper.
        append(", " + boxed + ".class, pageContext.getVariableResolver(), " + (_hasFunctions ? "_jsp_fnmap" : "null") + "))");
        if (primitive)
            append("." + type + "Value())");
    }

    /**
     * Maps each of the eight primitive names to its wrapper class; any other name only has its '$'
     * signs converted.
     */
    private static String boxedType(String type) {
        if (type.equals("boolean"))
            return "java.lang.Boolean";
        if (type.equals("byte"))
            return "java.lang.Byte";
        if (type.equals("char"))
            return "java.lang.Character";
        if (type.equals("short"))
            return "java.lang.Short";
        if (type.equals("int"))
            return "java.lang.Integer";
        if (type.equals("long"))
            return "java.lang.Long";
        if (type.equals("float"))
            return "java.lang.Float";
        if (type.equals("double"))
            return "java.lang.Double";
        return convertClassName(type);
    }

    //---------------------------------------------------------------- standard actions

    public boolean isWellKnown(URI uri) {
        return JSP_URI.equals(uri.toString());
    }

    public void addActionEmpty(URI uri, String action, Map attributes) {
        // An empty jsp:element writes its start tag closed with "/>" and has no end half. Every
        // other empty action runs both halves with no body between them.
        if (action.equals("element")) {
            addElementStart(attributes, true);
            return;
        }
        addActionBefore(uri, action, attributes);
        addActionAfter(uri, action, attributes);
    }

    public void addActionBefore(URI uri, String action, Map attributes) {
        // useBean opens a block here that addActionAfter closes, so the action's body sits inside
        // it.
        if (action.equals("useBean")) {
            addUseBeanStart(attributes);
        } else if (action.equals("setProperty")) {
            addSetProperty(attributes);
        } else if (action.equals("getProperty")) {
            // getProperty writes nothing without both name and property.
            String name = getAttribute(attributes, "name", null);
            String property = getAttribute(attributes, "property", null);
            if (name == null || property == null)
                return;
            JspLibrary.Property prop = findBeanProperty(name, property);
            // The getter comes from the bean's introspected property when the bean's type is
            // known. Otherwise it is built from the property name: property "firstName" gives
            // out.print(name.getFirstName());
            String getter = prop != null && prop.getGetter() != null ? prop.getGetter().getSimpleName() : toGetterName(property);
            line("out.print(" + name + "." + getter + "());");
        } else if (action.equals("include") || action.equals("forward")) {
            // The brace makes _jsp_params local to this one action, so several includes or
            // forwards in the same method do not declare it twice.
            appendOpenCurlyBrace();
            appendNewline();
            line("java.lang.StringBuilder _jsp_params = new java.lang.StringBuilder();");
            // While this is set, jsp:param appends to _jsp_params. A jsp:param outside include or
            // forward matches none of the branches and writes nothing.
            _inParams = true;
        } else if (action.equals("param") && _inParams) {
            // Each pair is URL-encoded as UTF-8 and joined with '&'. For example, params a=1 and
            // b="x y" build a=1&b=x+y.
            append("_jsp_params.append(_jsp_params.length() == 0 ? \"\" : \"&\").append(java.net.URLEncoder.encode(");
            appendValue((ITransformAttribute) attributes.get("name"), "java.lang.String");
            append(", \"UTF-8\")).append('=').append(java.net.URLEncoder.encode(");
            appendValue((ITransformAttribute) attributes.get("value"), "java.lang.String");
            line(", \"UTF-8\"));");
        } else if (action.equals("element")) {
            addElementStart(attributes, false);
        }
    }

    public void addActionAfter(URI uri, String action, Map attributes) {
        // Closes either the if (id == null) block from addUseBeanStart or the bare block it opened
        // when id or type was missing.
        if (action.equals("useBean")) {
            close();
        } else if (action.equals("include") || action.equals("forward")) {
            // Example: page "a.jsp" with params x=1 becomes "a.jsp?x=1". A page that already has a
            // query string, such as "a.jsp?y=2", becomes "a.jsp?y=2&x=1".
            append("java.lang.String _jsp_page = ");
            appendValue((ITransformAttribute) attributes.get("page"), "java.lang.String");
            line(";");
            line("if (_jsp_params.length() > 0) _jsp_page = _jsp_page + (_jsp_page.indexOf('?') < 0 ? \"?\" : \"&\") + _jsp_params;");
            if (action.equals("include")) {
                // flush is true only when the attribute's static value is exactly "true"; a
                // missing or request-time flush gives false.
                line("pageContext.include(_jsp_page, " + "true".equals(getAttribute(attributes, "flush", null)) + ");");
            } else {
                line("pageContext.forward(_jsp_page);");
                // The statements that follow in _jspService would be unreachable after a plain
                // throw, which Java rejects at compile time. Wrapping the throw in if (true) keeps
                // it legal, and the outer catch treats SkipPageException as a quiet end of the
                // page.
                line("if (true) throw new javax.servlet.jsp.SkipPageException();");
            }
            close();
            // _inParams is reset only after the block closes, so params are collected only between
            // an include or forward start and its end.
            _inParams = false;
        } else if (action.equals("element")) {
            // The end tag evaluates the element name attribute a second time and writes </name>.
            append("out.write(\"</\" + ");
            appendValue((ITransformAttribute) attributes.get("jsp.element.name"), "java.lang.String");
            line(" + \">\");");
        } else if (action.equals("output")) {
            // jsp:output produces its DOCTYPE at the end of the action, and only when the action
            // has both a root element and a system id.
            addDoctype(attributes);
        }
    }

    /**
     * jsp:useBean: the bean is looked up in its scope and made when it is not there; the
     * action's body runs only for a new bean.
     */
    private void addUseBeanStart(Map attributes) {
        // type defaults to class, and scope defaults to page. Only static attribute values are
        // read here; getAttribute answers the default when no static value is present.
        String id = getAttribute(attributes, "id", null);
        String clazz = getAttribute(attributes, "class", null);
        String type = getAttribute(attributes, "type", clazz);
        String scope = scopeConstant(getAttribute(attributes, "scope", "page"));
        ITransformAttribute beanName = (ITransformAttribute) attributes.get("beanName");
        // open("") writes a bare block, so the close in addActionAfter still pairs with something
        // even though no bean is declared.
        if (id == null || type == null) {
            // nothing to declare; the block still pairs with the end of the action
            open("");
            return;
        }
        type = convertClassName(type);

        // The local is declared outside the if block, so the bean stays visible to code after the
        // action. Its first value is whatever the scope already holds under the id.
        append(type + " " + id + " = (" + type + ") pageContext.getAttribute(");
        addStringLiteral(id);
        line(", " + scope + ");");
        open("if (" + id + " == null) ");
        // beanName goes through java.beans.Beans.instantiate with the page class's loader. A bare
        // class attribute uses a plain constructor call instead.
        if (beanName != null) {
            append(id + " = (" + type + ") java.beans.Beans.instantiate(this.getClass().getClassLoader(), ");
            appendValue(beanName, "java.lang.String");
            line(");");
        } else if (clazz != null) {
            line(id + " = new " + convertClassName(clazz) + "();");
        } else {
            // With neither beanName nor class, a missing bean throws InstantiationException. The
            // return skips setAttribute but leaves the if block open for addActionAfter to close.
            append("throw new java.lang.InstantiationException(");
            addStringLiteral("bean " + id + " not found within scope");
            line(");");
            return;
        }
        // The new bean is stored back in its scope inside the if block, which stays open. The
        // action's body therefore runs only when the bean was just created.
        append("pageContext.setAttribute(");
        addStringLiteral(id);
        line(", " + id + ", " + scope + ");");
    }

    /**
     * Any scope name other than request, session or application, including a misspelled one, falls
     * back to PAGE_SCOPE.
     */
    private static String scopeConstant(String scope) {
        if (scope.equals("request"))
            return "javax.servlet.jsp.PageContext.REQUEST_SCOPE";
        if (scope.equals("session"))
            return "javax.servlet.jsp.PageContext.SESSION_SCOPE";
        if (scope.equals("application"))
            return "javax.servlet.jsp.PageContext.APPLICATION_SCOPE";
        return "javax.servlet.jsp.PageContext.PAGE_SCOPE";
    }

    /**
     * jsp:setProperty from a value, from a request parameter, or (property="*") from every
     * request parameter that names a settable property.
     */
    private void addSetProperty(Map attributes) {
        // setProperty writes nothing without a static name and property.
        String name = getAttribute(attributes, "name", null);
        String property = getAttribute(attributes, "property", null);
        if (name == null || property == null)
            return;

        // For "*", each property that has a setter and a String-convertible, non-array conversion
        // is set from the request parameter of the same name. The parameter is read once for the
        // null test and once for the value.
        if ("*".equals(property)) {
            TypeDeclaration type = getBeanType(name);
            // When the bean's type cannot be resolved, its properties cannot be listed, so a "*"
            // setProperty writes nothing.
            if (type == null)
                return;
            for (Iterator it = context.findProperties(type); it.hasNext(); ) {
                JspLibrary.Property prop = (JspLibrary.Property) it.next();
                ITransformConversion conv = context.getConversion(prop.getType().toString());
                if (prop.getSetter() == null || conv == null || conv.isArray() || !conv.isStringConvertible())
                    continue;
                String param = "request.getParameter(" + toStringLiteral(prop.getName()) + ")";
                append("if (" + param + " != null) " + name + "." + prop.getSetter().getSimpleName() + "(");
                appendConversion(param, conv);
                line(");");
            }
            return;
        }

        // When the property cannot be introspected, the setter name is built from the property
        // name and the value is treated as a String.
        JspLibrary.Property prop = findBeanProperty(name, property);
        String setter = prop != null && prop.getSetter() != null ? prop.getSetter().getSimpleName() : toSetterName(null, property);
        String propType = prop != null ? prop.getType().toString() : "java.lang.String";
        ITransformAttribute value = (ITransformAttribute) attributes.get("value");
        // A value attribute wins over param. Without either, the parameter read is the one named
        // after the property.
        if (value != null) {
            append(name + "." + setter + "(");
            appendValue(value, propType);
            line(");");
        } else {
            String param = "request.getParameter(" + toStringLiteral(getAttribute(attributes, "param", property)) + ")";
            append("if (" + param + " != null) " + name + "." + setter + "(");
            appendConversion(param, context.getConversion(propType));
            line(");");
        }
    }

    /** The type of the bean a jsp:useBean (or a tag) declared under the name, or null. */
    private TypeDeclaration getBeanType(String name) {
        // Resolves the type declared for the scripting variable under this name, after converting
        // a binary nested class name to source form.
        VariableInfo var = name == null ? null : context.getVariable(name);
        return var == null ? null : context.resolveType(convertClassName(var.getClassName()));
    }

    private JspLibrary.Property findBeanProperty(String name, String property) {
        TypeDeclaration type = getBeanType(name);
        return type == null ? null : JspLibrary.findProperty(type, property);
    }

    /**
     * jsp:element: the start tag, with its name and jsp:attribute values, ended by "/>" when the
     * action is empty.
     */
    private void addElementStart(Map attributes, boolean empty) {
        // Each jsp:attribute body is written into a String local before the start tag.
        // prepareElementAttribute writes whole statements, and statements cannot sit inside the
        // out.write expressions below.
        for (Iterator it = attributes.values().iterator(); it.hasNext(); )
            prepareElementAttribute((ITransformAttribute) it.next());

        append("out.write(\"<\" + ");
        appendValue((ITransformAttribute) attributes.get("jsp.element.name"), "java.lang.String");
        line(");");
        // Each attribute except the element name becomes one write. For example, key class with
        // value v writes out.write(" class=\"" + v + "\"");
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getKey().equals("jsp.element.name"))
                continue;
            append("out.write(");
            addStringLiteral(" " + entry.getKey() + "=\"");
            append(" + ");
            appendValue((ITransformAttribute) entry.getValue(), "java.lang.String");
            line(" + \"\\\"\");");
        }
        line(empty ? "out.write(\"/>\");" : "out.write(\">\");");
    }

    /**
     * jsp:output: the DOCTYPE of a JSP document's output.
     */
    private void addDoctype(Map attributes) {
        // Example: root html and system "s" give <!DOCTYPE html SYSTEM "s">. Adding public id "p"
        // gives <!DOCTYPE html PUBLIC "p" "s">.
        String root = getAttribute(attributes, "doctype-root-element", null);
        String system = getAttribute(attributes, "doctype-system", null);
        if (root == null || system == null)
            return;
        String publicId = getAttribute(attributes, "doctype-public", null);
        String doctype = "<!DOCTYPE " + root
            + (publicId != null ? " PUBLIC \"" + publicId + "\"" : " SYSTEM")
            + " \"" + system + "\">\n";
        append("out.write(");
        addStringLiteral(doctype);
        line(");");
    }

    //---------------------------------------------------------------- custom tags

    public void addTagDeclare(ITransformTag tag) {
        // Declares a local named after the tag and holding a fresh handler instance; the class
        // name is converted to source form first.
        String clazz = convertClassName(tag.getTagClassName());
        line(clazz + " " + tag.getName() + " = new " + clazz + "();");
    }

    public void addTagInit(ITransformTag tag, ITransformTag parent, boolean inService) {
        // Simple handlers get a JspContext, plus an alias map when a tag file declares aliases.
        // Classic handlers get setPageContext.
        String name = tag.getName();
        if (tag.isSimple()) {
            Map aliases = tag.getAliasMap();
            if (tag.isTagfileTag() && !aliases.isEmpty()) {
                line("java.util.Map " + name + "_aliases = new java.util.HashMap();");
                for (Iterator it = aliases.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it.next();
                    append(name + "_aliases.put(");
                    addStringLiteral((String) entry.getKey());
                    append(", ");
                    addStringLiteral((String) entry.getValue());
                    line(");");
                }
                line(name + ".setJspContext(pageContext, " + name + "_aliases);");
            } else {
                line(name + ".setJspContext(pageContext);");
            }
            // A simple handler's parent is set only when there is one, and is passed as is.
            if (parent != null)
                line(name + ".setParent(" + parent.getName() + ");");
        } else {
            line(name + ".setPageContext(pageContext);");
            // A classic handler always has setParent called, with null at top level. A simple
            // parent is wrapped in TagAdapter, because a classic setParent takes a Tag.
            if (parent == null)
                line(name + ".setParent(null);");
            else if (parent.isSimple())
                line(name + ".setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) " + parent.getName() + "));");
            else
                line(name + ".setParent(" + parent.getName() + ");");
        }
        // The handler is recorded as active right after initialization, so a failure in its
        // attribute setters still releases it.
        line("_activeTag = " + name + ";");
    }

    /**
     * A request-time attribute: the setter call up to its argument, which the caller writes (a
     * scripting expression), or which is written here (a jsp:attribute body, a fragment).
     */
    public void addTagBeforeProperty(ITransformTag tag, ITransformAttribute attr) {
        // A fragment attribute is written in full here, setter start and anonymous JspFragment
        // alike; addTagAfterProperty then closes the call.
        if (attr.isFragment()) {
            appendSetterStart(tag, attr);
            appendAttributeFragment(attr);
            return;
        }
        // The jsp:attribute body must be captured before the setter call starts, since capturing
        // it writes separate statements.
        String local = attr.isElementAttribute() ? prepareElementAttribute(attr) : null;
        appendSetterStart(tag, attr);
        if (local != null)
            appendConversion(local, context.getConversion(attr.isDynamicAttribute() ? "java.lang.Object" : getPropertyType(attr)));
    }

    /**
     * Ends the setter call that addTagBeforeProperty started.
     */
    public void addTagAfterProperty(ITransformTag tag, ITransformAttribute attr) {
        line(");");
    }

    /**
     * A static or EL attribute value; deferred values become javax.el expressions (JSP 2.1).
     */
    public void addTagProperty(ITransformTag tag, ITransformAttribute attr) {
        appendSetterStart(tag, attr);
        Object instance = attr.getAttributeInstance();
        // node is set only when the attribute instance is a TagNode.Attribute, which carries the
        // deferred value and deferred method details.
        TagNode.Attribute node = instance instanceof TagNode.Attribute ? (TagNode.Attribute) instance : null;
        if (attr.isFragment()) {
            appendAttributeFragment(attr);
        } else if (attr.isDynamicAttribute()) {
            appendValue(attr, "java.lang.Object");
        } else if (node != null && node.isDeferredValue) {
            // A deferred value becomes a ValueExpression built from the application's
            // ExpressionFactory, with the expected type, or Object when none is declared.
            append("javax.servlet.jsp.JspFactory.getDefaultFactory().getJspApplicationContext(pageContext.getServletContext())"
                   + ".getExpressionFactory().createValueExpression(pageContext.getELContext(), ");
            addStringLiteral(attr.getValue());
            append(", " + convertClassName(node.expectedTypeName != null ? node.expectedTypeName : "java.lang.Object") + ".class)");
        } else if (node != null && node.isDeferredMethod) {
            append("javax.servlet.jsp.JspFactory.getDefaultFactory().getJspApplicationContext(pageContext.getServletContext())"
                   + ".getExpressionFactory().createMethodExpression(pageContext.getELContext(), ");
            addStringLiteral(attr.getValue());
            // A deferred method uses the expected return type, or void when none is declared.
            // Example: param types {"java.lang.String", "int"} write new java.lang.Class[] {
            // java.lang.String.class, int.class }.
            append(", " + convertClassName(node.expectedReturnType != null ? node.expectedReturnType : "void") + ".class, new java.lang.Class[] {");
            String[] params = node.expectedParamTypes;
            for (int i = 0; params != null && i < params.length; i++)
                append((i == 0 ? " " : ", ") + convertClassName(params[i]) + ".class");
            append(" })");
        } else {
            // Any other attribute is converted to the type that getPropertyType finds.
            appendValue(attr, getPropertyType(attr));
        }
        line(");");
    }

    /**
     * A dynamic attribute goes through setDynamicAttribute with a null namespace URI. Any other
     * attribute uses the described write method, or a setter name built from the attribute name.
     */
    private void appendSetterStart(ITransformTag tag, ITransformAttribute attr) {
        if (attr.isDynamicAttribute()) {
            append(tag.getName() + ".setDynamicAttribute(null, ");
            addStringLiteral(attr.getName());
            append(", ");
        } else {
            append(tag.getName() + "." + toSetterName(attr.getPropertyDescriptor(), attr.getName()) + "(");
        }
    }

    /** The type of the property an attribute sets: introspected, described, declared, else String. */
    private static String getPropertyType(ITransformAttribute attr) {
        // getCanonicalName is null for local and anonymous classes, so the binary name is used for
        // them instead. For an int array, the canonical name is "int[]".
        if (attr.getIntrospectedType() != null)
            return attr.getIntrospectedType();
        PropertyDescriptor pd = attr.getPropertyDescriptor();
        if (pd != null && pd.getPropertyType() != null) {
            Class type = pd.getPropertyType();
            return type.getCanonicalName() != null ? type.getCanonicalName() : type.getName();
        }
        if (attr.getType() != null)
            return attr.getType();
        return "java.lang.String";
    }

    /**
     * Opens the try block around a TryCatchFinally handler; addTagEndTry adds its catch and
     * finally.
     */
    public void addTagStartTry(ITransformTag tag) {
        open("try ");
    }

    /**
     * Every Throwable goes to the handler's doCatch, and doFinally runs in the finally block. The
     * last close ends the finally block.
     */
    public void addTagEndTry(ITransformTag tag) {
        String name = tag.getName();
        appendCloseCurlyBrace();
        append(" catch (java.lang.Throwable " + name + "_t) ");
        appendOpenCurlyBrace();
        appendNewline();
        line(name + ".doCatch(" + name + "_t);");
        appendCloseCurlyBrace();
        append(" finally ");
        appendOpenCurlyBrace();
        appendNewline();
        line(name + ".doFinally();");
        close();
    }

    /**
     * A classic handler: doStartTag and, unless it skips the body, the body loop
     * (pushBody/doInitBody for a BodyTag, doAfterBody for an IterationTag). A simple handler
     * only gets its body (addTagFragment) and doTag in addTagAfter.
     */
    public void addTagBefore(ITransformTag tag) {
        // Simple handlers get no code before their body.
        if (tag.isSimple())
            return;
        String name = tag.getName();
        // The brace scopes the _eval local to this tag. addTagAfter closes it.
        appendOpenCurlyBrace();
        appendNewline();
        // An empty classic tag only calls doStartTag, and its result is ignored. The block stays
        // open for addTagAfter.
        if (tag.isEmpty()) {
            line(name + ".doStartTag();");
            return;
        }
        line("int " + name + "_eval = " + name + ".doStartTag();");
        open("if (" + name + "_eval != javax.servlet.jsp.tagext.Tag.SKIP_BODY) ");
        // For a BodyTag, EVAL_BODY_INCLUDE writes the body straight to out. Any other result that
        // does not skip the body pushes a BodyContent and calls doInitBody.
        if (tag.isBody()) {
            open("if (" + name + "_eval != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) ");
            line("out = pageContext.pushBody();");
            line(name + ".setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);");
            line(name + ".doInitBody();");
            close();
        }
        // An IterationTag wraps its body in a do loop, which addTagAfter closes with the
        // doAfterBody test.
        if (tag.isIteration())
            open("do ");
    }

    public void addTagAfter(ITransformTag tag, boolean inService) {
        String name = tag.getName();
        // A simple handler runs entirely in doTag, after its body was set as a fragment, and then
        // hands _activeTag back to its parent.
        if (tag.isSimple()) {
            line(name + ".doTag();");
            line("_activeTag = " + name + ".getParent();");
            return;
        }
        if (!tag.isEmpty()) {
            // Closes the do loop, so the body repeats while doAfterBody answers EVAL_BODY_AGAIN.
            if (tag.isIteration()) {
                appendCloseCurlyBrace();
                line(" while (" + name + ".doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);");
            }
            // popBody runs under the same condition that pushed the body, so out returns to the
            // enclosing writer.
            if (tag.isBody())
                line("if (" + name + "_eval != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) out = pageContext.popBody();");
            close();
        }
        // doEndTag runs for empty and non-empty tags alike. SKIP_PAGE ends the page in the way
        // addSkipPage chooses.
        append("if (" + name + ".doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) ");
        addSkipPage(inService);
        line("_activeTag = " + name + ".getParent();");
        // A non-reusable handler is released here, while a reusable one is left for later use.
        if (!tag.isReusable())
            line(name + ".release();");
        close();
    }

    /**
     * Ends the page: a split tag method tells its caller, _jspService returns, and a tag file or
     * fragment throws a SkipPageException.
     */
    private void addSkipPage(boolean inService) {
        // Examples: inside a split tag method this writes return true; in a tag file or a fragment
        // body it throws SkipPageException; in a page's _jspService it writes return;.
        if (!inService)
            line("return true;");
        else if (directives.isTagFile() || _inFragment > 0)
            line("throw new javax.servlet.jsp.SkipPageException();");
        else
            line("return;");
    }

    /**
     * Cases: declare and synchronize give T x = (T) pageContext.findAttribute("x");. Declare only
     * gives T x = null;. Synchronize only gives x = (T) pageContext.findAttribute("x");. Neither
     * writes nothing.
     */
    public void addTagVariable(ITransformTag tag, String name, String className, boolean declare, boolean synchronize) {
        String type = convertClassName(className);
        if (declare)
            append(type + " " + name + " = ");
        else if (synchronize)
            append(name + " = ");
        else
            return;
        if (synchronize) {
            append("(" + type + ") pageContext.findAttribute(");
            addStringLiteral(name);
            line(");");
        } else {
            line("null;");
        }
    }

    //---------------------------------------------------------------- tag methods and fragments

    /**
     * Calls the method that a tag without scripting was moved into; it answers true for
     * SKIP_PAGE.
     */
    public void addTagFunctionCall(ITransformTag tag, ITransformTag parent, boolean inService) {
        // Example: tag t1 with parent t0, inside _jspService, gives if (_jsp_t1(pageContext, t0))
        // return;
        append("if (_jsp_" + tag.getName() + "(pageContext" + (parent != null ? ", " + parent.getName() : "") + ")) ");
        addSkipPage(inService);
    }

    /**
     * The split method receives the page context and the parent, and declares its own out and
     * _activeTag, because _jspService's locals are out of reach.
     */
    public void addTagFunctionBodyHeader(ITransformTag tag, ITransformTag parent) {
        append("private boolean _jsp_" + tag.getName() + "(javax.servlet.jsp.PageContext pageContext");
        if (parent != null)
            append(", " + (parent.isSimple() ? "javax.servlet.jsp.tagext.SimpleTag " : "javax.servlet.jsp.tagext.Tag ") + parent.getName());
        open(") throws java.lang.Throwable ");
        line("javax.servlet.jsp.JspWriter out = pageContext.getOut();");
        line("javax.servlet.jsp.tagext.JspTag _activeTag = null;");
    }

    public void addTagFunctionBodyTail(ITransformTag tag) {
        // Reaching the end of the split method answers false, so the caller goes on with the page.
        line("return false;");
        close();
    }

    /**
     * The body of a simple tag becomes a fragment of the fragment helper class; the id is its
     * number there.
     */
    public String addTagFragment(ITransformTag tag) {
        // The id is the count before the increment, so the first body is "0". The tag itself is
        // passed as the fragment's parent.
        String id = Integer.toString(_fragmentCount++);
        line(tag.getName() + ".setJspBody(new _jsp_FragmentHelper(pageContext, " + id + ", " + tag.getName() + "));");
        return id;
    }

    /**
     * The class whose instances are the simple tags' body fragments: one method per body, chosen
     * by the fragment's id. Bodies may add fragments of their own, so the dispatch is written
     * last.
     */
    public void addFragmentHelper(Map parentMap) {
        // Without any simple-tag body, no helper class is written.
        if (_fragmentCount == 0)
            return;
        appendNewline();
        // The helper is an inner class, not a static one, so its body methods run within the page
        // instance.
        open("private class _jsp_FragmentHelper extends javax.servlet.jsp.tagext.JspFragment ");
        line("private final javax.servlet.jsp.PageContext pageContext;");
        line("private final int _id;");
        line("private final javax.servlet.jsp.tagext.SimpleTag parent;");
        appendNewline();
        open("_jsp_FragmentHelper(javax.servlet.jsp.PageContext pageContext, int id, javax.servlet.jsp.tagext.SimpleTag parent) ");
        line("this.pageContext = pageContext;");
        line("this._id = id;");
        line("this.parent = parent;");
        close();
        appendNewline();
        open("public javax.servlet.jsp.JspContext getJspContext() ");
        line("return pageContext;");
        close();

        // The bound is read on each pass, so fragments that a body adds while it is being written
        // are picked up by this loop. _inFragment is raised so SKIP_PAGE inside a body throws
        // instead of returning.
        for (int i = 0; i < _fragmentCount; i++) {
            appendNewline();
            open("private void _jsp_invoke" + i + "(javax.servlet.jsp.JspWriter out) throws java.lang.Throwable ");
            line("javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) pageContext.getRequest();");
            line("javax.servlet.jsp.tagext.JspTag _activeTag = null;");
            _inFragment++;
            context.addTagFragment(Integer.toString(i), parentMap);
            _inFragment--;
            close();
        }

        appendNewline();
        open("public void invoke(java.io.Writer writer) throws javax.servlet.jsp.JspException, java.io.IOException ");
        // A null writer means the body writes to the page's out. Any other writer is pushed, and
        // the finally block pops it again.
        line("javax.servlet.jsp.JspWriter out = writer == null ? pageContext.getOut() : pageContext.pushBody(writer);");
        open("try ");
        open("switch (_id) ");
        // The switch dispatches to the body method matching the id given at construction.
        for (int i = 0; i < _fragmentCount; i++)
            line("case " + i + ": _jsp_invoke" + i + "(out); break;");
        close();
        appendCloseCurlyBrace();
        append(" catch (java.lang.Throwable t) ");
        appendOpenCurlyBrace();
        appendNewline();
        addRethrow();
        appendCloseCurlyBrace();
        append(" finally ");
        appendOpenCurlyBrace();
        appendNewline();
        line("if (writer != null) pageContext.popBody();");
        close();
        close();
        close();
    }

    /**
     * A fragment attribute: an anonymous JspFragment whose invoke writes the jsp:attribute body,
     * or the static value.
     */
    private void appendAttributeFragment(ITransformAttribute attr) {
        // The anonymous JspFragment is written inline as the setter's argument.
        open("new javax.servlet.jsp.tagext.JspFragment() ");
        open("public javax.servlet.jsp.JspContext getJspContext() ");
        line("return pageContext;");
        close();
        open("public void invoke(java.io.Writer writer) throws javax.servlet.jsp.JspException, java.io.IOException ");
        line("javax.servlet.jsp.JspWriter out = writer == null ? pageContext.getOut() : pageContext.pushBody(writer);");
        line("javax.servlet.jsp.tagext.JspTag _activeTag = null;");
        open("try ");
        // A request-time body is written by the context. _inFragment is raised around it, so
        // SKIP_PAGE inside the body throws SkipPageException. A static value is written as a
        // literal.
        if (attr.hasRequestTimeValue()) {
            _inFragment++;
            context.addAttributeFragment(attr);
            _inFragment--;
        } else {
            append("out.write(");
            addStringLiteral(attr.getValue());
            line(");");
        }
        appendCloseCurlyBrace();
        append(" catch (java.lang.Throwable t) ");
        appendOpenCurlyBrace();
        appendNewline();
        addRethrow();
        appendCloseCurlyBrace();
        append(" finally ");
        appendOpenCurlyBrace();
        appendNewline();
        line("if (writer != null) pageContext.popBody();");
        close();
        close();
        // The class body closes without a newline, because the caller continues on the same line
        // with ");".
        appendCloseCurlyBrace();
    }

    /** Rethrows t as what JspFragment.invoke may throw. */
    private void addRethrow() {
        // JspException and IOException pass through unchanged; anything else is wrapped in a
        // JspException, matching invoke's throws clause.
        line("if (t instanceof javax.servlet.jsp.JspException) throw (javax.servlet.jsp.JspException) t;");
        line("if (t instanceof java.io.IOException) throw (java.io.IOException) t;");
        line("throw new javax.servlet.jsp.JspException(t);");
    }

    //---------------------------------------------------------------- attribute values

    /**
     * Writes a jsp:attribute body into a String local, ahead of the statement that uses it, and
     * answers the local; null for any other attribute.
     */
    private String prepareElementAttribute(ITransformAttribute attr) {
        // Answers null for a missing attribute, a plain attribute or a static jsp:attribute; only
        // request-time jsp:attribute bodies get a local.
        if (attr == null || !attr.isElementAttribute() || !attr.hasRequestTimeValue())
            return null;
        // _attrCount keeps the names unique across the class: _jsp_attr0, _jsp_attr1, and so on.
        String local = "_jsp_attr" + (_attrCount++);
        // The body is written into a pushed BodyContent and read with getString before popBody
        // restores out, so it never reaches the page's output.
        line("out = pageContext.pushBody();");
        context.addElementAttributeValue(attr);
        line("java.lang.String " + local + " = ((javax.servlet.jsp.tagext.BodyContent) out).getString();");
        line("out = pageContext.popBody();");
        // The local is keyed by the attribute instance, so a later appendValue for the same
        // attribute uses the local instead of writing the body again.
        _elementLocals.put(attr.getAttributeInstance(), local);
        return local;
    }

    /**
     * Writes an attribute's value as an expression of the type: a jsp:attribute body's local, an
     * EL evaluation, the scripting expression, or the converted static text; null when the
     * attribute or its value is missing.
     */
    protected void appendValue(ITransformAttribute attr, String type) {
        // The order matters: a prepared local first, then EL, then request-time tokens, then
        // static text. Example: static "5" with type String writes "5" through the String
        // conversion.
        String local = attr == null ? null : (String) _elementLocals.get(attr.getAttributeInstance());
        if (attr == null || (attr.getValue() == null && local == null && !attr.hasRequestTimeValue())) {
            append("null");
        } else if (local != null) {
            appendConversion(local, context.getConversion(type));
        } else if (attr.isELExpression()) {
            appendELValue(attr.getValue(), type);
        } else if (attr.hasRequestTimeValue()) {
            context.addTokens(attr);
        } else {
            appendConversion(toStringLiteral(attr.getValue()), context.getConversion(type));
        }
    }

    /**
     * Writes a String expression converted to the type (JSP.1.14.2.1): valueOf for the primitive
     * and wrapper types, the text itself for String and Object, EL coercion (property editors) for
     * any other type.
     */
    protected void appendConversion(String value, ITransformConversion conv) {
        String type = conv.getTypeName();
        String wrapper;
        // Each type code picks the wrapper whose valueOf parses the String. Example: a primitive
        // conversion with code 5 and type name int writes java.lang.Integer.valueOf(v).intValue().
        switch (conv.getTypeCode()) {
            case 1:
                wrapper = "java.lang.Boolean";
                break;
            case 2:
                wrapper = "java.lang.Byte";
                break;
            case 3:
                // A character comes from the first char of the String, boxed with
                // Character.valueOf unless the target is primitive.
                append(conv.isPrimitive() ? "(" + value + ").charAt(0)" : "java.lang.Character.valueOf((" + value + ").charAt(0))");
                return;
            case 4:
                wrapper = "java.lang.Double";
                break;
            case 5:
                wrapper = "java.lang.Integer";
                break;
            case 6:
                wrapper = "java.lang.Float";
                break;
            case 7:
                wrapper = "java.lang.Long";
                break;
            case 8:
                wrapper = "java.lang.Short";
                break;
            // Code 9 writes the value unchanged.
            case 9:
                append(value);
                return;
            default:
                // Object takes the String as is. Any other type is coerced by the expression
                // evaluator with a null function mapper.
                if (type.equals("java.lang.Object")) {
                    append(value);
                } else {
                    append("((" + convertClassName(type) + ") pageContext.getExpressionEvaluator().evaluate(" + value + ", "
                           + convertClassName(type) + ".class, pageContext.getVariableResolver(), null))");
                }
                return;
        }
        append(wrapper + ".valueOf(" + value + ")");
        // A primitive target is unboxed: the name of the primitive plus "Value()".
        if (conv.isPrimitive())
            append("." + type + "Value()");
    }

    //---------------------------------------------------------------- helpers for the subclass

    protected void append(String text) {
        // Every byte of generated source passes through the context; the helpers below only
        // combine these four calls.
        context.append(text);
    }

    protected void appendNewline() {
        context.appendNewline();
    }

    protected void appendOpenCurlyBrace() {
        context.appendOpenCurlyBrace();
    }

    protected void appendCloseCurlyBrace() {
        context.appendCloseCurlyBrace();
    }

    /** Appends a keyword or a (qualified) name and a space. */
    protected void addName(String name) {
        append(name);
        append(" ");
    }

    /** Appends an identifier and a space. */
    protected void addIdentifier(String identifier) {
        append(identifier);
        append(" ");
    }

    protected void addStringLiteral(String text) {
        append(toStringLiteral(text));
    }

    /** Appends text and ends the line. */
    void line(String text) {
        // Used for whole statements, so the next statement starts on a fresh line.
        append(text);
        appendNewline();
    }

    /** Appends text and opens a block. */
    void open(String text) {
        // Every open must be matched by a close, or the generated braces no longer balance.
        append(text);
        appendOpenCurlyBrace();
        appendNewline();
    }

    /** Closes a block. */
    void close() {
        appendCloseCurlyBrace();
        appendNewline();
    }

    /** The value of a standard action's attribute, or the default. */
    protected String getAttribute(Map attributes, String name, String defaultValue) {
        // A missing attribute, or one with no static value (such as a request-time attribute whose
        // value is null), gives the default.
        ITransformAttribute attr = (ITransformAttribute) attributes.get(name);
        return attr == null || attr.getValue() == null ? defaultValue : attr.getValue();
    }

    /** The described write method's name, else "set" and the capitalized property name. */
    protected static String toSetterName(PropertyDescriptor pd, String name) {
        // Example: with no write method described, "firstName" gives "setFirstName".
        if (pd != null && pd.getWriteMethod() != null)
            return pd.getWriteMethod().getName();
        return "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    protected static String toGetterName(String name) {
        // Example: "firstName" gives "getFirstName".
        return "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    protected String getCompilerOption(String option) {
        // packagePrefix always answers a value, falling back to the default. Any other option
        // answers null when the compiler options feature is absent or has no value for it.
        if (option.equals("packagePrefix"))
            return getPackagePrefix(context.getCPL());
        IJspCompilerOptions options = (IJspCompilerOptions) context.getCPL().getFeature(IJspCompilerOptions.class);
        return options == null ? null : options.getCompilerOption(option);
    }

    /** The package generated classes go in; "jsp_servlet" unless the compiler options say. */
    protected static String getPackagePrefix(ICPL cpl) {
        // The compiler options are looked up as a feature of the CPL; a missing feature or a
        // missing option gives the default prefix.
        IJspCompilerOptions options = (IJspCompilerOptions) cpl.getFeature(IJspCompilerOptions.class);
        String prefix = options == null ? null : options.getCompilerOption("packagePrefix");
        return prefix != null ? prefix : DEFAULT_PACKAGE_PREFIX;
    }

    /**
     * The source form of a class name: a nested class's binary name "a.B$C" becomes "a.B.C".
     */
    public static String convertClassName(String clazz) {
        // Example: "a.B$C" becomes "a.B.C"; names without '$' come back unchanged.
        return clazz.replace('$', '.');
    }

    /** The text as a Java string literal. */
    static String toStringLiteral(String text) {
        StringBuilder buf = new StringBuilder(text.length() + 2);
        buf.append('"');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Quotes, backslashes and the three common control characters get their short escapes.
            switch (ch) {
                case '"':
                    buf.append("\\\"");
                    break;
                case '\\':
                    buf.append("\\\\");
                    break;
                case '\n':
                    buf.append("\\n");
                    break;
                case '\r':
                    buf.append("\\r");
                    break;
                case '\t':
                    buf.append("\\t");
                    break;
                default:
                    if (ch < 0x20 || ch > 0x7e) {
                        String hex = Integer.toHexString(ch);
                        buf.append("\\u");
                        for (int j = hex.length(); j < 4; j++)
                            buf.append('0');
                        buf.append(hex);
                    } else {
                        buf.append(ch);
                    }
            }
        }
        buf.append('"');
        return buf.toString();
    }
}
