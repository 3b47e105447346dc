// Stand-in for the host compiler framework: the qualified name of a JSP tag or attribute.
package com.bea.languages.jsp.transition;

import com.bea.languages.jsptransition.schema.IQualifiedName;

/**
 * A qualifier (prefix, possibly null) and a local name; equal when both are equal.
 */
public class JspQualifiedName implements IQualifiedName
{
    private final String _qualifier;
    private final String _name;

    public JspQualifiedName(String qualifier, String name)
    {
        _qualifier = qualifier;
        _name = name;
    }

    public String getQualifier()
    {
        return _qualifier;
    }

    public String getName()
    {
        return _name;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof IQualifiedName))
            return false;
        IQualifiedName other = (IQualifiedName) o;
        return equal(_qualifier, other.getQualifier()) && equal(_name, other.getName());
    }

    public int hashCode()
    {
        return (_qualifier == null ? 0 : _qualifier.hashCode() * 31) ^ (_name == null ? 0 : _name.hashCode());
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
