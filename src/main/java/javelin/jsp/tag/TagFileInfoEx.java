/*
 * Describes one tag file by name, path and tag info, and adds a dynamic-attribute map name and a
 * flag for whether a TLD declared the file. When the tag info is a TagFileTagInfo, the
 * three-argument constructor links that tag info back to this object, and getTagFile asks it for
 * the resolved tag file URI. write and read store and rebuild an instance as three strings: name,
 * path and map name. read fetches the tag info again from the supplied library by name.
 */
package javelin.jsp.tag;

import com.bea.compiler.jsp.ITagLibraryFeature;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;

import javax.servlet.jsp.tagext.TagFileInfo;

public class TagFileInfoEx extends TagFileInfo
    implements ITagLibraryFeature.ITagFileInfoEx, Cloneable
{
    private String _dynamicAttributeMapName;
    private boolean _isTagFileInTLD;

    public TagFileInfoEx( String name, String path, ITagLibraryFeature.ITagInfoEx tagInfo, String dynamicAttributeMapName )
    {
        // The cast requires tagInfo to be a TagInfoEx, so any other ITagInfoEx implementation
        // fails here with a ClassCastException.
        super(name, path, (TagInfoEx)tagInfo);
        setDynamicAttributeMapName(dynamicAttributeMapName);
    }

    public TagFileInfoEx( String name, String path, ITagLibraryFeature.ITagInfoEx tagInfo )
    {
        super(name, path, (TagInfoEx)tagInfo);
        // This back-link lets TagFileTagInfo.getTagFileInfo return this object, which its remove()
        // then passes to the library's removeTagFile.
        if(tagInfo instanceof TagFileTagInfo)
        {
            ((TagFileTagInfo)tagInfo)._tfi = this;
        }
    }

    public URI getTagFile()
    {
        ITagLibraryFeature.ITagInfoEx tagInfo = getTagInfoEx();
        // Only tag infos built from tag files carry a URI. getTagFileImpl can also return null
        // once the file no longer exists on disk.
        if(tagInfo instanceof TagFileTagInfo)
        {
            return ((TagFileTagInfo)tagInfo).getTagFileImpl();
        }
        return null;
    }

    public ITagLibraryFeature.ITagInfoEx getTagInfoEx()
    {
        return (ITagLibraryFeature.ITagInfoEx)getTagInfo();
    }

    public String getDynamicAttributeMapName()
    {
        return _dynamicAttributeMapName;
    }
    
    public void setDynamicAttributeMapName( String dynamicAttributeMapName )
    {
        _dynamicAttributeMapName = dynamicAttributeMapName;
    }   

    public void write( ObjectOutputStream out )
        throws IOException
    {
        // The order name, path, map name must match read. The tag info and the TLD flag are not
        // written.
        out.writeObject(getName());
        out.writeObject(getPath());
        out.writeObject(getDynamicAttributeMapName());
    }
    
    public static TagFileInfoEx read( ObjectInputStream in, TagLibInfoEx tli )
        throws IOException, ClassNotFoundException
    {
        String name = (String)in.readObject();
        String path = (String)in.readObject();
        String map  = (String)in.readObject();
        // The four-argument constructor is used, so the rebuilt instance starts with the TLD flag
        // false and sets no back-link.
        return new TagFileInfoEx(name, path, tli.getTagEx(name), map);
    }

    public void setIsTagFileInTLD( boolean isTagFileInTLD )
    {
        _isTagFileInTLD = isTagFileInTLD;
    }

    /**
     * Returns whether the tag file was declared in a TLD.
     */
    public boolean getIsTagFileInTLD()
    {
        return _isTagFileInTLD;
    }
    
    public boolean isJsp2Dot1()
    {
        return getTagInfoEx().isJsp2Dot1();
    }
}
