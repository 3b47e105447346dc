package javelin.css.info;

import com.bea.compiler.css.ICSSInfoFeature;
import com.bea.compiler.css.ast.ICSSDeclaration;

import java.util.ArrayList;
import java.util.List;

/**
 * A class selector of a style sheet, named by its source text, with the declarations of the
 * rulesets it heads.
 */
public class CSSClassSelector implements ICSSInfoFeature.ICSSClassSelector
{
    private final String _name;
    /**
     * Holds the declarations of every ruleset the selector heads, in the order added; a repeated
     * declaration is kept twice.
     */
    private final List _declarations = new ArrayList();

    public CSSClassSelector(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void addDeclaration(ICSSDeclaration declaration)
    {
        _declarations.add(declaration);
    }

    public ICSSDeclaration[] getDeclarations()
    {
        // Returns a new array on each call; changing it leaves the selector unchanged.
        return (ICSSDeclaration[])_declarations.toArray(new ICSSDeclaration[_declarations.size()]);
    }

    public String toString()
    {
        return _name;
    }
}
