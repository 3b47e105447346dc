/*
 * Evaluates logical AND and OR nodes with short-circuiting: each operand is coerced to Boolean
 * through its detected object type, and the right operand is evaluated only when the left one does
 * not already decide the result.
 */
package javelin.jsp.el;

import javax.servlet.jsp.el.ELException;

class LogicalOpEvaluator extends Evaluator 
{
    // evaluate logical expression for
    // OROR (1), ANDAND(2)

    public Object evaluate( ELNode.Expression exp,
                            IResolver resolver)
	throws ELException
    {
        ELNode.LogicalExpression expr = (ELNode.LogicalExpression)exp;
        switch( expr.getOpcode()){
            case ELNode.Operator.OR: {
                Object left = expr.left.evaluate( resolver );
                int leftType = ConversionUtils.getObjectType( left );
                Boolean lValue = ConversionUtils.coerceToBoolean( leftType, left );
                // A true left side decides OR, so the right operand is never evaluated or coerced;
                // for example true || x returns TRUE without resolving x.
                if ( lValue.booleanValue() ) // already true
                    return lValue;
                
                //otherwise check the right
                Object right = expr.right.evaluate( resolver );
                int rightType = ConversionUtils.getObjectType( right );
                Boolean rValue = ConversionUtils.coerceToBoolean( rightType, right );
                if ( rValue.booleanValue())
                    return rValue;
                else
                    return Boolean.FALSE;
                
            }
            case ELNode.Operator.AND: {
                Object left = expr.left.evaluate( resolver );
                int leftType = ConversionUtils.getObjectType( left );
                Boolean lValue = ConversionUtils.coerceToBoolean( leftType, left );
                // A false left side decides AND and the right operand is skipped, so errors it
                // would raise never occur.
                if ( lValue.booleanValue() == false ) // already false
                    return lValue;
                
                //otherwise check the right
                Object right = expr.right.evaluate( resolver );
                int rightType = ConversionUtils.getObjectType( right );
                Boolean rValue = ConversionUtils.coerceToBoolean( rightType, right );
                if ( rValue.booleanValue())
                    return Boolean.TRUE;
                else
                    return rValue;
            }
            // Any opcode other than OR or AND reaches here and fails with the opcode number in the
            // message.
            default:
                throw new ELException("unknown type: " + expr.getOpcode());
            
        }
        
    }
}
