/*
 * Generates the Java source of a class extending SimpleTagSupport from a tag file, through hooks
 * inherited from JspJavaTransform. addBeforePage writes the package, the imports and the class
 * header, and records the transformed class name in the context. addBeforeDeclarations emits the
 * class members, including attribute properties and the setJspContext wrapper setup, all driven by
 * the shared inherited directives. addBeforeServiceElements opens doTag and a try block that only
 * addAfterServiceElements closes, and the class brace is closed by addAfterPage, so these hooks
 * must be called in pairs for the braces to balance. The jsp:invoke and jsp:doBody actions become
 * fragment invocations here instead of going to the superclass.
 */
package javelin.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.jsp.IJspScriptTransform;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.tag.TagInfoEx;
import javelin.jsp.utils.JavaTransformUtils;

public class TagFileJavaTransform extends JspJavaTransform implements IJspScriptTransform {

    public TagFileJavaTransform(IJspScriptTransform.ITransformContext context) {
        super(context);
    }

    /**
     * invoke and doBody are both routed to addInvokeTagBefore; the flag only changes the default
     * fragment. Every other action goes to the superclass.
     */
    public void addActionBefore(java.net.URI pURI, String action, java.util.Map attributes) {

        if (action.equals("invoke")) {
            addInvokeTagBefore(attributes, false);
        } else if (action.equals("doBody")) {
            addInvokeTagBefore(attributes, true);
        } else {
            super.addActionBefore(pURI, action, attributes);
        }
    }

    public void addActionAfter(java.net.URI pURI, String action, java.util.Map attributes) {
        // invoke and doBody write all their code in addActionBefore, so nothing is emitted after
        // them, and the superclass never sees them.
        if (!(action.equals("invoke")) && !(action.equals("doBody"))) {
            super.addActionAfter(pURI, action, attributes);
        }
    }

    /**
     * Closes the body of the generated tag class.
     */
    public void addAfterPage() {
        appendCloseCurlyBrace();
    }

    public void addAfterServiceElements() {
        // This first brace closes the try block opened at the end of addBeforeServiceElements.
        appendCloseCurlyBrace();

        addName("catch");
        append("(");
        addIdentifier("Throwable");
        addIdentifier("t");
        append(")");

        appendOpenCurlyBrace();
        appendNewline();

        // The catch rethrows SkipPageException, IOException, IllegalStateException and
        // JspException under their own types, which keeps the generated doTag within its declared
        // throws clause.
        append("if( t instanceof javax.servlet.jsp.SkipPageException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (javax.servlet.jsp.SkipPageException)t;");
        appendCloseCurlyBrace();
        appendNewline();
        append("if( t instanceof java.io.IOException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (java.io.IOException)t;");
        appendCloseCurlyBrace();
        appendNewline();
        append("if( t instanceof IllegalStateException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (IllegalStateException)t;");
        appendCloseCurlyBrace();
        appendNewline();
        append("if( t instanceof javax.servlet.jsp.JspException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (javax.servlet.jsp.JspException)t;");
        appendCloseCurlyBrace();
        appendNewline();
        // Any other throwable is wrapped. For example, a NullPointerException thrown in the body
        // leaves doTag as a JspException with that exception as its cause.
        append("throw new javax.servlet.jsp.JspException(t);");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();

        addName("finally");
        appendOpenCurlyBrace();
        appendNewline();
        // The cast relies on setJspContext having stored a JspContextWrapper in jspContext. The
        // finally block makes syncEndTagFile run whether the body succeeds or fails.
        append("((weblogic.servlet.jsp.JspContextWrapper)jspContext).syncEndTagFile();");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();

        // This brace closes the doTag method itself.
        appendCloseCurlyBrace();
        appendNewline();
    }

    /**
     * For each declared attribute, emits a private field plus a setter and a getter named by
     * toSetterName and toGetterName. It then adds dynamic-attribute support when it is declared,
     * and finally the jspContext field and the setJspContext method. When there is no tag file
     * info, only a newline is written.
     */
    protected void declareAttributesAsBeanProperties() {
        appendNewline();
        ITagLibraryFeature.ITagFileInfoEx info = directives.getTagFileInfo();
        if (info == null) return;
        ITagLibraryFeature.ITagAttrInfoEx[] attrs = info.getTagInfoEx().getAttributesEx();

        for (int i = 0; i < attrs.length; i++) {
            ITagLibraryFeature.ITagAttrInfoEx attr = attrs[i];
            append("private ");
            append(attr.getTypeName());
            append(" ");
            append(attr.getName());
            append(";");
            appendNewline();
            append("public void ");
            append(toSetterName(null,attrs[i].getName()));
            append("(");
            append(attr.getTypeName());
            append(" ");
            append(attr.getName());
            append(") ");
            appendOpenCurlyBrace();
            appendNewline();
            append("this.");
            append(attr.getName());
            append(" = ");
            append(attr.getName());
            append(";");
            appendNewline();
            appendCloseCurlyBrace();
            appendNewline();

            append("public ");
            append(attr.getTypeName());
            append(" ");
            append(toGetterName(attrs[i].getName()));
            append("() ");
            appendOpenCurlyBrace();
            appendNewline();
            append("return this.");
            append(attr.getName());
            append(";");
            appendNewline();
            appendCloseCurlyBrace();
        }

        if (info.getTagInfoEx().hasDynamicAttributes()) {
            appendNewline();
            // The map is created with the instance, so doTag can always publish it under the
            // name-of-dynamic-attributes name.
            append("protected java.util.Map _jspx_dynamic_attrs = new java.util.HashMap();");
            appendNewline();
            append("public void setDynamicAttribute(String uri, String localName, Object value) ");
            appendOpenCurlyBrace();
            appendNewline();
            // Only attributes without a namespace URI are stored. A namespaced dynamic attribute
            // is accepted by the setter but kept nowhere.
            append("if (uri == null) ");
            appendOpenCurlyBrace();
            appendNewline();
            append("_jspx_dynamic_attrs.put(localName, value);");
            appendNewline();
            appendCloseCurlyBrace();
            appendNewline();
            appendCloseCurlyBrace();
        }

        appendNewline();
        addName("protected");
        addIdentifier("JspContext");
        addIdentifier("jspContext");
        append(";");
        appendNewline();
        appendNewline();
        addName("public");
        addName("void");
        addIdentifier("setJspContext");
        append("(");
        addIdentifier("JspContext");
        addIdentifier("ctx");
        // When the directives take names from attributes, the generated setJspContext gains an
        // aliasMap parameter, which is passed on to the wrapper further down.
        if (directives.containsNameFromAttributes()) {
            append(", ");
            addIdentifier("java.util.Map");
            addIdentifier("aliasMap");
        }
        append(")");
        appendOpenCurlyBrace();
        appendNewline();
        // The raw context is handed to SimpleTagSupport first; the wrapped one is kept in this
        // class's own jspContext field.
        addName("super");
        append(".");
        addIdentifier("setJspContext");
        append("(");
        addIdentifier("ctx");
        append(")");
        append(";");
        appendNewline();
        // All three lists start as null. A list is only created if some tag variable has that
        // scope, so the wrapper receives null for scopes without variables.
        addName("java.util.List");
        addIdentifier("nested");
        append("=");
        addName("null");
        append(";");
        appendNewline();
        addName("java.util.List");
        addIdentifier("atBegin");
        append("=");
        addName("null");
        append(";");
        appendNewline();
        addName("java.util.List");
        addIdentifier("atEnd");
        append("=");
        addName("null");
        append(";");
        appendNewline();

        TagVariableInfo[] vars = info.getTagInfoEx().getTagVariableInfos();
        // Each flag makes its list get created once, at the first variable of that scope. For
        // example, variables a (NESTED), b (AT_END) and c (NESTED) produce nested = new
        // ArrayList(); nested.add("a"); atEnd = new ArrayList(); atEnd.add("b"); nested.add("c");
        boolean nestedSeen = false;
        boolean atBeginSeen = false;
        boolean atEndSeen = false;
        for (int i = 0; i < vars.length; i++) {
            switch (vars[i].getScope()) {
                case VariableInfo.NESTED :
                    if (!nestedSeen) {
                        addIdentifier("nested");
                        append("=");
                        addName("new");
                        addName("java.util.ArrayList");
                        append("(");
                        append(")");
                        append(";");
                        appendNewline();
                    }
                    addName("nested.add");
                    append("(");
                    nestedSeen = true;
                    break;
                case VariableInfo.AT_BEGIN :
                    if (!atBeginSeen) {
                        addIdentifier("atBegin");
                        append("=");
                        addName("new");
                        addName("java.util.ArrayList");
                        append("(");
                        append(")");
                        append(";");
                        appendNewline();
                    }
                    addName("atBegin.add");
                    append("(");
                    atBeginSeen = true;
                    break;
                case VariableInfo.AT_END :
                    if (!atEndSeen) {
                        addIdentifier("atEnd");
                        append("=");
                        addName("new");
                        addName("java.util.ArrayList");
                        append("(");
                        append(")");
                        append(";");
                        appendNewline();
                    }
                    addName("atEnd.add");
                    append("(");
                    atEndSeen = true;
                    break;
                default :
                    break;
            }
            // The literal is the variable's name-given, which closes the add call opened by the
            // matching case.
            addStringLiteral(vars[i].getNameGiven());
            append(")");
            append(";");
            appendNewline();
        }

        // The wrapper gets the raw context, the three scope lists and either the alias map or
        // null, and becomes the context that doTag and the invoke code use.
        append("this.jspContext = new weblogic.servlet.jsp.JspContextWrapper");
        append("(ctx, nested, atBegin, atEnd, ");
        if (directives.containsNameFromAttributes()) {
            append("aliasMap);");
        } else {
            append("null);");
        }
        appendNewline();
        appendCloseCurlyBrace();
    }

    /**
     * Adds the class members of the tag file class: the serialized tag info,
     * attribute properties, the JSP context accessors and helper fields.
     */
    public void addBeforeDeclarations() {
        // Emits members in a fixed order; the getJspContext accessor written below returns the
        // wrapper set by setJspContext, not the one held by SimpleTagSupport.
        addReleaseTags();
        addStaticIsStale();
        // Both serializeTagInfoEx and declareAttributesAsBeanProperties tolerate missing tag file
        // info.
        serializeTagInfoEx();
        declareAttributesAsBeanProperties();
        append("public JspContext getJspContext() ");
        appendOpenCurlyBrace();
        appendNewline();
        append("return this.jspContext;");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();
        // The generated invoke code assigns this writer before each fragment call: a StringWriter
        // when output is captured, null otherwise.
        append("private java.io.Writer _jspx_sout;");
        appendNewline();
        // doTag declares a local of the same name, so code inside doTag uses the local, not this
        // field.
        append("private javax.servlet.jsp.tagext.JspTag _activeTag;");
        appendNewline();

        JspOptimizedSection.genBlockMethod(this, directives);
    }

    public void addBeforePage() {
        addName("package");
        // The package is the packagePrefix option followed by one sub-package per directory of the
        // tag file path.
        addIdentifier(getCompilerOption("packagePrefix"));
        // _fileRelative is only narrowed locally; the field itself is not changed.
        String path = _fileRelative;
        StringBuilder tagClass = new StringBuilder(getCompilerOption("packagePrefix"));

        // WEB-INF/ takes precedence over META-INF/, and only the first occurrence counts. If
        // neither is present, the whole relative path is used.
        int idx = path.indexOf("WEB-INF/");
        if (idx != -1)
            path = path.substring(idx + "WEB-INF/".length());
        else if (path.indexOf("META-INF/") != -1)
            path = path.substring(path.indexOf("META-INF/") + "META-INF/".length());
        // A path with no slash left, such as "foo.tag", produces no sub-package, only the prefix.
        if (path.lastIndexOf('/') != -1) {
            final String[] arrPath = path.split("/");
            // Each directory is lowercased, passed through toJavaName and prefixed with "_". For
            // "tags/Util/foo.tag", the segments "tags" and "util" are used and "foo.tag" is
            // skipped.
            for (int i = 0; i < arrPath.length - 1 /*skip filename */; ++i) {
                append(".");
                addIdentifier("_" + JavaTransformUtils.toJavaName(arrPath[i].toLowerCase(), true));
                // tagClass mirrors the package statement exactly, so the recorded class name
                // matches the package the class is declared in.
                tagClass.append('.').append('_').append(JavaTransformUtils.toJavaName(arrPath[i].toLowerCase(), true));
            }
        }
        append(";");
        appendNewline();
        // Imports must follow the package statement and come before the class declaration written
        // below.
        addImports();

        // Compute the transformed class name
        // Package name is the path with WEB-INF or META-INF stripped off.
        String className = JavaTransformUtils.getClassName(path);
        tagClass.append('.').append(className);
        // Recording the fully qualified name lets the context refer to the generated class.
        context.setTransformedClassName(tagClass.toString());
        ITagLibraryFeature.ITagInfoEx info = null;
        if (directives.getTagFileInfo() !=  null) {
            info = directives.getTagFileInfo().getTagInfoEx();
            // With assertions enabled, this checks that the name computed from the path equals the
            // class name already stored in the TagInfoEx.
            assert !(info instanceof TagInfoEx) || ((TagInfoEx)info).getTagClassName().equals(tagClass.toString());
        }
        appendNewline();
        append("public final class ");
        append(className);
        append(" extends javax.servlet.jsp.tagext.SimpleTagSupport");
        // DynamicAttributes is only declared when the tag info declares dynamic attributes, which
        // is the same condition under which setDynamicAttribute is generated.
        if( info != null && info.hasDynamicAttributes() ) {
            append(" implements javax.servlet.jsp.tagext.DynamicAttributes");
        }
        append(" ");
        // This class brace stays open until addAfterPage.
        appendOpenCurlyBrace();
        appendNewline();
    }

    /**
     * Opens doTag, binds the usual JSP implicit objects, copies the attributes into the context
     * and ends by opening the try block.
     */
    public void addBeforeServiceElements() {
        append("public void doTag() throws JspException, java.io.IOException ");
        appendOpenCurlyBrace();
        appendNewline();
        // The page context is obtained through getJspContext, which returns the wrapper built in
        // setJspContext.
        append("javax.servlet.jsp.PageContext pageContext = (javax.servlet.jsp.PageContext) getJspContext();");
        appendNewline();
        append("javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) pageContext.getRequest ();");
        appendNewline();
        append("javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) pageContext.getResponse();");
        appendNewline();
        append("javax.servlet.http.HttpSession session = pageContext.getSession();");
        appendNewline();
        append("javax.servlet.ServletContext application = pageContext.getServletContext();");
        appendNewline();
        append("javax.servlet.ServletConfig config = pageContext.getServletConfig();");
        appendNewline();
        // out comes from the wrapper, so it reflects whatever writer the wrapper currently
        // exposes.
        append("javax.servlet.jsp.JspWriter out = jspContext.getOut();");
        appendNewline();
        append("javax.servlet.jsp.tagext.JspTag _activeTag = null;");
        appendNewline();

        // fill in attributes
        ITagLibraryFeature.ITagFileInfoEx info = directives.getTagFileInfo();
        if (info != null) {
            // Fill in dynamic attribute map as named by 'name-of-dynamic-attributes'
            if (info.getDynamicAttributeMapName() != null) {
                // The dynamic attribute map is published in the page context under the name the
                // tag directive chose.
                append("pageContext.setAttribute(");
                addStringLiteral(info.getDynamicAttributeMapName());
                append(", _jspx_dynamic_attrs);");
                appendNewline();
            }
            ITagLibraryFeature.ITagAttrInfoEx[] attrs = info.getTagInfoEx().getAttributesEx();
            for (int i = 0; i < attrs.length; i++) {
                ITagLibraryFeature.ITagAttrInfoEx attr = attrs[i];
                // An attribute whose getter returns null, such as one that was never set, is not
                // exported at all. Non-null values are set in the context under the attribute
                // name.
                append("if (");
                append(toGetterName(attr.getName()));
                append("() != null) ");
                appendOpenCurlyBrace();
                appendNewline();
                append("jspContext.setAttribute(");
                // Use the attribute name as the name-given.
                addStringLiteral(attr.getName());
                append(",");
                append(toGetterName(attr.getName()));
                append("());");
                appendNewline();
                // Deferred value and deferred method attributes are also registered through
                // ELHelper, in addition to the plain attribute set above.
                if (attrs[i].isDeferredValue()) {
                    append("weblogic.servlet.jsp.ELHelper.mapValueExpression(pageContext,");
                    addStringLiteral(attr.getName());
                    append(",");
                    append(toGetterName(attr.getName()));
                    append("());");
                    appendNewline();
                }
                if (attrs[i].isDeferredMethod()) {
                    append("weblogic.servlet.jsp.ELHelper.mapMethodExpression(pageContext,");
                    addStringLiteral(attr.getName());
                    append(",");
                    append(toGetterName(attr.getName()));
                    append("());");
                    appendNewline();
                }
                appendCloseCurlyBrace();
            }
        }
        // The XML declaration, unless omitted, is written before the try block opens.
        if (!directives.getOmitXmlDeclaration()) {
            addXmlDeclaration();
        }

        // This try is closed, with its catch and finally, by addAfterServiceElements.
        append("try ");
        appendOpenCurlyBrace();
        appendNewline();
    }

    /**
     * Reads the fragment, var, varReader and scope attributes. For doBody with no fragment,
     * jspBody is used. When the fragment is null or empty, no code is emitted at all, so an invoke
     * without a fragment produces nothing.
     */
    private void addInvokeTagBefore(java.util.Map attributes, boolean doBody) {
        String fragment = getAttribute(attributes,"fragment",null);
        String var = getAttribute(attributes,"var",null);
        String varReader = getAttribute(attributes,"varReader",null);
        String scope = getAttribute(attributes,"scope",null);

        // For example, a doBody with var="x" has its fragment set to "jspBody", and the getter
        // derived from it by toGetterName is then called.
        if (fragment == null && doBody) {
            fragment = "jspBody";
        }

        // Let the context wrapper synchronize before the fragment is invoked.
        if (fragment != null && fragment.length() > 0) {
            // The wrapper synchronizes before the fragment runs.
            append("(");
            append("(");
            addName("weblogic.servlet.jsp.JspContextWrapper");
            append(")");
            addIdentifier("jspContext");
            append(")");
            append(".");
            addIdentifier("syncBeforeInvoke");
            append("(");
            append(")");
            append(";");
            appendNewline();

            // A StringWriter captures the output only when var or varReader asks for it. A null
            // writer makes JspFragment.invoke write to the context's current out.
            if (var != null || varReader != null) {
                addIdentifier("_jspx_sout");
                append("=");
                addName("new");
                addName("java.io.StringWriter");
                append("(");
                append(")");
                append(";");
                appendNewline();
            } else {
                addIdentifier("_jspx_sout");
                append("=");
                addName("null");
                append(";");
                appendNewline();
            }
            // The null guard skips a fragment that was never set. In that case, a var still
            // receives an empty string because the StringWriter stays empty.
            addName("if");
            append("(");
            addIdentifier(toGetterName(fragment));
            append("(");
            append(")");
            append("!=");
            addName("null");
            append(")");

            addIdentifier(toGetterName(fragment));
            append("(");
            append(")");
            append(".");
            addIdentifier("invoke");
            append("(");
            addIdentifier("_jspx_sout");
            append(")");
            append(";");
            appendNewline();

            if (var != null || varReader != null) {
                addName("pageContext.setAttribute");
                append("(");
                // varReader wins when both are given: it is stored as a StringReader over the
                // captured text, and var is ignored.
                if (varReader != null) {
                    addStringLiteral(varReader);
                    append(",");
                    addName("new");
                    addName("java.io.StringReader");
                    append("(");
                    addName("_jspx_sout.toString");
                    append("(");
                    append(")");
                    append(")");
                } else {
                    addStringLiteral(var);
                    append(",");
                    addName("_jspx_sout.toString");
                    append("(");
                    append(")");
                }
                // With no scope, the two-argument setAttribute is emitted. Named scopes are
                // matched case-sensitively, and any other value, such as "Session", falls back to
                // REQUEST_SCOPE.
                if (scope != null) {
                    append(",");
                    addIdentifier("PageContext");
                    append(".");
                    if (scope.equals("request")) {
                        addIdentifier("REQUEST_SCOPE");
                    } else if (scope.equals("session")) {
                        addIdentifier("SESSION_SCOPE");
                    } else if (scope.equals("application")) {
                        addIdentifier("APPLICATION_SCOPE");
                    } else if (scope.equals("page")) {
                        addIdentifier("PAGE_SCOPE");
                    } else {
                        addIdentifier("REQUEST_SCOPE");
                    }
                }
                append(")");
                append(";");
                appendNewline();
            }
        }
    }

    /**
     * Static counterpart of the naming in addBeforePage. It applies the same WEB-INF/ or META-INF/
     * stripping, then builds the full name with getFullClassName using the package prefix taken
     * from cpl.
     */
    public static String computeTagClassName( String path, ICPL cpl ) {
        //assumes path is full path to file proper
        int idx = path.indexOf( "WEB-INF/" );
        // The earliest WEB-INF/ wins. META-INF/ is only consulted when WEB-INF/ is absent, and a
        // path with neither is passed on unchanged.
        if( idx != -1 ) {
            path = path.substring( idx + "WEB-INF/".length() );
        }
        else if( path.indexOf( "META-INF/" ) != -1 ) {
            path =
                path.substring( path.indexOf( "META-INF/" ) +
                                "META-INF/".length() );
        }
                
        return JavaTransformUtils.getFullClassName( path, true,
                                                    getPackagePrefix( cpl ) );
    }
    
    /**
     * Emits the TagInfoEx, serialized through an ObjectOutputStream, as the static string constant
     * _tagx_TagInfo. This only happens when the tag info exists and is a TagInfoEx; otherwise
     * nothing is written.
     */
    private void serializeTagInfoEx() {
        // serialize the TagInfoEx to the _tagx_TagInfo string.
        ITagLibraryFeature.ITagInfoEx taginfo = directives.getTagFileInfo() == null ? null : directives.getTagFileInfo().getTagInfoEx();
        if (taginfo instanceof TagInfoEx) {
            // The object is written before anything is appended, so an exception from write leaves
            // no partial constant behind. Exceptions are swallowed, and the constant is then
            // simply absent.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream ();
                ((TagInfoEx)taginfo).write (new ObjectOutputStream (baos), null);
                context.append ("protected static final String _tagx_TagInfo = \"");
                byte[] info = baos.toByteArray ();
                // Each byte is written as its signed decimal value followed by a comma. For
                // example, the bytes {5, -3} become "5,-3,", including the trailing comma.
                for( int i=0; i < info.length; i++ ) {
                    context.append( Byte.toString(info[i]) );
                    context.append( "," );
                }
                context.append ("\";");
                context.appendNewline();
            } catch( Exception e )
            {
            }
        }
    }
}
