// Stand-in for the host compiler framework: the objects page expressions see while a page is checked.
package com.bea.compiler.jsp.expressioninfo;

import com.bea.compiler.jsp.ast.IJspElement;
import com.bea.compiler.jsp.ast.IJspNode;

/**
 * Objects and their properties, scoped to the part of the page tree where they are visible.
 */
public interface IExpressionContext
{
    IExpressionObject createObject();

    IExpressionObject getCurrentScope();

    IExpressionObject getRootScope();

    /** The object for a class name, or null. */
    IExpressionObject resolveClass(String className);

    int getIndex();

    void pushScope(IJspNode node);

    void popScope();

    void addProperty(IExpressionObject object, String propertyName, IExpressionObject propertyValue);

    void addNestedProperty(IJspNode node, IExpressionObject object, String propertyName, IExpressionObject propertyValue);

    IExpressionObject getProperty(IExpressionObject object, String propertyName);

    IExpressionObject getGlobals();

    IExpressionObject getGlobals(IJspNode node);

    IExpressionObject getScope(IJspNode node);

    IExpressionObject getAttributeValue(IJspElement element, String attributeName);
}
