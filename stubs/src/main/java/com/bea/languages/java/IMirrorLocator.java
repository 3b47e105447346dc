// Stand-in for the host compiler framework: the locator of a Java source that knows expression types.
package com.bea.languages.java;

import com.bea.compiler.ILocator;
import com.bea.languages.java.ast.IExpression;
import com.sun.mirror.type.TypeMirror;

public interface IMirrorLocator extends ILocator
{
    /** The type of an expression of this locator's ast, or null. */
    TypeMirror getExpressionType(IExpression expression);
}
