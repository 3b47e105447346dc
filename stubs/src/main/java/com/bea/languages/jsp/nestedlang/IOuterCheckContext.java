// Stand-in for the host compiler framework: what an outer language hands to nested checks.
package com.bea.languages.jsp.nestedlang;

import com.bea.compiler.ILocator;
import com.bea.languages.IAnalyzer;

/**
 * The outer language's check, as seen from the checks of its nested regions.
 */
public interface IOuterCheckContext extends IAnalyzer.IOuterLangCheckArgument
{
    /** The outer language's locator. */
    ILocator getLocator();
}
