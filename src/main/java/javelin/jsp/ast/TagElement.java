/*
 * Shared base for JSP tag elements. Each element wraps a parsed tag record holding its name,
 * attribute chain and tag library info, and answers attribute, name and variable queries from that
 * record. setTag links the record back to this element, and most methods dereference the record,
 * so setTag must run before them.
 */
package javelin.jsp.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.ast.IJspAttribute;
import com.bea.compiler.jsp.ast.IJspElement;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsp.IJspLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.JspLocator;
import javelin.jsp.tag.TagNode;

/**
 * Base class for JSP tag elements.
 */
public abstract class TagElement extends JspParentNode implements IJspElement {
    protected TagElement(ITokenStream tokenStream) {
        _tokenStream = tokenStream;
    }

    final ITokenStream _tokenStream;

    public TagNode.Tag getTag() {
        return _tag;
    }

    public void setTag(TagNode.Tag tag) {
        _tag = tag;
        _tag.element = this;
    }

    TagNode.Tag _tag;

    /**
     * Creates this element's node and attaches it under the parent, then lets the tag record add
     * its own structure before the child nodes are built.
     */
    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent) {
        IStructureNode me = builder.createNode(getStructureCode(), this);
        builder.setProperty(me, DOMStructureX.NodeName, getTag().nameString);
        builder.addChild(parent, me);
        getTag().createStructure(ast, builder, me);
        createChildStructure(ast, builder, me);
        return me;
    }

    public ITokenStream getTagTokenStream() {
        return _tokenStream.getNestedLanguageTokens(getFirstToken());
    }
    /**
     * Walks the attribute chain for an exact name match, skipping nameless entries; when the
     * library is case-insensitive, a lookup for "Value" still finds an attribute named "value" on
     * the second pass.
     */
    public IJspAttribute getAttribute(String name) {
        for (TagNode.Attribute attr = _tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null && attr.nameString.equals(name)) {
                return attr;
            }
        }
        // The case-insensitive retry runs only when tag info exists and its library is not case
        // sensitive; otherwise a missing exact match gives null.
        if (getTagInfoEx() != null && !getTagInfoEx().getTagLibraryEx().isCaseSensitive())
        {
            for (TagNode.Attribute attr = _tag.attrs; attr != null; attr = attr.next) {
                if (attr.name != null && attr.nameString.equalsIgnoreCase(name)) {
                    return attr;
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Returns a read-only snapshot of the named attributes in chain order; nameless entries are
     * left out, so the result may be empty.
     */
    public Collection getAttributes() {
        ArrayList ret = new ArrayList();
        for (TagNode.Attribute attr = _tag.attrs; attr != null; attr = attr.next) {
            if (attr.name != null) {
                ret.add(attr);
            }
        }
        return Collections.unmodifiableCollection(ret);
    }

    public ITagLibraryFeature.ITagInfoEx getTagInfoEx() {
        return _tag.info;
    }

    public String getTagName() {
        return _tag.nameString;
    }

    public abstract IIncludeInfo getIncludeInfo();

    /**
     * Only works with a JspLocator; any other locator type fails the cast.
     */
    public VariableInfo[] getVariableInfo(IJspLocator locator) {
        return ((JspLocator)locator).getVariableInfo(_tag);
    }
}
