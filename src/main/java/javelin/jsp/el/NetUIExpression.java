package javelin.jsp.el;

import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

/**
 * An extension of ExpressionEvaluatorImpl.ELExpression that adds the ability to 
 * check if a given expression is a true JSP EL expression or not.
 */
public class NetUIExpression extends ExpressionEvaluatorImpl.ELExpression
{
    
    private boolean isExpression;
    private boolean containsExpression;
    private ELNode.AttributeExpression attrExpression;

    /**
     * The expression must be an attribute expression node, since seal() casts it.
     */
    NetUIExpression( ELNode.Expression exp,
                     FunctionMapper mapp  ) {
        super(exp,mapp);
        seal();
    }

    /**
     * @return the result after evaluation
     */
    public Object evaluate( VariableResolver resolver )
    throws ELException
    {
        // A single property or index reference is evaluated on its own, so the raw typed value is
        // returned instead of a string.
        if ( isExpression )
        {
            ELNode.Expression _exp = (ELNode.Expression)attrExpression.expressions.get( 0 );
            ELNode.Expression _original = ((ELNode.AttributeExpressionWrapper)_exp).expression;
            
            // No function mapper is supplied, so function calls inside must resolve another way.
            return _original.evaluate( new ResolverImpl( resolver , null) );
        }
        
        StringBuilder sb = new StringBuilder();
        for ( Iterator i = attrExpression.expressions.iterator(); i.hasNext(); )
        {
            ELNode.Expression _exp = (ELNode.Expression)i.next();
            
            if ( _exp.getNodeType() == ELNode.ATTRIBUTEEXPRESSIONWRAPPER )
            {
                ELNode.Expression _original = ((ELNode.AttributeExpressionWrapper)_exp).expression;
                Object result = _original.evaluate( new ResolverImpl( resolver , null) );
                
                // A null result adds nothing, so the text reads as if the token were empty, not
                // "null".
                if ( result != null )
                {
                    sb.append(  ConversionUtils.coerce( result, String.class )  );
                }
            }
            else if ( _exp.getNodeType() == ELNode.STRINGEXPRESSION )
            {
                ELNode.StringExpression strExpression = (ELNode.StringExpression)_exp;
                sb.append( strExpression.val );
            }
        }
        
        // Mixed text is always returned as a String. Tokens of other node types are skipped.
        return sb.toString();
    }
    
    /**
     * Update the result
     *
     * @param resolver The VariableResolver to use
     * @param value Typed attribute value
     */
    public void update( Object value,
			VariableResolver resolver )
            throws ELException
            {
                assert expression.getNodeType() == ELNode.ATTRIBUTEEXPRESSION ;
                
                ELNode.AttributeExpression exp =(ELNode.AttributeExpression)expression;
                
                List expressions = exp.expressions;
                
            // A single-expression attribute writes through to the referenced property. Otherwise
            // the update goes to the whole attribute node.
            if ( isExpression )
            {
                ELNode.Expression _exp = (ELNode.Expression)expressions.get( 0 );
                ELNode.Expression _original = ((ELNode.AttributeExpressionWrapper)_exp).expression;
                
                _original.update( new ResolverImpl( resolver, mapper ), value);
            }
            else
                expression.update( new ResolverImpl( resolver, mapper ), value );
            }
    
    public boolean isExpression(){
        return isExpression;
    }
    
    /**
     * isExpression will return back true if the expression is completely one expression
     * and false if it is only static text .
     * However , it is possible that although isExpression returns back false there still is an
     * expression in there .For example foo=${Bean.foo}. 
     */
    
    public boolean containsExpression(){
        return containsExpression;
    }
    
    public List getTokens()
    {
        return attrExpression.expressions;
    }
    
    /**
     *  to give this class its final identity
     */
    private void seal(){
        assert expression.getNodeType() == ELNode.ATTRIBUTEEXPRESSION ;
        attrExpression = (ELNode.AttributeExpression)expression;
        List expressions = attrExpression.expressions;
        
        // An empty attribute leaves both flags false.
        if ( expressions == null || expressions.isEmpty() ) return;
        
        for ( Iterator i = expressions.iterator(); i.hasNext(); )
        {
            ELNode.Expression _exp = (ELNode.Expression)i.next();
            
            if ( _exp.getNodeType() == ELNode.ATTRIBUTEEXPRESSIONWRAPPER )
            {
                ELNode.Expression _orig = ((ELNode.AttributeExpressionWrapper)_exp).expression;
                if ( _orig.getNodeType() == ELNode.REFEXPRESSION  ||
                     _orig.getNodeType() == ELNode.ARRAYEXPRESSION )
                {
                    // isExpression requires this to be the only token; the surrounding text would
                    // otherwise make it mixed.
                    if ( expressions.size() == 1 )
                        isExpression = true;
                    containsExpression = true;
                }
            }
        }
    } 
}
