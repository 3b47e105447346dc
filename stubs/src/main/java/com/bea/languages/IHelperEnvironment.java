// Stand-in for the host compiler framework: services for code helpers.
package com.bea.languages;

import com.sun.mirror.declaration.TypeDeclaration;

/**
 * What the host offers code helpers (completion, identifier lookups).
 */
public interface IHelperEnvironment
{
    TypeDeclaration getTypeDeclaration(String qualifiedName);
}
