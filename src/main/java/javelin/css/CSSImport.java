package javelin.css;

import com.bea.compiler.css.CSSStructure;

/**
 * An @import rule, from the keyword to its semicolon.
 */
public class CSSImport extends CSSAstNode
{
    public CSSImport()
    {
        // Tagged Import, the code that createStructure hands the builder for this node.
        super(CSSStructure.Import);
    }
}
