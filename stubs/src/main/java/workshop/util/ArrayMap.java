// Stand-in for the host compiler framework: a small map that keeps its entries in insertion order.
package workshop.util;

import java.util.LinkedHashMap;

/**
 * A map for few entries; iterates in insertion order.
 */
public class ArrayMap<K, V> extends LinkedHashMap<K, V>
{
    private static final long serialVersionUID = 1L;
}
