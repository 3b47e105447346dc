package javelin.jsp;

import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.jsp.IJspDirectives;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.tagext.PageData;

import javelin.jsp.ast.Code;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.TagElement;
import javelin.jsp.ast.Template;
import javelin.jsp.tag.TagNode;

/**
 * The XML view of a page in standard syntax (JSP.10.1), as tag library validators read it: a
 * jsp:root with the page's tag libraries as namespaces, directives as jsp:directive elements,
 * scripting elements as jsp:declaration, jsp:scriptlet and jsp:expression, template text and EL
 * as jsp:text, actions as elements, included files in place of their include directives, and no
 * comments. Each element carries a jsp:id, mapped to the token it came from.
 */
public class JspXmlViewTransform {

    private final StringBuilder _buf = new StringBuilder();
    /** Integer jsp:id to the IToken the element starts with. */
    private final Map _jspidToToken;
    private int _nextId;

    private JspXmlViewTransform(Map jspidToToken) {
        _jspidToToken = jspidToToken;
    }

    /**
     * The page's XML view in UTF-8; fills jspidToToken with the jsp:id of every element.
     */
    public static InputStream makeXmlStream(Page page, IJspDirectives directives, Map jspidToToken) {
        JspXmlViewTransform view = new JspXmlViewTransform(jspidToToken);
        view.writeRoot(page, directives);
        // UTF-8 here matches the encoding that the XML declaration names.
        return new ByteArrayInputStream(view._buf.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void writeRoot(Page page, IJspDirectives directives) {
        _buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        _buf.append("<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"")
            .append(directives.isJsp2Dot1() ? "2.1" : "2.0").append('"');
        for (Iterator it = directives.getTagLibraries().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String prefix = (String) entry.getKey();
            ITagLibraryFeature.ITagLibInfoEx lib = (ITagLibraryFeature.ITagLibInfoEx) entry.getValue();
            // The jsp prefix is already declared on the root, and declaring it again would repeat
            // an attribute and make the document ill-formed. Entries without a library or a prefix
            // have no namespace to declare.
            if (lib == null || prefix == null || prefix.length() == 0 || prefix.equals("jsp"))
                continue;
            // a tag directory's library is named urn:jsptagdir:<path> (JSP.10.1.3)
            String uri = lib.getIsImplicit() && !lib.getURI().startsWith("urn:") ? "urn:jsptagdir:" + lib.getURI() : lib.getURI();
            _buf.append(" xmlns:").append(prefix).append("=\"").append(escape(uri)).append('"');
        }
        writeId(page.getFirstToken());
        _buf.append(">\n");
        writeChildren(page);
        _buf.append("</jsp:root>\n");
    }

    private void writeChildren(JspNode parent) {
        for (JspNode node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            writeNode(node);
    }

    private void writeNode(JspNode node) {
        switch (node.getNodeType()) {
            case 2:
                writeElement((TagElement) node);
                break;
            case 3:
                writeDirective((TagElement) node);
                break;
            case 4:
                writeCode("jsp:declaration", (Code) node);
                break;
            case 5:
                writeCode("jsp:expression", (Code) node);
                break;
            case 6:
                writeCode("jsp:scriptlet", (Code) node);
                break;
            case 7:
                // Ignored template text gets no jsp:text element and no jsp:id.
                if (!((Template) node).ignored)
                    writeText(node, node.getFirstToken().getLexeme());
                break;
            case 9:
            // These node types have no element of their own; only their children are written.
            case 11:
                writeChildren(node);
                break;
            case 10:
                writeText(node, node.getFirstToken().getLexeme());
                break;
            default:
                break; // comments are not in the view
        }
    }

    /**
     * page, tag, attribute and variable directives become jsp:directive elements; an include
     * directive is replaced by the included nodes; taglib directives are the root's namespaces.
     */
    private void writeDirective(TagElement directive) {
        String name = directive.getTag() == null ? null : directive.getTagName();
        if ("include".equals(name)) {
            writeChildren(directive);
        } else if (name != null && !name.equals("taglib")) {
            _buf.append("<jsp:directive.").append(name);
            writeAttributes(directive.getTag());
            writeId(directive.getFirstToken());
            _buf.append("/>\n");
        }
    }

    private void writeElement(TagElement element) {
        if (element.getTag() == null) {
            writeChildren(element);
            return;
        }
        String name = element.getTagName();
        _buf.append('<').append(name);
        writeAttributes(element.getTag());
        writeId(element.getFirstToken());
        // A childless element is written in empty form and gets no end tag.
        if (element.getFirstChild() == null) {
            _buf.append("/>");
        } else {
            _buf.append('>');
            writeChildren(element);
            _buf.append("</").append(name).append('>');
        }
    }

    /**
     * A request-time value &lt;%= expr %&gt; is written %= expr % (JSP.10.1.11).
     */
    private void writeAttributes(TagNode.Tag tag) {
        for (TagNode.Attribute attr = tag.attrs; attr != null; attr = attr.next) {
            if (attr.name == null || attr.valueString == null || attr.isTaglibXMLNS)
                continue;
            String value = attr.valueString;
            if (attr.isExpr && value.startsWith("<%=") && value.endsWith("%>"))
                value = "%=" + value.substring(3, value.length() - 2) + "%";
            _buf.append(' ').append(attr.getName()).append("=\"").append(escape(value)).append('"');
        }
    }

    private void writeCode(String name, Code code) {
        _buf.append('<').append(name);
        writeId(code.getFirstToken());
        _buf.append('>');
        writeCDATA(code.getCodeText());
        _buf.append("</").append(name).append(">\n");
    }

    private void writeText(JspNode node, String text) {
        _buf.append("<jsp:text");
        writeId(node.getFirstToken());
        _buf.append('>');
        writeCDATA(text);
        _buf.append("</jsp:text>\n");
    }

    /** A CDATA section; a "]]>" in the text ends one section and starts the next. */
    private void writeCDATA(String text) {
        // A "]]>" in the text would close the section early, so it is split across two sections.
        // "a]]>b" is written <![CDATA[a]]]]><![CDATA[>b]]>: the first section ends in "a]]" and
        // the second starts with ">b".
        _buf.append("<![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
    }

    private void writeId(IToken token) {
        // Ids count up from 0 in document order, so the root is always 0. An id is written even
        // without a token, so the numbering has no gaps, but that id gets no entry in the map.
        int id = _nextId++;
        _buf.append(" jsp:id=\"").append(id).append('"');
        if (token != null)
            _jspidToToken.put(Integer.valueOf(id), token);
    }

    private static String escape(String value) {
        // Values are always written in double quotes, so '"' is the only quote character that
        // needs escaping.
        StringBuilder buf = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                default:
                    buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * The PageData handed to tag library validators. Each call of getInputStream reads the view
     * from its start, so the validators of one page can share it; without a view (a page that
     * is already an XML document) it has no stream.
     */
    public static class JspPageData extends PageData {
        private final byte[] _view;

        public JspPageData(InputStream view) {
            // The stream is read to its end once, here. A read failure is thrown as an
            // IllegalStateException.
            _view = view == null ? null : readAll(view);
        }

        public InputStream getInputStream() {
            return _view == null ? null : new ByteArrayInputStream(_view);
        }

        private static byte[] readAll(InputStream in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                for (int n = in.read(buf); n != -1; n = in.read(buf))
                    out.write(buf, 0, n);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
    }
}
