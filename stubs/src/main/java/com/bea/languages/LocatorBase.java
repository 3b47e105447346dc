// Stand-in for the host compiler framework: base class of locators.
package com.bea.languages;

import com.bea.compiler.ILocator;

/**
 * Base of the locators the analyzers' checks return.
 */
public abstract class LocatorBase implements ILocator
{
}
