// Stand-in for the host compiler framework: the kind of a node in a structure outline.
package com.bea.wlw.lang;

/**
 * A named kind of structure node or structure property. Codes are shared constants and compare
 * by identity.
 */
public class StructureCode
{
    private final String _name;

    public StructureCode(String name)
    {
        _name = name;
    }

    public String toString()
    {
        return _name;
    }
}
