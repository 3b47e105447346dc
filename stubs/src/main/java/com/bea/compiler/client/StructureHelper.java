// Stand-in for the host compiler framework: builds and prints the structure tree of an ast.
package com.bea.compiler.client;

import com.bea.compiler.IAstNode;
import com.bea.compiler.jsp.ast.IJspNode;
import com.bea.wlw.lang.StructureCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A language's structure helper; the host asks it for the structure tree of one ast.
 */
public abstract class StructureHelper
{
    /**
     * Builds the tree with the given builder and returns its root, or null when there is none.
     */
    public abstract IStructureNode createStructure(IStructureBuilder builder);

    /**
     * Builds the tree with the host's builder and prints it, one node a line, indented by depth.
     */
    public String outline()
    {
        StringBuilder buf = new StringBuilder();
        IStructureNode root = createStructure(new Builder());
        if (root != null)
            ((Node)root).print(buf, 0);
        return buf.toString();
    }

    /**
     * A range of source offsets, end exclusive.
     */
    public static class Range
    {
        public int start;
        public int end;

        public Range(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

        public String toString()
        {
            return "[" + start + "," + end + ")";
        }
    }

    /**
     * The source edit that a structure change asks for.
     */
    public static class EditInfo
    {
    }

    /**
     * The host's builder: plain nodes that keep their kind, properties, children and source range.
     */
    static class Builder implements IStructureBuilder
    {
        public IStructureNode createNode(StructureCode code, Object astNode)
        {
            return new Node(code, rangeOf(astNode));
        }

        public void setProperty(IStructureNode node, StructureCode propCode, Object value)
        {
            ((Node)node)._props.put(propCode, value);
        }

        public void addChild(IStructureNode parent, IStructureNode child)
        {
            ((Node)parent)._children.add((Node)child);
        }

        private static Range rangeOf(Object astNode)
        {
            if (astNode instanceof IAstNode)
                return new Range(((IAstNode)astNode).getStartingOffset(), ((IAstNode)astNode).getEndingOffset());
            if (astNode instanceof IJspNode.StructureNode)
            {
                IJspNode.StructureNode node = (IJspNode.StructureNode)astNode;
                return new Range(node.getToken().getStartingOffset(), node.getToken().getEndingOffset());
            }
            return null;
        }
    }

    static class Node implements IStructureNode
    {
        final StructureCode _code;
        final Range _range;
        final Map<StructureCode, Object> _props = new LinkedHashMap<StructureCode, Object>();
        final List<Node> _children = new ArrayList<Node>();

        Node(StructureCode code, Range range)
        {
            _code = code;
            _range = range;
        }

        /**
         * Prints the kind, the range and the text and flag properties; long texts are cut short.
         */
        void print(StringBuilder buf, int depth)
        {
            for (int i = 0; i < depth; i++)
                buf.append("  ");
            buf.append(_code);
            if (_range != null)
                buf.append(' ').append(_range);
            for (Iterator it = _props.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry)it.next();
                Object value = e.getValue();
                if (value instanceof String)
                    buf.append(' ').append(e.getKey()).append("=\"").append(shorten((String)value)).append('"');
                else if (value instanceof Boolean)
                    buf.append(' ').append(e.getKey()).append('=').append(value);
            }
            buf.append('\n');
            for (Node child : _children)
                child.print(buf, depth + 1);
        }

        private static String shorten(String s)
        {
            if (s.length() > 40)
                s = s.substring(0, 37) + "...";
            return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
        }
    }
}
