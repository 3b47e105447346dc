package javelin.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.jsp.IJspCompilerOptions;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.compiler.jsp.JspExtensionManager;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IJspExtensionChecker;
import com.bea.languages.jsp.IJspLanguage;
import com.bea.languages.jsp.IJspScriptLanguage;
import com.bea.wlw.filesystem.IFile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javelin.html.FileRefTransforms;
import javelin.jsp.config.JspConfigFeatureX;
import javelin.jsp.el.ELAttributeLanguage;
import javelin.jsp.el.JspExpressionLanguage;
import javelin.jsp.el21.ELLanguage;
import javelin.jsp.filereferences.FileReferencesImpl;
import javelin.jsp.tag.TagLanguageX;
import javelin.jsp.utils.JavaTransformUtils;

import workshop.util.encoding.ClassEncodingProxy;
import workshop.util.encoding.EncodingManager;
import workshop.util.filesystem.FS;

/**
 * The Jsp Language Implementation.
 *
 */
public class JspLanguageX extends Language implements IJspLanguage
{
    /** a general flag to enable EL2.1 **/
    public static final boolean EL21_ENABLED = true;

    /**
     * Scripting languages for JSP pages, keyed by language name; "java" is registered by the
     * constructor.
     */
    private Map _scriptLangs = new HashMap();
    /**
     * Scripting languages for tag files, kept apart from page scripting languages under the same
     * names.
     */
    private Map _tagScriptLangs = new HashMap();
    /**
     * Attribute languages by name; also caches lookups resolved through JspExtensionManager so
     * later calls skip the manager.
     */
    private Map _attributeLangs = new HashMap();
    private Map _templateLangs = new HashMap();
    private TagLanguageX  _tagLanguage;
    private JspExpressionLanguage _elLanguage;
    private ELAttributeLanguage _elAttributeLanguage;
    private ELLanguage _elLanguageAdapter;
    private List  _extensionCheckers;

    public static String COOKIE_JAVA_CLASSNAME = "JavaClassName";
    public static final char rootDelimiterChar = '!';

    // Register the encoders for the JSP and tag file extensions
    static
    {
        // Runs once on class load, so the encoders exist before any JSP, JSPX, tag or tagx file is
        // read.
        EncodingManager.addIEncoding("jsp", new ClassEncodingProxy(JspEncoder.class.getName()));
        EncodingManager.addIEncoding("jspx", new ClassEncodingProxy(JspEncoder.JspxEncoder.class.getName()));
        EncodingManager.addIEncoding("tagx", new ClassEncodingProxy(JspEncoder.JspxEncoder.class.getName()));
        EncodingManager.addIEncoding("tag", new ClassEncodingProxy(TagEncoder.class.getName()));
    }

    // The jsp language is only rooted (ROOT_ONLY)
    public LanguageType getLanguageType() {
        return LanguageType.ROOT_ONLY;
    }

    /**
     * True for characters after which completion may be offered, such as '<' opening a tag, '@' in
     * a directive or '{' in an EL expression.
     */
    public static boolean s_isPossibleCompletionChar (char chr)
    {
        return (chr == '<' || chr == '/' || chr == ' ' || chr == '@' || chr == '='
            || chr == '\"' || chr == '.' || chr == '{') ? true : false;
    }

    public boolean isPossibleCompletionChar (char chr)
    {
        return s_isPossibleCompletionChar(chr);
    }

    /**
     * Makes this the default language for all four JSP-related extensions.
     */
    public JspLanguageX(IJavelin javelin)
    {
        this("jsp", javelin);
        javelin.setDefaultLanguageForExtension("jsp", this);
        javelin.setDefaultLanguageForExtension("jspx", this);
        javelin.setDefaultLanguageForExtension("tag", this);
        javelin.setDefaultLanguageForExtension("tagx", this);
        javelin.registerFeature(ITagLibraryFeature.class, JspTagLibraryFeature.class);

        // File-reference tracking and its transforms are installed only when not running from the
        // command line.
        if (!getJavelin().isCommandline())
        {
            FileReferences.set(new FileReferencesImpl());
            FileRefTransforms.registerTransforms();
        }
    }

    public JspLanguageX(String name, IJavelin javelin)
    {
        super(name, javelin);

        _tagLanguage = new TagLanguageX("tag", javelin);
        _elLanguage = new JspExpressionLanguage("JSP Expression Language", javelin);
        _elAttributeLanguage = new ELAttributeLanguage(javelin);
        // Both getELLanguage and getELAttributeLanguage return this adapter, not _elLanguage or
        // _elAttributeLanguage.
        _elLanguageAdapter = new ELLanguage("EL 2.1 Languae", javelin);

        addScriptLanguage("java", new JspJavaLanguageX());
        addTagScriptLanguage("java", new TagFileJavaLanguageX());

        // "jspel" is preset, so registerAttributeLanguage cannot replace it.
        _attributeLangs.put("jspel", _elLanguageAdapter);
    }

    @Override
    public IAnalyzer createAnalyzer(ICPL cpl, IFile sourceFile)
    {
        return new JspAnalyzer(this, sourceFile, cpl);
    }

    public String getTokenClass(int type)
    {
        return JspTokenInfoFeature.getTokenName(type);
    }

    public String[] getTokenClasses()
    {
        return JspTokenInfoFeature.s_getTokenNames();
    }

    protected IJspScriptLanguage getScriptLanguage(String name)
    {
        //REVIEW:  Should be project specific I think.
        return (IJspScriptLanguage)_scriptLangs.get(name);
    }

    protected IJspScriptLanguage getTagScriptLanguage(String name)
    {
        return (IJspScriptLanguage)_tagScriptLangs.get(name);
    }

    /**
     * Local entries win over JspExtensionManager; a null result from the manager is not cached, so
     * it is asked again next time.
     */
    protected ILanguage getAttributeLanguage(String name)
    {
        ILanguage ret = (ILanguage)_attributeLangs.get(name);
        if (ret != null)
            return ret;

        ret = JspExtensionManager.getAttributeLanguage(getJavelin(), name);
        if (ret != null)
            _attributeLangs.put(name, ret);
        return ret;
    }

    protected TagLanguageX getTagLanguage()
    {
        return _tagLanguage;
    }

    protected ILanguage getELLanguage()
    {
        return _elLanguageAdapter;
    }

    public ILanguage getELAttributeLanguage()
    {
        return _elLanguageAdapter;
    }

   public void addTagScriptLanguage(String name, IJspScriptLanguage scriptLang)
    {
        _tagScriptLangs.put(name, scriptLang);
    }

    public void addScriptLanguage(String name, IJspScriptLanguage scriptLang)
    {
        _scriptLangs.put(name, scriptLang);
    }

    public void addTemplateLanguage(String mime, ILanguage lang)
    {
        _templateLangs.put(mime, lang);
    }

    public ILanguage getTemplateLanguage(String mime)
    {
        return (ILanguage)_templateLangs.get(mime);
    }

    /**
     * Also match JSP files that are not web app files
     */
    public boolean acceptsArbitraryFile(IFile file, ICPL cpl) {
        // Missing files, directories and archives are never accepted.
        if (!file.exists() || file.isDirectory() || file.isArchive())
            return false;

        String extn = file.getNameExtension(false /*includeDot*/);
        if ("jsp".equalsIgnoreCase(extn))
            return true;

        if ("jspx".equalsIgnoreCase(extn))
            return true;  // Canonical form

        // We should check the project's config file before we claim we accept, e.g.
        // a .xhtml file which doesn't yet exist.  In order to be more conservative
        // and thus not to follow every single HTML file and associate it with some
        // JSP project, we should see if it's mentioned somewhere in the web.xml
        // or we should say we accept if it's in the same directory as a file we're
        // already accepting.  For now do the web.xml test.

        // A couple of test cases (because URI's ack):
        // -- URI of file is "file:/foo/bar/car.jpg"
        // -- URI of file is "http://java.sun.com!/foo/bar/car.jpg"  (meaning the root WAR file)
        // Opaque URIs:
        // -- URI of file is "http:/microsoft.com!/foo/bar/car.jsp"
        // -- URI of file is "uuid:09030349-290034-23434-33!/foo/bar/car.jsp"
        // -- URI of file is "jar:http://java.sun.com!/foo/bar/car.jpg"
        // (same as above but as an opaque URI)

        IJspConfigFeature config = JspConfigFeatureX.createFeature(cpl);

        // Stays null when the file is neither under a web app root nor inside an archive;
        // isJspFile is then called with null.
        String toMatch = null;
        URI uri = file.getURI();

        IWebAppProjectFeature  webapp = (IWebAppProjectFeature)cpl.getFeature(IWebAppProjectFeature.class);
        if (webapp != null) {
            URI[] paths = webapp.getRoots();
            for (int i = 0; i < paths.length; i++) {
                URI rel = paths[i].relativize(uri);
                // relativize returns its argument unchanged when the file is not beneath the root,
                // so inequality means it is beneath this root.
                if (!rel.equals(uri)) {
                    // Then this file lies beneath this root.  It doesn't need to be inside
                    // a WAR file or anything.  Just make it relative.
                    toMatch = rel.toString(); // make it into a string
                    break;
                }
            }
        }

        if (toMatch == null) {
            // It either didn't lie under a root or the webapp feature was null
            // Let's try using its URI.

            String ssp = uri.getSchemeSpecificPart(); // (will fail if scheme's opaque))

            // If it's a WAR archive, match the path inside the archive
            int iDelim = ssp.lastIndexOf(rootDelimiterChar);
            if (iDelim != -1) {
                // By choosing ssp+2, we should always get static-root path (as opposed to classpath root)
                ssp = ssp.substring(iDelim + 2); // the portion after the exclamation point and the slash,
                // so the URI becomes something like "WEB-INF/web.xml"
                if (ssp.startsWith("/")) // Match semantics of above: a doubled slash after the delimiter leaves one
                    ssp = ssp.substring(1); // Get rid of first slash
                toMatch = ssp;
            }
        }

        return config.isJspFile(toMatch);
    }

    /**
     * Returns the web app root with the shortest URI, or null if there is none.
     */
    public static IFile getProjectRoot(ICPL cpl) {
        // Picks the root whose string form is shortest; on equal lengths the first root found is
        // kept.
        URI ret = null;
        int cchMin = Integer.MAX_VALUE;  // Huge

        IWebAppProjectFeature webapp = (IWebAppProjectFeature)cpl.getFeature(IWebAppProjectFeature.class);

        if (webapp != null) {
            URI[] paths = webapp.getRoots();
            URI path;
            for (int i = 0; i < paths.length; i++) {

                path = paths[i];
                String strRoot = String.valueOf(path);  // Get the string version
                if (strRoot.length() < cchMin) {
                    cchMin = strRoot.length();  // Get the minimum length string root
                    ret = path;
                }
            }
        }

        return (ret != null) ? FS.getIFile(ret): null;
    }

    /**
     * Returns the relative path to the web app root directory. This is the IUri/string without a leading "/".
     */
    public static URI getRelativePath(URI uri, ICPL cpl)  {
        // This routine is not robust. For example, how does it deal with context root.

        assert (uri != null) : "Illegal argument";

        IWebAppProjectFeature webapp = (IWebAppProjectFeature)cpl.getFeature(IWebAppProjectFeature.class);
        if (webapp != null) {
            URI[] paths = webapp.getRoots();
            URI path, rel;
            for (int i = 0; i < paths.length; i++) {

                path = paths[i];
                rel = path.relativize(uri);
                // The first root that contains the URI gives the result; later roots are not
                // checked.
                if (!rel.equals(uri))
                    return rel; // we're done; it was found
            }
        }

        // OK, we didn't find it as a resolved path, let's make it relative

        String ssp = uri.getSchemeSpecificPart(); // (will fail if scheme's opaque))

        int iDelim = ssp.lastIndexOf(rootDelimiterChar);
        URI uriRoot = null;

        try {
            // Only URIs containing '!' can be resolved without a web app root; any other URI gives
            // null.
            if (iDelim == -1)
                return null; // Not an archive file
            else {

                // Should this be 2 or should it be the next one.  Is it "http://oracle.com/classpath!/foo bar"
                // or "http:/oracle.com/classpath!//foo bar"
                ssp = ssp.substring(iDelim + 2);
                // Removes just one leading slash from the path after "!/".
                if (ssp.startsWith("/")) // Match semantics of above since schemeSpecificPart can start with '//'
                    ssp = ssp.substring(1); // Get rid of first slash
                return new URI(ssp);
            }
        }
        catch (java.net.URISyntaxException use) {
            // With assertions off, a malformed path falls through and returns null.
            assert (false) : "Could not create URI: " + use.toString();
        }

        return null;
    }

    public static IFile getIFileForPath(ICPL cpl, String path)
    {
        IFile ret = null;

        IWebAppProjectFeature webapp = (IWebAppProjectFeature)cpl.getFeature(IWebAppProjectFeature.class);
        if (webapp != null)
        {
            java.net.URI resource = webapp.findResource(path);
            if (resource != null)
                return FS.getIFile(resource);
        }

        return ret;
    }

    /**
     * Has no effect on the command line; an existing name is kept and never overwritten.
     */
    public void registerAttributeLanguage(String languageName, ILanguage language)
    {
        if (!getJavelin().isCommandline())
        {
            if (_attributeLangs.containsKey(languageName))
                return;

           _attributeLangs.put(languageName, language);
        }
    }

    /* see comments in IJspExtensionChecker */
    public void addExtensionChecker(IJspExtensionChecker checker)
    {
        // On the command line no checkers are added, so only global checkers are returned.
        if (!getJavelin().isCommandline())
        {
            if (_extensionCheckers == null)
                _extensionCheckers = new ArrayList();

            _extensionCheckers.add(checker);
        }
    }

   /* see comments in IJspExtensionChecker */
    public List getExtensionCheckers()
    {
        // Global checkers come first, then this language's; when one list is empty the other list
        // itself is returned, not a copy.
        List lstGlobal = JspExtensionManager.getExtensionCheckers();
        List lstThis = (_extensionCheckers == null) ? Collections.EMPTY_LIST : _extensionCheckers;
        if (lstGlobal.size() == 0)
            return lstThis;
        if (lstThis.size() == 0)
            return lstGlobal;

        ArrayList ret = new ArrayList(lstThis.size() + lstGlobal.size());
        ret.addAll(lstGlobal);
        ret.addAll(lstThis);

        return ret;
    }

    public String[] getOutputFile(String relPathName)
    {
        // Returns null when no class name can be derived; otherwise a single ".class" file name.
        String ret = JavaTransformUtils.getClassName(relPathName);
        if (ret == null)
            return null;
        return new String[]{ret + ".class"};
    }

    public static URI findResource(ICPL cpl, String uri)
    {
        IWebAppProjectFeature  webapp = (IWebAppProjectFeature)cpl.getFeature(IWebAppProjectFeature.class);
        if (webapp != null)
        {
            return webapp.findResource(uri);
        }

        return null;
    }

    /**
     * Compile option determines if files are backward compatible.
     * This test will be true if the option is on.
     */
    public static boolean isBackwardCompatible(ICPL cpl)
    {
        IJspCompilerOptions options = (IJspCompilerOptions) cpl.getFeature(IJspCompilerOptions.class);
        if (options == null)
            return false;

        return "true".equalsIgnoreCase(options.getCompilerOption("backwardCompatible"));
    }

    public static boolean isWebappVersion2Dot5(ICPL cpl)
    {
        IWebAppProjectFeature  webFeature = (IWebAppProjectFeature)cpl.getFeature(IWebAppProjectFeature.class);
        if (webFeature == null)
            return false;

        try
        {
            // A missing or non-numeric version is treated as below 2.5.
            float ver = Float.parseFloat(webFeature.getVersion());
            return (ver >= 2.5);
        }
        catch (Exception e) {}

        return false;
    }

}
