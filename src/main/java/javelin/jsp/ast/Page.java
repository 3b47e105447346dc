/*
 * Root node of a parsed JSP page. It builds the top-level Document structure node and tags it with
 * the page's XML-syntax and EL-ignored flags from its directives, plus the tag library feature.
 * The inherited child walk then fills in the rest. The public fields hold page-wide state that the
 * getters hand back unchanged.
 */
package javelin.jsp.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.JspStructureX;
import com.bea.compiler.jsp.ast.IJspPage;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.languages.jsp.IJspScriptLanguage;
import com.bea.wlw.lang.StructureCode;

import java.util.Map;

public class Page extends JspParentNode implements IJspPage {
    /**
     * Only valid as the root: the parent must be null, the directives must be set, and the new
     * node is returned without being added to any parent.
     */
    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent) {
        assert(parent == null);
        IStructureNode me = builder.createNode(JspStructureX.Document, this);
        builder.setProperty(me, JspStructureX.XMLSyntax, directives.isXMLDocument() ? Boolean.TRUE:Boolean.FALSE);
        builder.setProperty(me, JspStructureX.ELIgnored, directives.isELIgnored() ? Boolean.TRUE:Boolean.FALSE);
        builder.setProperty(me, DOMStructureX.TagLibraryInfoFeature, _taglibFeature);
        createChildStructure(ast, builder, me);
        builder.setProperty(me, DOMStructureX.SourceText, ast.getTokenStream().getTextBuffer().getText());
        return me;
    }

    public StructureCode getStructureCode() {
        return JspStructureX.Document;
    }

    public int getNodeType() {
        return 0;
    }

    public Map getTaglibs() {
        return taglibs;
    }

    public IJspDirectives getDirectives() {
        return this.directives;
    }

    public IJspScriptLanguage scriptLang;
    public ILanguage templateLang;
    public IJspDirectives directives;
    public Map taglibs;
    public ITagLibraryFeature _taglibFeature;
}
