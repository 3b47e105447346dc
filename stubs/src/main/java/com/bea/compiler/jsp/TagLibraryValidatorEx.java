// Stand-in for the host compiler framework: a tag library validator that checks a page with the checker.
package com.bea.compiler.jsp;

import com.bea.languages.jsp.IJspCheckContext;

import javax.servlet.jsp.tagext.TagLibraryValidator;

/**
 * A tag library validator that a TLD's "validatorex" property turns on; it validates the page
 * through the page's check context.
 */
public abstract class TagLibraryValidatorEx extends TagLibraryValidator
{
    public abstract void validate(IJspCheckContext context);
}
