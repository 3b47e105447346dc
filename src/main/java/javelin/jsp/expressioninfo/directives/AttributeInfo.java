/*
 * Declares a page-scoped variable for an attribute directive: it finds pageScope among the globals
 * and adds a property named by the element's name attribute. Without pageScope or a name nothing
 * is added. A type attribute is resolved as a class through the context; without one, the property
 * is added with a null value.
 */
package javelin.jsp.expressioninfo.directives;

import com.bea.compiler.jsp.ast.IJspAttribute;
import com.bea.compiler.jsp.ast.IJspElement;
import com.bea.compiler.jsp.expressioninfo.ExpressionInfo;
import com.bea.compiler.jsp.expressioninfo.IExpressionContext;
import com.bea.compiler.jsp.expressioninfo.IExpressionObject;
import com.bea.languages.jsp.IJspCheckContext;

public class AttributeInfo extends ExpressionInfo
{
	public void declareProperties(
			IJspCheckContext jspCheckContext,
			IExpressionContext ctx,
			IJspElement element)
	{
	    // We're going to add the attribute name to pageScope
	    IExpressionObject oPageScope = ctx.getProperty(ctx.getGlobals(), "pageScope");
	    if(oPageScope == null)
	        return;
	        
	    IJspAttribute attrName = element.getAttribute("name");
	    if(attrName == null)
	        return;
	        
	    IJspAttribute attrType = element.getAttribute("type");
	    IExpressionObject oType = null;
	    if(attrType != null)
	        oType = ctx.resolveClass(attrType.getValue());
	    
	    // Add the property 
	    ctx.addProperty(oPageScope, attrName.getValue(), oType);
	    
	}
}
