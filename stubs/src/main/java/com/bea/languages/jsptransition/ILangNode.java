// Stand-in for the host compiler framework: a region of a nested language inside a JSP page.
package com.bea.languages.jsptransition;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IIncludeInfo;

/**
 * A nested language region of a page: its AST, offsets and the include it came from.
 */
public interface ILangNode
{
    /** The start offset of the region. */
    int getStart();

    /** The end offset of the region. */
    int getEnd();

    ILanguage getLanguage();

    IAst getAst();

    ITokenStream getTokenStream();

    /** The include the region was read from, or null for the page itself. */
    IIncludeInfo getIncludeInfo();
}
