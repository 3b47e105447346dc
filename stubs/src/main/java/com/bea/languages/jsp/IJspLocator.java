// Stand-in for the host compiler framework: the locator of a checked JSP page.
package com.bea.languages.jsp;

import com.bea.compiler.ILocator;

/**
 * The locator a JSP page's check produces.
 */
public interface IJspLocator extends ILocator
{
}
