package javelin.css;

import com.bea.compiler.css.CSSStructure;

/**
 * The root node of a style sheet.
 */
public class CSSDocument extends CSSAstNode
{
    public CSSDocument()
    {
        // Tagged Stylesheet, the code that createStructure hands the builder for the root.
        super(CSSStructure.Stylesheet);
    }
}
