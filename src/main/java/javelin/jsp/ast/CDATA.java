/*
 * Represents a CDATA section as a parent node of type 9. Its structure node is attached under the
 * given parent and then filled by building each structure child beneath it.
 */
package javelin.jsp.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.wlw.lang.StructureCode;

/**
 * A CDATA section of a JSP document; the text inside it becomes its children.
 */
public class CDATA extends JspParentNode {
    public int getNodeType() {
        return 9;
    }

    public StructureCode getStructureCode() {
        return DOMStructureX.CDATASection;
    }

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent) {
        IStructureNode me = builder.createNode(getStructureCode(), this);
        builder.addChild(parent, me);
        // Runs after me is attached, so each child's structure node hangs under this section's
        // node.
        createChildStructure(ast, builder, me);
        return me;
    }
}
