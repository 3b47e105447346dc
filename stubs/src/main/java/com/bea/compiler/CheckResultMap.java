// Stand-in for the host compiler framework: a check result made of keyed values.
package com.bea.compiler;

import java.util.HashMap;

/**
 * Check result values by key.
 */
public class CheckResultMap extends HashMap<Object, Object> implements ICheckResult
{
}
