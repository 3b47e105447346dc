// Stand-in for the host compiler framework: what a tag declares to page expressions.
package com.bea.compiler.jsp.expressioninfo;

import com.bea.compiler.jsp.ast.IJspElement;
import com.bea.languages.jsp.IJspCheckContext;

public abstract class ExpressionInfo
{
    /**
     * Adds the properties an element declares to the expression context.
     */
    public abstract void declareProperties(IJspCheckContext jspCheckContext, IExpressionContext ctx, IJspElement element);
}
