// Stand-in for the host compiler framework: a ruleset of a style sheet.
package com.bea.compiler.css.ast;

import java.util.List;

public interface ICSSRuleset
{
    List getDeclarations();

    List getSelectors();
}
