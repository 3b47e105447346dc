// Stand-in for the host compiler framework: the class and id selectors of style sheets.
package com.bea.compiler.css;

import com.bea.compiler.css.ast.ICSSDeclaration;

public interface ICSSInfoFeature
{
    /**
     * The selectors of the style sheets with the given URIs, or null when none is known.
     */
    ICSSInfo getCSSInfo(String[] uris);

    public interface ICSSInfo
    {
        ICSSClassSelector[] getClasses();

        ICSSIDSelector[] getIDs();
    }

    public interface ICSSClassSelector
    {
        ICSSDeclaration[] getDeclarations();
    }

    public interface ICSSIDSelector
    {
        ICSSDeclaration[] getDeclarations();
    }
}
