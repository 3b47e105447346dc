// Stand-in for the host compiler framework: a tag or attribute name with its prefix.
package com.bea.languages.jsptransition.schema;

/**
 * A name with an optional qualifier (prefix), as in "jsp:include".
 */
public interface IQualifiedName
{
    /** The qualifier, or null. */
    String getQualifier();

    /** The local name. */
    String getName();
}
