package javelin.jsp;

import com.bea.languages.jsp.IJspDirectives;

import java.util.HashMap;
import java.util.Map;

/**
 * The template text of a generated class, moved out of the methods that write it: each distinct
 * text is one static char[] block, written through one block method. Equal texts share a block.
 */
class JspOptimizedSection {

    /** Block field names by template text. */
    private final Map<String, String> _blocks = new HashMap<String, String>();

    /**
     * Writes the method every block is written through, _jsp_writeBlock(out, block), into the
     * class of the page or tag file the directives belong to.
     */
    static void genBlockMethod(JspJavaTransform transform, IJspDirectives directives) {
        transform.open("private static void _jsp_writeBlock(javax.servlet.jsp.JspWriter out, char[] block) throws java.io.IOException ");
        transform.line("out.write(block, 0, block.length);");
        transform.close();
    }

    /**
     * Declares the block of the text, unless there is one already, and answers its field.
     */
    String declareBlock(JspJavaTransform transform, String text) {
        String name = _blocks.get(text);
        // Empty text gets no block and null is answered; a repeated text answers the field
        // declared the first time and writes no second declaration.
        if (name == null && text.length() > 0) {
            // Entries are never removed, so the map size numbers blocks uniquely: _jsp_block0,
            // _jsp_block1, and so on.
            name = "_jsp_block" + _blocks.size();
            _blocks.put(text, name);
            transform.line("private static final char[] " + name + " = "
                           + JspJavaTransform.toStringLiteral(text) + ".toCharArray();");
        }
        return name;
    }

    /** The block declared for the text, or null. */
    String getBlock(String text) {
        return _blocks.get(text);
    }
}
