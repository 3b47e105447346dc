// Stand-in for the host compiler framework: a plain identifier info.
package com.bea.languages;

import com.bea.compiler.client.CodeHelper;
import com.bea.wlw.filesystem.IFile;

/**
 * An identifier info holding its values.
 */
public class IdentifierInfoBase implements CodeHelper.IdentifierInfo
{
    public IdentifierInfoBase(IFile file, Object idObject, Object[] idObjects, int offset,
                              CodeHelper.InfoType infoType, boolean definite)
    {
        _file = file;
        _idObject = idObject;
        _idObjects = idObjects;
        _offset = offset;
        _infoType = infoType;
        _definite = definite;
    }

    public IFile getFile()
    {
        return _file;
    }

    public Object getIDObject()
    {
        return _idObject;
    }

    public Object[] getIDObjects()
    {
        return _idObjects;
    }

    public int getOffset()
    {
        return _offset;
    }

    public CodeHelper.InfoType getInfoType()
    {
        return _infoType;
    }

    public boolean isDefinite()
    {
        return _definite;
    }

    private final IFile _file;
    private final Object _idObject;
    private final Object[] _idObjects;
    private final int _offset;
    private final CodeHelper.InfoType _infoType;
    private final boolean _definite;
}
