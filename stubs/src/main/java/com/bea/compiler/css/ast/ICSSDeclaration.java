// Stand-in for the host compiler framework: a declaration ("color: red") of a style sheet.
package com.bea.compiler.css.ast;

public interface ICSSDeclaration
{
    String getNodeValue();
}
