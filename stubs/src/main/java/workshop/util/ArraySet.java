// Stand-in for the host compiler framework: a small set that keeps its elements in insertion order.
package workshop.util;

import java.util.LinkedHashSet;

/**
 * A set for few elements; iterates in insertion order.
 */
public class ArraySet<E> extends LinkedHashSet<E>
{
    private static final long serialVersionUID = 1L;
}
