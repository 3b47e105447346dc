// Stand-in for the host compiler framework: a selector of a style sheet.
package com.bea.compiler.css.ast;

import java.util.List;

public interface ICSSSelector
{
    /**
     * The selector kind: 1 element, 2 class, 3 pseudo, 4 id, 5 other.
     */
    int getType();

    List getClasses();

    List getIDs();

    boolean isSimple();
}
