package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.wlw.filesystem.IFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javelin.jsp.tag.TagAttrInfoEx;
import javelin.jsp.tag.TagExtraInfoEx;
import javelin.jsp.tag.TagFileInfoEx;
import javelin.jsp.tag.TagInfoEx;
import javelin.jsp.tag.TagLibInfoEx;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resolves the tag libraries of a web application: by the web.xml taglib map, by the uri of the
 * TLDs under WEB-INF and in the META-INF of WEB-INF/lib jars, by a path to a TLD or a jar, and
 * the implicit libraries of the tag files under /WEB-INF/tags. Libraries are read once per
 * project and read again when their TLD changes.
 */
public class JspTagLibraryFeature implements ITagLibraryFeature
{
    /**
     * Where problems of a lookup are reported: the taglib directive's token in the page.
     */
    public static class TagLibraryContext
    {
        public final IFile          file;
        public final IToken         tokenError;
        public final DiagnosticList diags;

        public TagLibraryContext(IFile file, IToken tokenError, DiagnosticList diags)
        {
            this.file = file;
            this.tokenError = tokenError;
            this.diags = diags;
        }
    }

    private static final String JSP_URI = "http://java.sun.com/JSP/Page";

    /**
     * The built-in libraries: uri -> TLD resource on the plug-in's class path.
     */
    private static final Map BUILT_IN = new HashMap();
    static {
        BUILT_IN.put(JSP_URI, "/javelin/jsp/jsp-actions.tld");
        BUILT_IN.put("http://www.bea.com/workshop/jsp-directives-1.0", "/javelin/jsp/jsp-directives.tld");
        BUILT_IN.put("http://www.bea.com/workshop/jsp-tags-html-1.0", "/javelin/html/html.tld");
    }

    private static final Pattern COMMENT = Pattern.compile("<%--.*?--%>", Pattern.DOTALL);
    private static final Pattern DIRECTIVE =
        Pattern.compile("<%@\\s*(tag|attribute|variable)\\b(.*?)%>", Pattern.DOTALL);
    private static final Pattern XML_DIRECTIVE =
        Pattern.compile("<(?:[\\w.\\-]+:)?directive\\.(tag|attribute|variable)\\b(.*?)/?>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE =
        Pattern.compile("([\\w:.\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final ICPL _cpl;
    private final Map  _libraries = new HashMap(); // resource key -> TagLibInfoEx
    private Map        _uriMap;                     // taglib uri -> location

    public JspTagLibraryFeature(ICPL cpl)
    {
        _cpl = cpl;
    }

    public ITagLibInfoEx getTagLibraryInfo(String uri, String prefix)
    {
        return getTagLibraryInfo(uri, prefix, 0, null);
    }

    public ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int uriFormat)
    {
        return getTagLibraryInfo(uri, prefix, uriFormat, null);
    }

    /**
     * Finds the library of a taglib uri (uriFormat 0), a tagdir (1) or an XML namespace (2, where
     * "urn:jsptld:" and "urn:jsptagdir:" name a TLD path and a tag directory). The page gets its
     * own copy, carrying its prefix and uri. With a context, a uri that names no library and the
     * problems of the library's TLD are reported at the context's token; a namespace that is no
     * tag library is not a problem.
     */
    public synchronized ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int uriFormat,
            TagLibraryContext ctx)
    {
        if (uri == null) {
            return null;
        }
        TagLibInfoEx tli;
        // A namespace (format 2) that names no library is not a problem, because any XML namespace
        // may appear on a page. The "urn:jsptagdir:" and "urn:jsptld:" forms below set this back
        // to true.
        boolean mustExist = uriFormat != 2;
        if (uriFormat == 1) {
            tli = getImplicitLibrary(uri);
        }
        else if (uriFormat == 2 && uri.startsWith("urn:jsptagdir:")) {
            tli = getImplicitLibrary(uri.substring("urn:jsptagdir:".length()));
            mustExist = true;
        }
        else if (uriFormat == 2 && uri.startsWith("urn:jsptld:")) {
            tli = findLibrary(uri.substring("urn:jsptld:".length()), ctx);
            mustExist = true;
        }
        else {
            tli = findLibrary(uri, ctx);
        }

        if (tli == null) {
            // A missing library is reported only when the context has both a diagnostic list and a
            // token to place it at; otherwise the caller just gets null.
            if (mustExist && ctx != null && ctx.diags != null && ctx.tokenError != null) {
                ctx.diags.add(ctx.tokenError.getStartingOffset(), ctx.tokenError.getEndingOffset(),
                    "jsp.directive.taglib.not-found", new Object[] { uri }, Diagnostic.Severity.ERROR);
            }
            return null;
        }
        if (ctx != null && ctx.diags != null && ctx.tokenError != null) {
            // Validation reports into the context, so it runs only when there is somewhere to
            // report to.
            tli.validate(ctx);
        }
        // The library is cached and shared between pages, so the uri and prefix are set on a
        // clone. Setting them on the cached instance would leak one page's prefix into another
        // page.
        TagLibInfoEx copy = (TagLibInfoEx)tli.clone();
        copy.setURI(uri);
        copy.setPrefix(prefix);
        return copy;
    }

    /**
     * The tag file info of a tag file under /WEB-INF/tags, from the implicit library of its
     * folder; with create set, made when the folder's library does not have it yet.
     */
    public synchronized ITagFileInfoEx getTagFileInfo(URI tagFile, boolean create)
    {
        String path = getWebPath(tagFile);
        if (path == null || !TagLibInfoEx.isValidTagFileLocation(path)) {
            return null;
        }
        // The implicit library is that of the tag file's folder, e.g. "/WEB-INF/tags/a/b.tag"
        // gives "/WEB-INF/tags/a".
        TagLibInfoEx tli = getImplicitLibrary(path.substring(0, path.lastIndexOf('/')));
        if (tli == null) {
            return null;
        }
        ITagFileInfoEx tfi = tli.getTagFileEx(TagLibInfoEx.getTagFileShortName(path));
        if (tfi == null && create) {
            tfi = tli.createTagFileEx(path, _cpl);
        }
        return tfi;
    }

    private IWebAppProjectFeature getWebApp()
    {
        return _cpl == null ? null
            : (IWebAppProjectFeature)_cpl.getFeature(IWebAppProjectFeature.class);
    }

    /**
     * The local file of a web application path, or null.
     */
    private File getFile(String path)
    {
        IWebAppProjectFeature webapp = getWebApp();
        URI uri = webapp == null ? null : webapp.findResource(path);
        // Only resources on the local file system can be read here; any other scheme counts as not
        // found.
        if (uri == null || !"file".equals(uri.getScheme())) {
            return null;
        }
        File file = new File(uri);
        return file.exists() ? file : null;
    }

    /**
     * The web application path ("/dir/file") of a file under one of the roots, or null.
     */
    private String getWebPath(URI uri)
    {
        IWebAppProjectFeature webapp = getWebApp();
        if (uri == null || webapp == null || webapp.getRoots() == null
            || !"file".equals(uri.getScheme())) {
            return null;
        }
        String file = new File(uri).getAbsolutePath();
        URI[] roots = webapp.getRoots();
        for (int i = 0; i < roots.length; i++) {
            if (!"file".equals(roots[i].getScheme())) {
                continue;
            }
            String root = new File(roots[i]).getAbsolutePath();
            // The separator keeps a sibling folder that shares a prefix from matching, e.g. root
            // "/web" must not match "/webapp/x.jsp". The result keeps its leading separator:
            // "/webapp" + "/a/b.jsp" gives "/a/b.jsp".
            if (file.startsWith(root + File.separator)) {
                return file.substring(root.length()).replace(File.separatorChar, '/');
            }
        }
        return null;
    }

    /**
     * Looks a uri up in the built-in libraries and the taglib map, then takes it as a path:
     * absolute in the web application, or relative to the page.
     */
    private TagLibInfoEx findLibrary(String uri, TagLibraryContext ctx)
    {
        if (BUILT_IN.containsKey(uri)) {
            return getBuiltInLibrary(uri);
        }
        String location = (String)getUriMap().get(uri);
        if (location != null) {
            return loadLibrary(location);
        }
        // A uri with a scheme that is in neither the built-in libraries nor the taglib map names
        // no library; only scheme-less uris are taken as paths.
        if (uri.matches("[a-zA-Z][a-zA-Z0-9+.\\-]*:.*")) {
            return null;
        }
        String path = uri;
        if (!path.startsWith("/")) {
            String page = ctx == null || ctx.file == null ? null : getWebPath(ctx.file.getURI());
            // A relative uri is resolved against the page's folder, e.g. page "/a/b.jsp" and
            // "x.tld" give "/a/x.tld". Without a page it is taken from the root, giving "/x.tld".
            path = (page == null ? "/" : page.substring(0, page.lastIndexOf('/') + 1)) + path;
        }
        return loadLibrary(path);
    }

    /**
     * Maps the uris of the TLDs under WEB-INF (not in classes or lib) and in the META-INF of the
     * jars in WEB-INF/lib to their locations; the taglib entries of web.xml take precedence.
     * A location is a path, or a jar's path and an entry joined by "!".
     */
    private Map getUriMap()
    {
        // The map is built on first use and then reused as is for the life of this object.
        if (_uriMap != null) {
            return _uriMap;
        }
        // The field is assigned before filling because mapLibrary writes into _uriMap while
        // mapTlds and the jar scan run.
        _uriMap = new HashMap();
        File webInf = getFile("/WEB-INF");
        if (webInf == null || !webInf.isDirectory()) {
            return _uriMap;
        }
        // Order sets precedence. Loose TLDs are mapped first, then jar TLDs, and mapLibrary keeps
        // the first location of a uri. The web.xml entries are put last and overwrite both.
        mapTlds(webInf, "/WEB-INF");

        File[] jars = new File(webInf, "lib").listFiles();
        for (int i = 0; jars != null && i < jars.length; i++) {
            if (!jars[i].getName().endsWith(".jar")) {
                continue;
            }
            try {
                JarFile jar = new JarFile(jars[i]);
                try {
                    for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                        String entry = ((ZipEntry)e.nextElement()).getName();
                        if (entry.startsWith("META-INF/") && entry.endsWith(".tld")) {
                            mapLibrary("/WEB-INF/lib/" + jars[i].getName() + "!" + entry);
                        }
                    }
                }
                finally {
                    jar.close();
                }
            }
            catch (IOException e) {
                // not a readable jar: it has no tag libraries
            }
        }

        File webXml = new File(webInf, "web.xml");
        if (webXml.isFile()) {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                builder.setEntityResolver(new JspTagLibraryParser.JSPEntityResolver());
                NodeList taglibs = builder.parse(webXml).getElementsByTagName("taglib");
                for (int i = 0; i < taglibs.getLength(); i++) {
                    Element taglib = (Element)taglibs.item(i);
                    String uri = getChildText(taglib, "taglib-uri");
                    String location = getChildText(taglib, "taglib-location");
                    if (uri != null && location != null) {
                        // A relative taglib-location is taken under /WEB-INF, e.g. "tlds/x.tld"
                        // gives "/WEB-INF/tlds/x.tld".
                        _uriMap.put(uri, location.startsWith("/") ? location : "/WEB-INF/" + location);
                    }
                }
            }
            catch (Exception e) {
                // a web.xml that cannot be read maps no uris
            }
        }
        return _uriMap;
    }

    private void mapTlds(File dir, String path)
    {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting makes the first TLD found for a duplicated uri the same on every run.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                // Only the classes and lib folders directly under /WEB-INF are skipped; folders
                // with those names deeper down are still searched.
                if (!path.equals("/WEB-INF") || !(name.equals("classes") || name.equals("lib"))) {
                    mapTlds(files[i], path + "/" + name);
                }
            }
            else if (name.endsWith(".tld")) {
                mapLibrary(path + "/" + name);
            }
        }
    }

    private void mapLibrary(String location)
    {
        TagLibInfoEx tli = loadLibrary(location);
        String uri = tli == null ? null : tli.getReliableURN();
        // When two TLDs declare the same uri, the first mapped location is kept.
        if (uri != null && !_uriMap.containsKey(uri)) {
            _uriMap.put(uri, location);
        }
    }

    private static String getChildText(Element element, String name)
    {
        NodeList children = element.getElementsByTagName(name);
        if (children.getLength() == 0) {
            return null;
        }
        String text = children.item(0).getTextContent().trim();
        // An element with only whitespace counts as absent.
        return text.length() == 0 ? null : text;
    }

    /**
     * Reads the TLD at a location: a path to a .tld, a path to a jar (its META-INF/taglib.tld),
     * or a jar's path and an entry joined by "!".
     */
    private TagLibInfoEx loadLibrary(String location)
    {
        String path = location;
        String entry = null;
        // The location is split at the first "!", e.g. "/WEB-INF/lib/a.jar!META-INF/x.tld" gives
        // the jar path and the entry "META-INF/x.tld".
        int bang = location.indexOf('!');
        if (bang != -1) {
            path = location.substring(0, bang);
            entry = location.substring(bang + 1);
        }
        else if (location.endsWith(".jar")) {
            entry = "META-INF/taglib.tld";
        }
        File file = getFile(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        URI resource = file.toURI();
        String key = entry == null ? resource.toString() : "jar:" + resource + "!/" + entry;
        TagLibInfoEx tli = (TagLibInfoEx)_libraries.get(key);
        // A cached library is reused until it reports itself stale, and is then parsed again.
        if (tli != null && !tli.isStale()) {
            return tli;
        }
        tli = null;
        JspTagLibraryParser parser = new JspTagLibraryParser(_cpl);
        try {
            if (entry == null) {
                InputStream in = new FileInputStream(file);
                try {
                    tli = parser.parse(in, path, resource, file.lastModified(), resource);
                }
                finally {
                    in.close();
                }
            }
            else {
                JarFile jar = new JarFile(file);
                try {
                    ZipEntry zipEntry = jar.getEntry(entry);
                    if (zipEntry != null) {
                        // A jar without the entry yields null, and nothing is cached for that key.
                        tli = parser.parse(jar.getInputStream(zipEntry), path + "!/" + entry,
                            resource, file.lastModified(), URI.create(key));
                    }
                }
                finally {
                    jar.close();
                }
            }
        }
        catch (IOException e) {
            // On a read error the stale cache entry, if any, is left in place, but it is not
            // returned.
            return null;
        }
        if (tli != null) {
            ITagFileInfoEx[] tagFiles = tli.getTagFilesEx();
            for (int i = 0; i < tagFiles.length; i++) {
                // getFile gives null for a tag file path outside the web application, and
                // readTagFile leaves such a tag file undescribed.
                readTagFile((TagFileInfoEx)tagFiles[i], getFile(tagFiles[i].getPath()));
            }
            // Only a successful parse is cached.
            _libraries.put(key, tli);
        }
        return tli;
    }

    /**
     * Reads a built-in library from its resource once. The standard actions are a JspLibrary:
     * its own useBean, setProperty and getProperty, joined by the actions of the resource.
     */
    private TagLibInfoEx getBuiltInLibrary(String uri)
    {
        String resource = (String)BUILT_IN.get(uri);
        // Built-in libraries are keyed by their resource path and never checked for staleness:
        // they are read once per feature.
        TagLibInfoEx tli = (TagLibInfoEx)_libraries.get(resource);
        if (tli != null) {
            return tli;
        }
        InputStream in = JspTagLibraryFeature.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            try {
                tli = new JspTagLibraryParser(_cpl).parse(in, resource, null, 0, null);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            return null;
        }
        if (uri.equals(JSP_URI)) {
            // The JSP actions library is replaced by its StandardActions wrapper before caching,
            // so every caller gets the wrapper.
            tli = new StandardActions(tli);
        }
        // The built-in extra infos are the plug-in's own classes; the HTML checker reads them as they are.
        TagInfo[] tags = tli.getTags();
        for (int i = 0; i < tags.length; i++) {
            ((TagInfoEx)tags[i]).createTagExtraInfo(null);
        }
        _libraries.put(resource, tli);
        return tli;
    }

    private static class StandardActions extends JspLibrary
    {
        StandardActions(TagLibInfoEx actions)
        {
            TagInfo[] tags = actions.getTags();
            for (int i = 0; i < tags.length; i++) {
                // Each tag is moved to the wrapper so it reports the wrapper, not the parsed
                // library, as its library.
                tags[i].setTagLibrary(this);
                addTag(tags[i]);
            }
        }
    }

    /**
     * The implicit library of the tag files in a folder under /WEB-INF/tags. Its JSP version is
     * 2.0 unless the folder's implicit.tld says otherwise; an implicit.tld that declares more
     * than versions and a short name makes the library invalid.
     */
    private TagLibInfoEx getImplicitLibrary(String tagdir)
    {
        // A trailing slash is dropped so "/WEB-INF/tags/" and "/WEB-INF/tags" share one cache key.
        if (tagdir.endsWith("/")) {
            tagdir = tagdir.substring(0, tagdir.length() - 1);
        }
        // The check is for "/WEB-INF/tags" itself or a path below it, so a sibling such as
        // "/WEB-INF/tagsx" is not a tag directory.
        if (!tagdir.equals("/WEB-INF/tags") && !tagdir.startsWith("/WEB-INF/tags/")) {
            return null;
        }
        File dir = getFile(tagdir);
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        URI resource = dir.toURI();
        String key = "tagdir:" + resource;
        TagLibInfoEx tli = (TagLibInfoEx)_libraries.get(key);
        if (tli != null && !tli.isStale()) {
            return tli;
        }

        // Defaults are tlib-version "1.0" and JSP version "2.0", with the short name taken from
        // the folder and the uri in "urn:jsptagdir:" form.
        tli = new TagLibInfoEx("1.0", "2.0", TagLibInfoEx.getTagFileShortName(tagdir), null, null,
            null, "urn:jsptagdir:" + tagdir, null, null, null, null, null, null);
        tli.setIsImplicit(true);
        tli.setIsValidImplicit(true);
        // implicit.tld goes through loadLibrary, so it is cached and checked for staleness under
        // its own key.
        TagLibInfoEx implicit = loadLibrary(tagdir + "/implicit.tld");
        if (implicit != null) {
            // An implicit.tld may only set versions and a short name, and needs a JSP version of
            // at least "2.0" by string comparison, e.g. "2.1" passes and "1.2" fails.
            boolean valid = implicit.getTags().length == 0 && implicit.getFunctions().length == 0
                && implicit.getTagFiles().length == 0 && implicit.getValidator() == null
                && implicit.getRequiredVersion() != null
                && implicit.getRequiredVersion().compareTo("2.0") >= 0;
            tli.setIsValidImplicit(valid);
            if (valid) {
                tli.setRequiredVersion(implicit.getRequiredVersion());
                if (implicit.getTlibVersion() != null) {
                    tli.setTlibVersion(implicit.getTlibVersion());
                }
            }
        }
        // The folder's modification time is recorded as the library's.
        tli.setResource(resource, dir.lastModified(), resource);

        File[] files = dir.listFiles();
        // Sorting fixes the order of the tag files from run to run.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isFile() && (name.endsWith(".tag") || name.endsWith(".tagx"))) {
                TagFileInfoEx tfi = (TagFileInfoEx)tli.createTagFileEx(tagdir + "/" + name, _cpl);
                if (tfi != null) {
                    readTagFile(tfi, files[i]);
                }
            }
        }
        _libraries.put(key, tli);
        return tli;
    }

    /**
     * Describes a tag file's tag from the directives in its source.
     */
    private void readTagFile(TagFileInfoEx tfi, File file)
    {
        if (file == null) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream; with a 4096-byte buffer it never
                // returns 0.
                for (int n; (n = in.read(buf)) > 0;) {
                    bytes.write(buf, 0, n);
                }
            }
            finally {
                in.close();
            }
            // The source is always decoded as UTF-8, and .tagx files are scanned for the XML form
            // of the directives.
            readTagFileDirectives(tfi, bytes.toString("UTF-8"), file.getName().endsWith(".tagx"));
        }
        catch (IOException e) {
            // an unreadable tag file keeps an empty description
        }
    }

    /**
     * Fills a tag file's tag from its tag, attribute and variable directives, with the defaults
     * of those directives.
     */
    static void readTagFileDirectives(TagFileInfoEx tfi, String source, boolean xml)
    {
        TagInfoEx info = (TagInfoEx)tfi.getTagInfoEx();
        Matcher directives = (xml ? XML_DIRECTIVE : DIRECTIVE).matcher(
            COMMENT.matcher(source).replaceAll(""));
        while (directives.find()) {
            Map attrs = new HashMap();
            Matcher attr = ATTRIBUTE.matcher(directives.group(2));
            while (attr.find()) {
                // Group 2 holds a double-quoted value and group 3 a single-quoted one; a repeated
                // attribute keeps its last value.
                attrs.put(attr.group(1), attr.group(2) != null ? attr.group(2) : attr.group(3));
            }
            String directive = directives.group(1);
            if (directive.equals("tag")) {
                readTagDirective(tfi, info, attrs);
            }
            else if (directive.equals("attribute") && attrs.get("name") != null) {
                info.addAttribute(readAttributeDirective(attrs));
            }
            else if (directive.equals("variable")) {
                String nameGiven = (String)attrs.get("name-given");
                String nameFromAttribute = (String)attrs.get("name-from-attribute");
                String scope = (String)attrs.get("scope");
                info.addVariable(new TagVariableInfo(
                    nameGiven != null ? nameGiven : (String)attrs.get("alias"), nameFromAttribute,
                    value(attrs, "variable-class", "java.lang.String"),
                    !"false".equals(attrs.get("declare")),
                    "AT_BEGIN".equals(scope) ? VariableInfo.AT_BEGIN
                        : "AT_END".equals(scope) ? VariableInfo.AT_END : VariableInfo.NESTED));
            }
        }
        // The extra info is built after all variable directives are read, so it covers every
        // variable.
        info.setTagExtraInfo(new TagExtraInfoEx(info.getTagVariableInfos()));
    }

    private static void readTagDirective(TagFileInfoEx tfi, TagInfoEx info, Map attrs)
    {
        // Only attributes present in the tag directive override the tag's current values.
        if (attrs.get("body-content") != null) {
            info.setBodyContent((String)attrs.get("body-content"));
        }
        if (attrs.get("dynamic-attributes") != null) {
            info.setHasDynamicAttributes(true);
            tfi.setDynamicAttributeMapName((String)attrs.get("dynamic-attributes"));
        }
        if (attrs.get("display-name") != null) {
            info.setDisplayName((String)attrs.get("display-name"));
        }
        if (attrs.get("description") != null) {
            info.setInfoString((String)attrs.get("description"));
        }
        if (attrs.get("small-icon") != null) {
            info.setSmallIcon((String)attrs.get("small-icon"));
        }
        if (attrs.get("large-icon") != null) {
            info.setLargeIcon((String)attrs.get("large-icon"));
        }
    }

    /**
     * A value type or method signature implies a deferred attribute, and a deferred attribute
     * takes no request-time value.
     */
    private static TagAttrInfoEx readAttributeDirective(Map attrs)
    {
        boolean fragment = "true".equals(attrs.get("fragment"));
        String valueType = (String)attrs.get("deferredValueType");
        String signature = (String)attrs.get("deferredMethodSignature");
        // An explicit deferredValue or deferredMethod wins. Otherwise it is implied by the type or
        // signature, e.g. deferredValueType="x.Y" alone makes a deferred value.
        boolean deferredValue = attrs.containsKey("deferredValue")
            ? "true".equals(attrs.get("deferredValue")) : valueType != null;
        boolean deferredMethod = attrs.containsKey("deferredMethod")
            ? "true".equals(attrs.get("deferredMethod")) : signature != null;
        if (deferredValue && valueType == null) {
            valueType = "java.lang.Object";
        }
        if (deferredMethod && signature == null) {
            signature = "void methodname()";
        }
        // rtexprvalue is true unless it is exactly "false", and it is always false for a deferred
        // attribute.
        boolean rtexprvalue = !"false".equals(attrs.get("rtexprvalue"))
            && !deferredValue && !deferredMethod;
        String type = value(attrs, "type",
            fragment ? "javax.servlet.jsp.tagext.JspFragment" : "java.lang.String");
        return new TagAttrInfoEx((String)attrs.get("name"), "true".equals(attrs.get("required")),
            type, null, rtexprvalue, fragment, (String)attrs.get("description"), deferredValue,
            deferredMethod, deferredValue ? valueType : null, deferredMethod ? signature : null);
    }

    private static String value(Map attrs, String name, String defaultValue)
    {
        String value = (String)attrs.get(name);
        return value != null ? value : defaultValue;
    }
}
