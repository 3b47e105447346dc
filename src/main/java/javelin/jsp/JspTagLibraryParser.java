/*
 * Turns a tag library descriptor into a TagLibInfoEx in two passes: read() runs a non-validating
 * SAX parse whose TreeBuilder handler records each element's local name, text and start position
 * as a Node tree, and parse() then walks that tree. Tags, functions, validator, listeners and tag
 * files are read by their own methods, and each problem goes through report() into the
 * TagLibDiagnosticList that ends up in the library. Every parse() call replaces _location and
 * _diagnostics, and report() reads them, so one instance serves one parse at a time.
 * JSPEntityResolver keeps the named DTDs and schemas, and any remote entity, from being fetched.
 */
package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.ICPL;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import javelin.jsp.tag.FunctionInfoEx;
import javelin.jsp.tag.TagAttrInfoEx;
import javelin.jsp.tag.TagFileInfoEx;
import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagInfoEx;
import javelin.jsp.tag.TagLibDiagnosticList;
import javelin.jsp.tag.TagLibInfoEx;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads tag library descriptors.
 */
public class JspTagLibraryParser {

    /**
     * Resolves the DTDs and schemas that web.xml files and TLDs name without
     * reading them: each resolves to an empty document, so parsing never goes
     * to the network. The descriptors are read without validation, so nothing
     * of the DTD is needed. Any other remote entity resolves to nothing too; a
     * local one is left to the parser.
     */
    public static class JSPEntityResolver implements EntityResolver {

        /**
         * Public ids are matched exactly, and a match returns the empty document without looking
         * at the system id.
         */
        private static final Set KNOWN_PUBLIC_IDS = new HashSet(Arrays.asList(new String[] {
            "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN",
            "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
            "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN",
            "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN",
        }));

        /**
         * Only the last path segment of a system id is compared, so any directory or host that
         * serves one of these names gets the empty document; for example
         * ".../web-jsptaglibrary_2_0.xsd" matches "web-jsptaglibrary_2_0.xsd".
         */
        private static final Set KNOWN_SYSTEM_NAMES = new HashSet(Arrays.asList(new String[] {
            "web-app_2_2.dtd", "web-app_2_3.dtd", "web-app_2_4.xsd", "web-app_2_5.xsd",
            "web-jsptaglibrary_1_1.dtd", "web-jsptaglibrary_1_2.dtd",
            "web-jsptaglibrary_2_0.xsd", "web-jsptaglibrary_2_1.xsd",
            "j2ee_1_4.xsd", "javaee_5.xsd", "jsp_2_0.xsd", "jsp_2_1.xsd",
            "j2ee_web_services_client_1_1.xsd", "javaee_web_services_client_1_2.xsd", "xml.xsd",
        }));

        /**
         * Checks in order: a known public id, then a known file name, then the scheme. An unknown
         * public id with a null system id gives null, which leaves the entity to the parser.
         */
        public InputSource resolveEntity(String publicId, String systemId) {
            if (publicId != null && KNOWN_PUBLIC_IDS.contains(publicId)) {
                return emptySource(publicId, systemId);
            }
            if (systemId == null) {
                return null;
            }
            // With no '/', lastIndexOf gives -1 and substring(0) keeps the whole system id as the
            // name.
            String name = systemId.substring(systemId.lastIndexOf('/') + 1);
            if (KNOWN_SYSTEM_NAMES.contains(name)) {
                return emptySource(publicId, systemId);
            }
            // A local file (no scheme, or file:) is read by the parser itself.
            String scheme = null;
            // A system id that does not parse as a URI keeps a null scheme and is handled as a
            // local path below.
            try {
                scheme = new URI(systemId).getScheme();
            } catch (Exception e) {
                // not a URI: treated as a local path
            }
            // Returning null from an EntityResolver makes the SAX parser open the system id
            // itself.
            if (scheme == null || scheme.equals("file")) {
                return null;
            }
            // Any other scheme (http, jar and so on) gets the empty document, so nothing is
            // fetched.
            return emptySource(publicId, systemId);
        }

        /**
         * Both ids are copied onto the source so that locations the parser reports still name the
         * entity.
         */
        private static InputSource emptySource(String publicId, String systemId) {
            InputSource source = new InputSource(new StringReader(""));
            source.setPublicId(publicId);
            source.setSystemId(systemId);
            return source;
        }
    }

    /**
     * The child elements of a tag that readTag interprets itself. Any other child that has no
     * element children becomes a property of the tag through setPropertyEx.
     */
    private static final Set TAG_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "name", "tag-class", "tagclass", "tei-class", "teiclass", "body-content", "bodycontent",
        "description", "info", "display-name", "icon", "small-icon", "large-icon", "variable",
        "attribute", "dynamic-attributes", "example", "tag-extension",
    }));

    /**
     * The same rule for attribute elements: other leaf children go into the attribute's property
     * map.
     */
    private static final Set ATTRIBUTE_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "name", "required", "rtexprvalue", "type", "fragment", "description", "deferred-value",
        "deferred-method",
    }));

    /**
     * The same rule for the taglib root: leaf children outside this set become library properties.
     */
    private static final Set TAGLIB_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "tlib-version", "tlibversion", "jsp-version", "jspversion", "short-name", "shortname",
        "uri", "description", "info", "display-name", "icon", "small-icon", "large-icon",
        "validator", "listener", "tag", "tag-file", "function", "taglib-extension",
    }));

    /**
     * Needed only by readTagFile, to compute the class name of a declared tag file.
     */
    private final ICPL _cpl;
    /**
     * The location passed to parse(); report() appends it to every diagnostic.
     */
    private String _location;
    /**
     * Created anew by each parse() and handed to the resulting library.
     */
    private TagLibDiagnosticList _diagnostics;

    /**
     * The compilation is needed to name the classes of tag files a TLD declares.
     */
    public JspTagLibraryParser(ICPL cpl) {
        // The parser keeps this reference and uses it for every TLD it reads.
        _cpl = cpl;
    }

    /**
     * Reads a TLD into a tag library. Malformed entries are left out and reported in the
     * library's diagnostics, each with the TLD's location, line and column as its last three
     * arguments. The resource is set before the tag files are added, since they are looked up
     * next to it.
     *
     * @param location the TLD as shown in diagnostics
     */
    public TagLibInfoEx parse(InputStream in, String location, URI resource, long modified,
            URI fullResource) throws IOException {
        // Both fields are reset here, so diagnostics from an earlier parse on this instance never
        // leak into this library.
        _location = location;
        _diagnostics = new TagLibDiagnosticList();
        // read() gives null when the parse failed before the first element. An empty taglib node
        // lets the rest run, which yields a library with no tags and only the parse diagnostic.
        Node root = read(in);
        if (root == null) {
            root = new Node("taglib", 1, 1);
        }

        // The version comes from the jsp-version element, else from the root's version attribute,
        // else it defaults to "1.2".
        String jspVersion = root.text("jsp-version", "jspversion");
        if (jspVersion == null) {
            jspVersion = root.version != null ? root.version : "1.2";
        }
        // Icons are read from a nested icon element when there is one, otherwise directly from the
        // taglib element.
        Node icon = root.child("icon");
        Node iconOwner = icon != null ? icon : root;

        String validator = null;
        Map initParams = null;
        Node validatorNode = root.child("validator");
        // A validator with no class is reported but its init params are still collected, and the
        // library then gets a null validator with a non-null map.
        if (validatorNode != null) {
            validator = validatorNode.text("validator-class");
            if (validator == null) {
                report("jsp.tld.validator.missing-class", validatorNode, new Object[0]);
            }
            initParams = new HashMap();
            for (Iterator it = validatorNode.children("init-param").iterator(); it.hasNext();) {
                Node param = (Node)it.next();
                String name = param.text("param-name");
                if (name == null) {
                    report("jsp.tld.init-param.missing-name", param, new Object[0]);
                }
                else {
                    // param-value may be null, since text() returns null for a missing or blank
                    // element.
                    initParams.put(name, param.text("param-value"));
                }
            }
        }
        // Listeners are only checked for a class; nothing of them is kept.
        for (Iterator it = root.children("listener").iterator(); it.hasNext();) {
            Node listener = (Node)it.next();
            if (listener.text("listener-class") == null) {
                report("jsp.tld.listener.missing-class", listener, new Object[0]);
            }
        }

        List tags = new ArrayList();
        Set tagNames = new HashSet();
        // For duplicate names the first tag wins and later ones are reported and dropped. tagNames
        // is passed on to readTagFile, so tag files share this namespace.
        for (Iterator it = root.children("tag").iterator(); it.hasNext();) {
            Node node = (Node)it.next();
            TagInfoEx tag = readTag(node);
            // A null from readTag has already been reported there, so it is skipped without
            // another diagnostic.
            if (tag != null && !tagNames.add(tag.getTagName())) {
                report("jsp.tld.tag.duplicate", node, new Object[] { tag.getTagName() });
            }
            else if (tag != null) {
                tags.add(tag);
            }
        }

        List functions = new ArrayList();
        Set functionNames = new HashSet();
        for (Iterator it = root.children("function").iterator(); it.hasNext();) {
            Node node = (Node)it.next();
            FunctionInfoEx function = readFunction(node);
            if (function != null && !functionNames.add(function.getName())) {
                report("jsp.tld.function.duplicate", node, new Object[] { function.getName() });
            }
            else if (function != null) {
                functions.add(function);
            }
        }

        TagLibInfoEx tli = new TagLibInfoEx(root.text("tlib-version", "tlibversion"), jspVersion,
            root.text("short-name", "shortname"), root.text("display-name"),
            iconOwner.text("small-icon"), iconOwner.text("large-icon"), root.text("uri"),
            root.text("description", "info"), tags, validator, initParams, functions,
            _diagnostics);
        // Each leaf child outside TAGLIB_ELEMENTS becomes a property; for example <foo>bar</foo>
        // sets foo to "bar", and repeated names are set again in document order.
        for (Iterator it = root.children.iterator(); it.hasNext();) {
            Node node = (Node)it.next();
            if (!TAGLIB_ELEMENTS.contains(node.name) && node.children.isEmpty()) {
                tli.setPropertyEx(node.name, node.text());
            }
        }
        // Must come before the tag files are added, because they are looked up relative to this
        // resource.
        tli.setResource(resource, modified, fullResource);

        for (Iterator it = root.children("tag-file").iterator(); it.hasNext();) {
            readTagFile((Node)it.next(), tli, tagNames);
        }
        return tli;
    }

    /**
     * name and tag-class are required. A body-content that is missing or unrecognised becomes
     * "JSP", while a recognised value keeps its spelling, for example "EMPTY" stays "EMPTY".
     */
    private TagInfoEx readTag(Node node) {
        String name = node.text("name");
        if (name == null) {
            report("jsp.tld.tag.missing-name", node, new Object[0]);
            return null;
        }
        String tagClass = node.text("tag-class", "tagclass");
        if (tagClass == null) {
            report("jsp.tld.tag.missing-tag-class", node, new Object[] { name });
            return null;
        }
        String bodyContent = node.text("body-content", "bodycontent");
        if (bodyContent == null) {
            bodyContent = "JSP";
        }
        else if (!bodyContent.equalsIgnoreCase("JSP") && !bodyContent.equalsIgnoreCase("empty")
            && !bodyContent.equalsIgnoreCase("scriptless")
            && !bodyContent.equalsIgnoreCase("tagdependent")) {
            // This child exists, because text() above returned a non-null value for the same
            // names.
            report("jsp.tld.tag.invalid-body-content", node.child("body-content", "bodycontent"),
                new Object[] { name, bodyContent });
            bodyContent = "JSP";
        }

        List attrs = new ArrayList();
        Set attrNames = new HashSet();
        // For a duplicate attribute name, the first attribute is kept and the later one is
        // reported.
        for (Iterator it = node.children("attribute").iterator(); it.hasNext();) {
            Node attrNode = (Node)it.next();
            TagAttrInfoEx attr = readAttribute(attrNode, name);
            if (attr != null && !attrNames.add(attr.getName())) {
                report("jsp.tld.attribute.duplicate", attrNode, new Object[] { name, attr.getName() });
            }
            else if (attr != null) {
                attrs.add(attr);
            }
        }

        List vars = new ArrayList();
        for (Iterator it = node.children("variable").iterator(); it.hasNext();) {
            TagVariableInfo var = readVariable((Node)it.next(), name);
            if (var != null) {
                vars.add(var);
            }
        }

        Node icon = node.child("icon");
        Node iconOwner = icon != null ? icon : node;
        TagInfoEx tag = new TagInfoEx(name, tagClass, bodyContent, node.text("description", "info"),
            null, (TagAttrInfoEx[])attrs.toArray(new TagAttrInfoEx[attrs.size()]),
            node.text("display-name"), iconOwner.text("small-icon"), iconOwner.text("large-icon"),
            (TagVariableInfo[])vars.toArray(new TagVariableInfo[vars.size()]),
            node.text("tei-class", "teiclass"));
        // parseBoolean also accepts "yes"; a missing element means no dynamic attributes.
        tag.setHasDynamicAttributes(parseBoolean(node.text("dynamic-attributes"), false));
        // The same leaf-to-property rule as the root, using TAG_ELEMENTS.
        for (Iterator it = node.children.iterator(); it.hasNext();) {
            Node child = (Node)it.next();
            if (!TAG_ELEMENTS.contains(child.name) && child.children.isEmpty()) {
                tag.setPropertyEx(child.name, child.text());
            }
        }
        return tag;
    }

    /**
     * A deferred value or method attribute takes its expected type or signature from the nested
     * element, with the defaults of the JSP 2.1 TLD schema.
     */
    private TagAttrInfoEx readAttribute(Node node, String tagName) {
        // name is the only required child; a missing one drops the attribute with a diagnostic.
        String name = node.text("name");
        if (name == null) {
            report("jsp.tld.attribute.missing-name", node, new Object[] { tagName });
            return null;
        }
        boolean fragment = parseBoolean(node.text("fragment"), false);
        // A fragment attribute is always treated as a request-time value; otherwise rtexprvalue
        // defaults to false.
        boolean rtexprvalue = fragment || parseBoolean(node.text("rtexprvalue"), false);
        String type = node.text("type");

        Node deferredValue = node.child("deferred-value");
        Node deferredMethod = node.child("deferred-method");
        String expectedType = null;
        String signature = null;
        // A deferred-value without a nested type expects java.lang.Object. The declared type
        // defaults to ValueExpression only if no type element was given.
        if (deferredValue != null) {
            expectedType = deferredValue.text("type");
            if (expectedType == null) {
                expectedType = "java.lang.Object";
            }
            if (type == null) {
                type = "javax.el.ValueExpression";
            }
        }
        // When both deferred elements are present, type already holds ValueExpression from above,
        // so it stays that way, while both the expected type and the signature are kept.
        if (deferredMethod != null) {
            signature = deferredMethod.text("method-signature");
            if (signature == null) {
                signature = "void method()";
            }
            if (type == null) {
                type = "javax.el.MethodExpression";
            }
        }
        // Example: <attribute><name>x</name><fragment>true</fragment></attribute> ends with type
        // JspFragment and rtexprvalue true.
        if (type == null) {
            type = fragment ? "javax.servlet.jsp.tagext.JspFragment" : "java.lang.String";
        }

        // Stays null when there are no extra leaf children, so TagAttrInfoEx receives null rather
        // than an empty map.
        Map properties = null;
        for (Iterator it = node.children.iterator(); it.hasNext();) {
            Node child = (Node)it.next();
            if (!ATTRIBUTE_ELEMENTS.contains(child.name) && child.children.isEmpty()) {
                if (properties == null) {
                    properties = new HashMap();
                }
                properties.put(child.name, child.text());
            }
        }
        return new TagAttrInfoEx(name, parseBoolean(node.text("required"), false), type, properties,
            rtexprvalue, fragment, node.text("description"), deferredValue != null,
            deferredMethod != null, expectedType, signature);
    }

    private TagVariableInfo readVariable(Node node, String tagName) {
        String nameGiven = node.text("name-given");
        String nameFromAttribute = node.text("name-from-attribute");
        // Exactly one of the two names must be present: both absent gives true == true, and both
        // present gives false == false, and either case is reported.
        if ((nameGiven == null) == (nameFromAttribute == null)) {
            report("jsp.tld.variable.invalid-name", node, new Object[] { tagName });
            return null;
        }
        String className = node.text("variable-class");
        String scope = node.text("scope");
        // The scope defaults to NESTED. An unknown scope is reported, but the variable is still
        // made with NESTED.
        int iScope = VariableInfo.NESTED;
        if ("AT_BEGIN".equals(scope)) {
            iScope = VariableInfo.AT_BEGIN;
        }
        else if ("AT_END".equals(scope)) {
            iScope = VariableInfo.AT_END;
        }
        else if (scope != null && !"NESTED".equals(scope)) {
            report("jsp.tld.variable.invalid-scope", node.child("scope"), new Object[] { tagName, scope });
        }
        // The class defaults to java.lang.String and declare defaults to true.
        return new TagVariableInfo(nameGiven, nameFromAttribute,
            className != null ? className : "java.lang.String",
            parseBoolean(node.text("declare"), true), iScope);
    }

    /**
     * name and function-class are required. Whether the signature is acceptable is decided by
     * FunctionInfoEx.isValidSignature, which also receives a null signature when the element is
     * missing or blank.
     */
    private FunctionInfoEx readFunction(Node node) {
        String name = node.text("name");
        if (name == null) {
            report("jsp.tld.function.missing-name", node, new Object[0]);
            return null;
        }
        String functionClass = node.text("function-class");
        if (functionClass == null) {
            report("jsp.tld.function.missing-class", node, new Object[] { name });
            return null;
        }
        String signature = node.text("function-signature");
        FunctionInfoEx function = new FunctionInfoEx(name, functionClass, signature);
        if (!function.isValidSignature()) {
            // The diagnostic points at the signature element when it exists, and falls back to the
            // function element otherwise.
            Node at = node.child("function-signature");
            report("jsp.tld.function.invalid-signature", at != null ? at : node,
                new Object[] { name, signature });
            return null;
        }
        return function;
    }

    /**
     * A tag file a TLD declares must lie under /WEB-INF/tags or /META-INF/tags.
     */
    private void readTagFile(Node node, TagLibInfoEx tli, Set tagNames) {
        // When both name and path are missing, the missing-name message is chosen; its argument is
        // the name, which may be null.
        String name = node.text("name");
        String path = node.text("path");
        if (name == null || path == null) {
            report(name == null ? "jsp.tld.tag-file.missing-name" : "jsp.tld.tag-file.missing-path",
                node, new Object[] { name });
            return;
        }
        // This is a plain string prefix test on the path as written in the TLD.
        if (!path.startsWith("/WEB-INF/tags") && !path.startsWith("/META-INF/tags")) {
            report("jsp.tld.tag-file.invalid-path", node.child("path"), new Object[] { name, path });
            return;
        }
        // Because tagNames already holds the names of the declared tags, a tag file named like a
        // tag is reported as a duplicate and not added.
        if (!tagNames.add(name)) {
            report("jsp.tld.tag.duplicate", node, new Object[] { name });
            return;
        }
        TagFileTagInfo tagInfo = new TagFileTagInfo(path, name);
        // The class name is derived from the path and the compilation before the tag info is
        // attached to the library.
        tagInfo.setTagClassName(TagFileJavaTransform.computeTagClassName(path, _cpl));
        tagInfo.setTagLibrary(tli);
        TagFileInfoEx tfi = new TagFileInfoEx(name, path, tagInfo);
        tfi.setIsTagFileInTLD(true);
        tli.addTagFile(tfi);
    }

    /**
     * Null gives the default. Any other value is true only for "true" or "yes" in any case, so "1"
     * or "on" read as false.
     */
    private static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    /**
     * Appends location, line and column to the message arguments; for example {name} becomes
     * {name, location, line, column}.
     */
    private void report(String messageId, Node node, Object[] args) {
        Object[] all = new Object[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = _location;
        all[args.length + 1] = new Integer(node.line);
        all[args.length + 2] = new Integer(node.column);
        _diagnostics.add(messageId, all, Diagnostic.Severity.ERROR);
    }

    /**
     * Reads the TLD into a tree of elements with their positions. A malformed document is
     * reported, and what was read up to the error is kept.
     */
    private Node read(InputStream in) throws IOException {
        // The builder keeps whatever tree it had built when the parse stopped, so a malformed TLD
        // still gives its leading elements.
        TreeBuilder builder = new TreeBuilder();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness, element names arrive as qualified names, and
            // TreeBuilder strips their prefix.
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            SAXParser parser = factory.newSAXParser();
            // The handler passed to parse() also resolves entities by delegating to
            // JSPEntityResolver, so both routes give the same result.
            parser.getXMLReader().setEntityResolver(new JSPEntityResolver());
            parser.parse(new InputSource(in), builder);
        }
        catch (SAXParseException e) {
            // The parser may report -1 for an unknown position; clamping to 1 keeps reported lines
            // and columns positive.
            Node at = new Node(null, Math.max(e.getLineNumber(), 1), Math.max(e.getColumnNumber(), 1));
            report("jsp.tld.parse-error", at, new Object[] { e.getMessage() });
        }
        catch (SAXException e) {
            // Other SAX failures carry no position and are reported at 1,1.
            report("jsp.tld.parse-error", new Node(null, 1, 1), new Object[] { e.getMessage() });
        }
        catch (javax.xml.parsers.ParserConfigurationException e) {
            // A parser that cannot be configured is reported to the caller as an IOException
            // carrying only the message.
            throw new IOException(e.getMessage());
        }
        // This is null when no element was ever started.
        return builder.root;
    }

    /**
     * An element of the TLD: its local name, text, child elements and where it starts.
     */
    private static class Node {
        /**
         * The element name without its namespace prefix; it is null for the position-only nodes
         * built in read() for diagnostics.
         */
        final String name;
        final int line;
        final int column;
        final List children = new ArrayList();
        /**
         * Collects every character chunk delivered inside the element, including whitespace
         * between child elements; text() trims it.
         */
        final StringBuffer text = new StringBuffer();
        /**
         * Set only on the root, from its version attribute.
         */
        String version;

        Node(String name, int line, int column) {
            this.name = name;
            this.line = line;
            this.column = column;
        }

        String text() {
            return text.toString().trim();
        }

        /** The first child with one of the names. */
        Node child(String name) {
            return child(name, null);
        }

        /**
         * A null alternative never matches, because equals(null) is false for the non-null names
         * of tree nodes.
         */
        Node child(String name, String alternative) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                Node child = (Node)it.next();
                if (child.name.equals(name) || child.name.equals(alternative)) {
                    return child;
                }
            }
            return null;
        }

        /** The trimmed text of the first child with one of the names; null when empty. */
        String text(String name) {
            return text(name, null);
        }

        /**
         * Whitespace-only content counts as absent, so callers can treat null as "not given".
         */
        String text(String name, String alternative) {
            Node child = child(name, alternative);
            if (child == null || child.text().length() == 0) {
                return null;
            }
            return child.text();
        }

        /**
         * Unlike child(), this matches only the exact name and has no alternative spelling.
         */
        List children(String name) {
            List list = new ArrayList();
            for (Iterator it = children.iterator(); it.hasNext();) {
                Node child = (Node)it.next();
                if (child.name.equals(name)) {
                    list.add(child);
                }
            }
            return list;
        }
    }

    /**
     * Keeps a stack of the open elements; the top of the stack receives new children and character
     * data.
     */
    private static class TreeBuilder extends DefaultHandler {
        Node root;
        private Locator _locator;
        private List _stack = new ArrayList();

        public void setDocumentLocator(Locator locator) {
            _locator = locator;
        }

        public InputSource resolveEntity(String publicId, String systemId) {
            return new JSPEntityResolver().resolveEntity(publicId, systemId);
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // With no colon, indexOf gives -1 and substring(0) keeps the whole name.
            String name = qName.substring(qName.indexOf(':') + 1);
            Node node = new Node(name, _locator != null ? _locator.getLineNumber() : 1,
                _locator != null ? _locator.getColumnNumber() : 1);
            // The first element becomes the root, and only there is the version attribute read.
            if (_stack.isEmpty()) {
                root = node;
                node.version = attributes.getValue("version");
            }
            else {
                ((Node)_stack.get(_stack.size() - 1)).children.add(node);
            }
            _stack.add(node);
        }

        public void endElement(String uri, String localName, String qName) {
            // Relies on the parser delivering balanced start and end events, so the pop matches
            // the last push.
            _stack.remove(_stack.size() - 1);
        }

        /**
         * Text outside every element is ignored, since there is no node to attach it to.
         */
        public void characters(char[] ch, int start, int length) {
            if (!_stack.isEmpty()) {
                ((Node)_stack.get(_stack.size() - 1)).text.append(ch, start, length);
            }
        }
    }
}
