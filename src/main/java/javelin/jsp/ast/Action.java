package javelin.jsp.ast;

import com.bea.compiler.ITokenStream;
import com.bea.compiler.jsp.JspStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

/**
 * A standard or custom action, or (in a JSP document) a plain XML element.
 */
public class Action extends TagElement {
    /**
     * @param startInclude the include holding the start tag, null for the page itself
     * @param endInclude the include holding the end tag, set later when the end tag is found
     */
    public Action(ITokenStream tokenStream, IIncludeInfo startInclude, IIncludeInfo endInclude) {
        super(tokenStream);
        _startInclude = startInclude;
        _endInclude = endInclude;
    }

    private final IIncludeInfo _startInclude;
    /**
     * Not final because the end tag may be found after construction; setEndIncludeInfo fills it in
     * then.
     */
    private IIncludeInfo _endInclude;

    /**
     * 0 custom action, 1 jsp:text, 2 XML element without tag info, 3 jsp:declaration,
     * 4 jsp:scriptlet, 5 jsp:expression, 6 jsp:directive.*, 7 jsp:root, 8 jsp:attribute,
     * 9 jsp:body, 10 jsp:output, 11 jsp:element, 12 jsp:invoke.
     */
    public int actionType;
    /** True for an empty-element tag, &lt;x/&gt;. */
    public boolean empty;

    // state of the Java transform
    public int tagNumber = -1;
    /**
     * Both transform numbers start at -1, and these public fields are set from outside this class.
     */
    public int tagId = -1;
    public boolean canGenMethod = true;
    public boolean isSecondTransform;
    public boolean transformDone;

    public int getActionType() {
        return actionType;
    }

    public int getNodeType() {
        // Code 2 in the table of JspNode.getNodeType.
        return 2;
    }

    public StructureCode getStructureCode() {
        return JspStructureX.Action;
    }

    public IIncludeInfo getIncludeInfo() {
        // This is the include of the start tag only; an action whose end tag lies elsewhere
        // reports that through getEndIncludeInfo.
        return _startInclude;
    }

    public IIncludeInfo getEndIncludeInfo() {
        return _endInclude;
    }

    /**
     * Set once the end tag is found, since the constructor may not know it.
     */
    public void setEndIncludeInfo(IIncludeInfo info) {
        _endInclude = info;
    }
}
