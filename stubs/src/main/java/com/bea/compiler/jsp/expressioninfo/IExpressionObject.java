// Stand-in for the host compiler framework: a value known to page expressions (scope, bean, type).
package com.bea.compiler.jsp.expressioninfo;

import com.bea.languages.IHelperEnvironment;

import java.util.Collection;

public interface IExpressionObject
{
    /** The named property, or null. */
    IExpressionObject getProperty(IHelperEnvironment env, String name);

    /** The names (Strings) of the properties. */
    Collection getPropertyNames(IHelperEnvironment env);
}
