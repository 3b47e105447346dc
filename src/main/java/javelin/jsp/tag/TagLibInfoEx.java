package javelin.jsp.tag;

import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagFileInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import javelin.jsp.JspTagLibraryFeature.TagLibraryContext;
import javelin.jsp.TagFileJavaTransform;

import workshop.util.ArrayMap;
import workshop.util.ArraySet;

public class TagLibInfoEx extends TagLibraryInfo
    implements ITagLibInfoEx, Cloneable
{
    private Map                  _properties;
    private Map                  _links;
    private Map                  _tags; // tag name -> taginfo
    private Map                  _tagFiles;
    private Set                  _fileDependencies;
    protected Map                _functions;
    protected Map                _tagLibs;
    protected boolean            _extended;
    protected String             _displayName;
    protected String             _smallIcon;
    protected String             _largeIcon;
    protected URI                _resourceURI;
    protected URI                _fullResourceURI;
    protected long               _resourceTime;
    protected URI                _resourceExURI;
    protected long               _resourceExTime;
    protected int                _sourceLocations;
    private boolean              _dontEnum;
    private Boolean              _isCaseSensitive = null;
    private boolean              _isImplicit      = false;
    private boolean              _isValidImplicit = false;
    protected String             _validator;
    protected Map                _validatorInitParams;
    private TagLibDiagnosticList _diagnostics;

    public TagLibInfoEx(String tlibVersion, String jspVersion, String shortname, String displayName,
            String smallIcon, String largeIcon, String uri, String info, List tags,
            String validator, Map validatorInitParams, List functions,
            TagLibDiagnosticList diagnostics)
    {
        super(null, uri);
        this.tlibversion = tlibVersion;
        this.jspversion = jspVersion;
        this.shortname = shortname;
        this.urn = uri;
        this.info = info;
        this.tags = new TagInfoEx[0];
        this.tagFiles = new TagFileInfoEx[0];
        this.functions = new FunctionInfoEx[0];

        _displayName = displayName;
        _smallIcon = smallIcon;
        _largeIcon = largeIcon;
        _validator = validator;
        _validatorInitParams = validatorInitParams;
        _diagnostics = diagnostics;
        _tagLibs = null;

        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                addTag((TagInfo)tags.get(i));
            }
        } // if

        if (functions != null) {
            for (int i = 0; i < functions.size(); i++) {
                addFunction((FunctionInfoEx)functions.get(i));
            }
        } // if
    } // ctor

    public TagLibInfoEx(String tlibVersion, String shortname, String uri)
    {
        this(tlibVersion, null, shortname, null, null, null, uri, null, null, null, null, null, null);
    } // ctor

    public TagLibInfoEx()
    {
        super(null, null);
        this.tags = new TagInfoEx[0];
        this.tagFiles = new TagFileInfoEx[0];
    } // ctor

    public String getDisplayName()
    {
        return _displayName;
    } // getDisplayName

    public String getSmallIcon()
    {
        return _smallIcon;
    } // getSmallIcon

    public String getLargeIcon()
    {
        return _largeIcon;
    } // getLargeIcon

    public void setURI(String uri)
    {
        super.uri = uri;
    } // setURI

    public void setPrefix(String prefix)
    {
        super.prefix = prefix;
    } // setPrefix

    public void setRequiredVersion(String requiredVersion)
    {
        super.jspversion = requiredVersion;
    } // setRequiredVersion

    public void setResource(URI uri, long modified, URI uriFull)
    {
        _resourceURI = uri;
        _resourceTime = modified;
        _fullResourceURI = uriFull;
    } // setResource

    public URI getResource()
    {
        return _resourceURI;
    } // getResource

    public URI getFullResourceURI()
    {
        return _fullResourceURI;
    } // getFullResourceURI

    public void setResourceEx(URI uri, long modified)
    {
        _resourceExURI = uri;
        _resourceExTime = modified;
    } // setResourceEx

    public URI getResourceEx()
    {
        return _resourceExURI;
    } // getResourceEx

    public String getValidator()
    {
        return _validator;
    } // getValidator

    public Map getValidatorInitParameters()
    {
        if (_validatorInitParams != null) {
            return _validatorInitParams;
        } // if
        return Collections.EMPTY_MAP;
    } // getValidatorInitParameters

    public void addDependency(IFile file)
    {
        synchronized (this) {
            if (_fileDependencies == null) {
                _fileDependencies = new ArraySet();
            }
        }
        synchronized (_fileDependencies) {
            _fileDependencies.add(file);
        }
    } // addDependency

    public Set getDependencies()
    {
        synchronized (this) {
            if (_fileDependencies == null) {
                return Collections.EMPTY_SET;
            }
        }
        synchronized (_fileDependencies) {
            return _fileDependencies;
        }
    } // getDependencies

    public boolean isStale()
    {
        return isStale(_resourceURI, _resourceTime) || isStale(_resourceExURI, _resourceExTime);
    }

    private boolean isStale(URI uri, long modified)
    {
        if (uri == null) {
            return false;
        }
        try {
            File f = new File(uri.getPath());
            return !f.exists() || f.lastModified() != modified;
        }
        catch (Exception e) {
            return true;
        }
    } // isStale

    public void setExtended(boolean extended)
    {
        _extended = extended;
    } // setExtended

    public boolean isExtended()
    {
        return _extended;
    } // isExtended

    public boolean getIsImplicit()
    {
        return _isImplicit;
    } // getIsImplicit

    public void setIsImplicit(boolean isImplicit)
    {
        _isImplicit = isImplicit;
    } // setIsImplicit

    public boolean getIsValidImplicit()
    {
        return _isValidImplicit;
    } // getIsValidImplicit

    public void setIsValidImplicit(boolean isValidImplicit)
    {
        _isValidImplicit = isValidImplicit;
    } // setIsValidImplicit

    public TagInfo getTag(String name)
    {
        if (_tags == null && _tagFiles == null) {
            return null;
        }

        TagInfo tagInfo = null;
        if (_tags != null) {
            tagInfo = (TagInfo)_tags.get(name);
        }
        if (tagInfo == null && getTagFile(name) != null) {
            tagInfo = getTagFile(name).getTagInfo();
        }
        return tagInfo;
    } // getTag

    public TagInfo[] getTags()
    {
        synchronized (this) {
            if (super.tags == null) {
                super.tags = (TagInfo[])_tags.values().toArray(new TagInfoEx[_tags.size()]);
            }
        }
        return super.tags;
    } // getTags

    public ITagInfoEx[] getTagsEx()
    {
        return (ITagInfoEx[])getTags();
    } // getTagsEx

    public ITagInfoEx getTagEx(String name)
    {
        return (ITagInfoEx)getTag(name);
    } // getTagEx

    public String getPropertyEx(String prop)
    {
        return (String)(_properties == null ? null : _properties.get(prop));
    } // getPropertyEx

    public void setPropertyEx(String prop, String value)
    {
        if (_properties == null) {
            _properties = new ArrayMap();
        }
        _properties.put(prop, value);
    } // setPropertyEx

    public String getLink(String prefix)
    {
        return (String)(_links == null ? null : _links.get(prefix));
    } // getLink

    public void setLink(String prefix, String uri)
    {
        if (_links == null) {
            _links = new ArrayMap();
        }
        _links.put(prefix, uri);
    } // setLink

    public Object clone()
    {
        TagLibInfoEx clone = null;
        try {
            clone = (TagLibInfoEx)super.clone();
            // the clone holds copies of the tags, so this library's tags keep their library
            clone._tags = new LinkedHashMap();
            for (int i = 0; i < getTags().length; i++) {
                clone._tags.put(getTags()[i].getTagName(), ((TagInfoEx)getTags()[i]).clone());
            }
            clone.tags = null;
            for (int i = 0; i < clone.getTags().length; i++) {
                clone.getTags()[i].setTagLibrary(clone);
            }
        }
        catch (CloneNotSupportedException ex) { // shouldn't happen
        }
        return clone;
    } // clone

    public void minimize()
    {
        Map attributeMap = new ArrayMap();
        TagInfo[] tags = getTags();
        for (int i = 0; i < tags.length; i++) {
            TagInfoEx tag = (TagInfoEx)tags[i];
            tag.minimize(attributeMap);
        } // for
    } // minimize

    /**
     * Serializes this tag library for building the tld cache.
     *
     * @param out
     * @throws IOException
     */
    public void write(ObjectOutputStream out) throws IOException
    {
        out.writeObject(super.tlibversion);
        out.writeObject(super.jspversion);
        out.writeObject(super.shortname);
        out.writeObject(super.uri);
        out.writeObject(super.urn);
        out.writeObject(super.info);

        out.writeObject(_displayName);
        out.writeObject(_smallIcon);
        out.writeObject(_largeIcon);
        out.writeObject(_validator);
        out.writeObject(_validatorInitParams);

        // write out TagInfoEx objects
        Map attributeMap = new ArrayMap();
        ITagInfoEx[] tags = getTagsEx();
        for (int i = 0; i < tags.length; i++) {
            ITagInfoEx tag = tags[i];
            if (!(tag instanceof TagFileTagInfo)) {
                ((TagInfoEx)tag).minimize(attributeMap);
            }
        }

        out.writeInt(attributeMap.size());
        int i = 0;
        Map attributeIndexMap = new ArrayMap();
        for (Iterator it = attributeMap.keySet().iterator(); it.hasNext();) {
            TagAttrInfoEx attr = (TagAttrInfoEx)it.next();
            attributeIndexMap.put(attr, new Integer(i++));
            attr.write(out);
        }

        out.writeInt(tags.length);
        for (i = 0; i < tags.length; i++) {
            ITagInfoEx tag = tags[i];
            out.writeObject(tag.getClass().getName());
            if (!(tag instanceof TagFileTagInfo)) {
                ((TagInfoEx)tag).write(out, attributeIndexMap);
            }
        }

        // write out functions
        FunctionInfoEx[] functions = getFunctionsEx();
        out.writeInt(functions.length);
        for (i = 0; i < functions.length; i++) {
            functions[i].write(out);
        }

        // write out TagFileInfoEx objects
        ITagFileInfoEx[] tagFileInfo = getTagFilesEx();
        out.writeInt(tagFileInfo.length);
        for (i = 0; i < tagFileInfo.length; i++) {
            ((TagFileInfoEx)tagFileInfo[i]).write(out);
        }

        out.writeObject(_properties);
        out.writeObject(_links);
        out.writeBoolean(_extended);
        out.writeObject(_resourceURI);
        out
            .writeLong(_resourceTime);
        out.writeObject(_resourceExURI);
        out.writeLong(_resourceExTime);
        out.writeInt(_sourceLocations);
        out.writeBoolean(_dontEnum);
    } // write

    /**
     * Deserializes a tag library when loading the tld cache.
     *
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static TagLibInfoEx read(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String tlibVersion = (String)in.readObject();
        String jspVersion = (String)in.readObject();
        String shortName = (String)in.readObject();
        String uri = (String)in.readObject();
        String urn = (String)in.readObject();
        String info = (String)in.readObject();

        String displayName = (String)in.readObject();
        String smallIcon = (String)in.readObject();
        String largeIcon = (String)in.readObject();
        String validator = (String)in.readObject();
        Map validatorInitParams = (Map)in.readObject();

        // read TagInfoEx objects
        int len = in.readInt();
        List attributeList = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            attributeList.add(TagAttrInfoEx.read(in));
        }

        len = in.readInt();
        List tagList = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            String tagClazz = (String)in.readObject();

            if (TagInfoEx.class.getName().equals(tagClazz)) {
                tagList.add(TagInfoEx.read(in, attributeList));
            }
        }

        // read functions
        len = in.readInt();
        List functionList = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            functionList.add(FunctionInfoEx.read(in));
        }

        TagLibInfoEx tli = new TagLibInfoEx(tlibVersion, jspVersion, shortName, displayName, smallIcon,
            largeIcon, uri, info, tagList, validator, validatorInitParams, functionList, null);
        tli.urn = urn;

        for (int i = 0; i < tagList.size(); i++) {
            ((TagInfoEx)tagList.get(i)).setTagLibrary(tli);
        }

        // read TagFileInfoEx objects
        len = in.readInt();
        for (int i = 0; i < len; i++) {
            tli.addTagFile(TagFileInfoEx.read(in, tli));
        }

        tli._properties = (Map)in.readObject();
        tli._links = (Map)in.readObject();
        tli._extended = in.readBoolean();
        tli._resourceURI = (URI)in.readObject();
        tli._resourceTime = in.readLong();
        tli._resourceExURI = (URI)in.readObject();
        tli._resourceExTime = in.readLong();
        tli._sourceLocations = in.readInt();
        tli._dontEnum = in.readBoolean();

        return tli;
    } // read

    public TagLibraryInfo getTagLibraryInfo()
    {
        return this;
    } // getTagLibraryInfo

    public boolean getDontEnum()
    {
        return _dontEnum;
    } // getDontEnum

    public void setDontEnum(boolean f)
    {
        _dontEnum = f;
    } // setDontEnum

    public int getSourceLocations()
    {
        return _sourceLocations;
    } // getSourceLocations

    public void addSourceLocation(int iLocation)
    {
        _sourceLocations |= iLocation;
    } // addSourceLocation

    public boolean isCaseSensitive()
    {
        if (_isCaseSensitive == null) {
            String uri = getReliableURN();
            if (uri == null) {
                uri = getURI();
            }
            if (uri != null) {
                _isCaseSensitive = new Boolean(uri.equals("http://java.sun.com/JSP/Page"));
            }
        }
        if (_isCaseSensitive != null) {
            return _isCaseSensitive.booleanValue();
        }
        return true;
    } // isCaseSensitive

    /**
     * Get the tag file with the given short name.
     *
     * @return the TagFileInfo, or null if there is none
     */
    public TagFileInfo getTagFile(String shortname)
    {
        try {
            if (_tagFiles == null) {
                return null;
            }
            return (TagFileInfo)_tagFiles.get(shortname);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    } // getTagFile

    /**
     * Get all defined tag file elements in the .tld file.
     *
     * @return array of TagFileInfo objects
     */
    public TagFileInfo[] getTagFiles()
    {
        synchronized (this) {
            if (super.tagFiles == null && _tagFiles != null) {
                super.tagFiles = (TagFileInfo[])_tagFiles.values().toArray(new TagFileInfoEx[_tagFiles.size()]);
            }
        }
        return super.tagFiles;
    } // getTagFiles

    public ITagFileInfoEx[] getTagFilesEx()
    {
        return (ITagFileInfoEx[])getTagFiles();
    } // getTagFilesEx

    public ITagFileInfoEx getTagFileEx(String shortname)
    {
        return (ITagFileInfoEx)getTagFile(shortname);
    } // getTagFileEx

    public void addTagFile(TagFileInfoEx tagFileInfo)
    {
        synchronized (this) {
            if (_tagFiles == null) {
                _tagFiles = new ArrayMap();
            }
        }
        synchronized (_tagFiles) {
            _tagFiles.put(tagFileInfo.getName(), tagFileInfo);
            super.tagFiles = null;
        }
    } // addTagFile

    public void removeTagFile(TagFileInfoEx tagFileInfo)
    {
        synchronized (this) {
            if (_tagFiles == null) {
                return;
            }
        }
        synchronized (_tagFiles) {
            _tagFiles.remove(tagFileInfo.getName());
            removeTag(tagFileInfo.getTagInfo());
            super.tagFiles = null;
        }
    } // removeTagFile

    public ITagFileInfoEx createTagFileEx(String path, ICPL cpl)
    {
        synchronized (this) {
            if (_tagFiles == null) {
                _tagFiles = new ArrayMap();
            }
        }
        synchronized (_tagFiles) {
            String name = getTagFileShortName(path);
            if (_tagFiles.containsKey(name)) {
                return null;
            }

            String strClassName = TagFileJavaTransform.computeTagClassName(path, cpl);

            if (name != null) {
                TagFileTagInfo tfti = new TagFileTagInfo(path, name);
                tfti.setTagClassName(strClassName);
                tfti.setTagLibrary(this);
                TagFileInfoEx tfi = new TagFileInfoEx(name, path, tfti);

                addTagFile(tfi);
                return tfi;
            }

            return null;
        }
    } // createTagFileEx

    public static String getTagFileShortName(String path)
    {
        if (path.endsWith(".tag") || path.endsWith(".tagx")) {
            int idx = path.lastIndexOf('/');
            if (idx != -1) {
                path = path.substring(idx + 1, path.length());
                idx = path.lastIndexOf(".tag");
                path = path.substring(0, idx);
                return path;
            }
        }
         else {
            if (path.endsWith("/"))
                path = path.substring(0, path.length()-1); // remove trailing slash
            int idx = path.indexOf("WEB-INF/tags");
            if (idx != -1) {
                String shortName = "tags";
                if (path.length() > idx + "WEB-INF/tags".length()) {
                    shortName = path.substring(idx + "WEB-INF/tags/".length(), path.length());
                    shortName = shortName.replaceAll("/", "-");
                }
                return shortName;
            }
        }
        return null;
    } // getTagFileShortName

    public static boolean isValidTagFileLocation(String path)
    {
        if ((path.endsWith(".tag") || path.endsWith(".tagx"))) {
            if (path.indexOf("WEB-INF/tags/") == -1) {
                return false;
            }
            return true;
        }
        return false;
    } // isValidTagFileLocation

    protected void addTag(TagInfo tag)
    {
        synchronized (this) {
            if (_tags == null) {
                _tags = new LinkedHashMap();
            }
        }
        synchronized (_tags) {
            assert tag.getTagLibrary() == null || tag.getTagLibrary() == this;

            tag.setTagLibrary(this);
            _tags.put(tag.getTagName(), tag);
            super.tags = null;
        }
    } // addTag

    private void removeTag(TagInfo tag)
    {
        synchronized (this) {
            if (_tags == null) {
                return;
            }
        }
        synchronized (_tags) {
            _tags.remove(tag.getTagName());
            super.tags = null;
        }
    } // removeTag

    protected void addFunction(FunctionInfoEx function)
    {
        synchronized (this) {
            if (_functions == null) {
                _functions = new ArrayMap();
            }
        }
        synchronized (_functions) {
            _functions.put(function.getName(), function);
            super.functions = null;
        }
    } // addFunction

    public FunctionInfo getFunction(String name)
    {
        if (_functions != null) {
            return (FunctionInfo)_functions.get(name);
        }
        return null;
    } // getFunction

    public FunctionInfo[] getFunctions()
    {
        synchronized (this) {
            if (super.functions == null && _functions != null) {
                super.functions = (FunctionInfo[])_functions.values().toArray(
                    new FunctionInfoEx[_functions.size()]);
            }
            if (super.functions == null) {
                super.functions = new FunctionInfoEx[0];
            }
        }
        return super.functions;
    } // getFunctions

    public FunctionInfoEx[] getFunctionsEx()
    {
        return (FunctionInfoEx[])getFunctions();
    } // getFunctionsEx

    public void validate(TagLibraryContext ctx)
    {
        if (_diagnostics != null) {
            _diagnostics.copyDiagnostics(ctx);
        }
    } // validate

    public void setTagLibs(Map tagLibs)
    {
        _tagLibs = tagLibs;
    } // setTagLibs

    public Map getTagLibs()
    {
        return _tagLibs;
    } // getTagLibs

    public TagLibraryInfo[] getTagLibraryInfos()
    {
        if (_tagLibs == null) {
            return new TagLibInfoEx[0];
        }

        Iterator it = _tagLibs.values().iterator();
        List list = new ArrayList();
        while (it.hasNext()) {
            ITagLibInfoEx tli = (ITagLibInfoEx)it.next();

            if (tli != null && tli.getTagLibs() != null) {
                int i;
                for (i = 0; i <= list.size() - 1; i++) {
                    String listedURN = ((TagLibInfoEx)list.get(i)).getReliableURN();
                    String newURN = ((TagLibInfoEx)tli.getTagLibraryInfo()).getReliableURN();

                    if (newURN.indexOf(2) >= 0) {
                        break;
                    }
                    if (listedURN.equals(newURN)) {
                        break;
                    }
                }
                // add only if no entry stopped the scan (no equal URN, no \u0002 in the URN); an
                // empty list runs no scan, so the URN is tested here as well
                String urn = ((TagLibInfoEx)tli.getTagLibraryInfo()).getReliableURN();
                if ((i == list.size()) && (urn == null || urn.indexOf(2) < 0))
                {
                    list.add(tli.getTagLibraryInfo());
                }
            } // if
        } // while

        return (TagLibInfoEx[])list.toArray(new TagLibInfoEx[0]);
    } // getTagLibraryInfos

    public String getTlibVersion()
    {
        return super.tlibversion;
    } // getTlibVersion

    public void setTlibVersion(String tlibVersion)
    {
        super.tlibversion = tlibVersion;
    } // setTlibVersion

    public boolean isJsp2Dot1()
    {
        try {
            return Double.parseDouble(super.jspversion) >= 2.1;
        }
        catch (Exception ignored) {
        }
        return false;
    }
    
} // class TagLibInfoEx
