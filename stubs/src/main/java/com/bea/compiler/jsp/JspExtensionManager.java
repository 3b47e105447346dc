// Stand-in for the host compiler framework: the extensions other plug-ins contribute to JSP.
package com.bea.compiler.jsp;

import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;

import java.util.Collections;
import java.util.List;

/**
 * Attribute languages and extension checkers that other plug-ins install for JSP. The stand-in
 * host installs no such plug-ins, so there are none.
 */
public class JspExtensionManager
{
    /** The attribute language of that name, or null. */
    public static ILanguage getAttributeLanguage(IJavelin javelin, String name)
    {
        return null;
    }

    /** The global extension checkers (IJspExtensionChecker). */
    public static List getExtensionCheckers()
    {
        return Collections.EMPTY_LIST;
    }
}
