/*
 * Joins variable and function lookup in one object, letting evaluators resolve names and function
 * prefixes through a single parameter.
 */
package javelin.jsp.el;

import java.lang.reflect.Method;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

public interface IResolver extends VariableResolver, FunctionMapper{

    public abstract Object resolveVariable( String name)
	throws ELException;

    public abstract Method resolveFunction( String prefix,
					    String localName);
    
}
