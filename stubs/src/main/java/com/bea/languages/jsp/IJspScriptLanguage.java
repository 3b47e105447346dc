// Stand-in for the host compiler framework: a JSP scripting language (such as Java).
package com.bea.languages.jsp;

/**
 * Makes the transform that turns a page into source of the scripting language.
 */
public interface IJspScriptLanguage
{
    IJspScriptTransform getTransform(IJspScriptTransform.ITransformContext context);
}
