/*
 * Adapts a servlet VariableResolver and an optional FunctionMapper to IResolver, passing each
 * lookup straight through. With a null mapper every function resolves to null, while variable
 * lookup calls vResolver with no null check, so vResolver must be supplied.
 */
package javelin.jsp.el;

import java.lang.reflect.Method;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

class ResolverImpl implements IResolver {

    private VariableResolver vResolver;
    private FunctionMapper mapper;

    public ResolverImpl(VariableResolver vResolver, FunctionMapper fmap) {

        this.vResolver = vResolver;
        this.mapper = fmap;
    }

    public Method resolveFunction(String ns, String name) {
        if (mapper != null)
            return mapper.resolveFunction(ns, name);
        else
            return null;
    }

    public Object resolveVariable(String name) throws ELException {
        return vResolver.resolveVariable(name);
    }
}
