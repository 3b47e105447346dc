/*
 * Evaluates an EL function-call node: picks a reflective Method, evaluates and coerces each
 * argument, and invokes it with no receiver. The method is the node's preset toInvoke when set,
 * otherwise found through the node's mapper, or through the resolver when the node has no mapper.
 * Arguments form a FunctionArgument chain walked through left (the value) and right (the rest).
 */
package javelin.jsp.el;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.el.ELException;

class FunctionEvaluator extends Evaluator 
{
    public Object evaluate( ELNode.Expression expr,
                            IResolver resolver)
	throws ELException
    {
            
        ELNode.Function function = ( ELNode.Function )expr;
        String ns = function.getNamespace();
        if ( ns == null ) ns ="";
        String methodName = function.getMethod();
        Method method = null;
        if ( function.toInvoke != null){
            method = function.toInvoke;
        }
        else {
            method = function.mapper!=null ? function.mapper.resolveFunction( ns, methodName): resolver.resolveFunction( ns, methodName);
        }
        
        if ( method == null ) {
            throw new ELException( "no method corresponding to the one declared in the EL was found "
                                   +" method : '"+methodName+"'");
        
        }
        //Now Get the function arguments and evaluate them 
        ELNode.Expression args = (ELNode.FunctionArgument)function.getArgs();

        Class [] parameterTypes = method.getParameterTypes();
        List list = new ArrayList();
        if ( args != null ){
            int i = 0;
            while ( args != null ){
                Object eval = args.left.evaluate( resolver );
                // Each argument is evaluated before this check, so three arguments for a
                // two-parameter method evaluate the third and then fail with i at 2.
                if ( i >= parameterTypes.length ){
                    // The EL has given us more arguments & that is not good.
                    throw new ELException("The target method takes only '"+parameterTypes.length
                                          +"' parameters.");
                }
                eval = ConversionUtils.coerce( eval, parameterTypes[i] );
                ++i;
                list.add( eval );
                args = args.right;
            }
            assert i <= parameterTypes.length;
            // Too few arguments is also an error once the chain ends.
            if ( i< parameterTypes.length ){
                // The EL has not given us enough arguments so it is an error
                throw new ELException("The target method requires '"+parameterTypes.length
                                      +"' parameters.");
            }
        }
        
        Object[] margs = list.toArray();
        try {
            // With a null receiver only static methods succeed; any reflective failure or
            // exception from the function becomes an ELException.
            return method.invoke( null, margs  );
        }
        catch( Exception ex){
            throw new ELException( ex );
        }        
        
    }
}
