// Stand-in for the host compiler framework: what a check leaves for other files to use.
package com.bea.compiler;

/**
 * The result of checking a file, kept by the host after the check.
 */
public interface ICheckResult
{
}
