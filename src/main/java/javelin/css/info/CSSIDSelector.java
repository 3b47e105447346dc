package javelin.css.info;

import com.bea.compiler.css.ICSSInfoFeature;

/**
 * An ID selector of a style sheet; kept like a class selector.
 */
public class CSSIDSelector extends CSSClassSelector implements ICSSInfoFeature.ICSSIDSelector
{
    public CSSIDSelector(String name)
    {
        // Same storage as a class selector. CSSInfo keeps IDs in their own map, so a class and an
        // ID can share a name.
        super(name);
    }
}
