/*
 * Models a tag defined by a tag file and resolves the file's path to a URI against the resource of
 * its tag library, which may be a directory, an archive or a TLD. Each resolved instance joins a
 * static map from that URI to every instance for the same file. Instances whose library has no
 * resource URI wait in a static list, and getTagInfoInstances retries them before each lookup.
 * initAttributeTypes loads tag state from a serialized constant of the tag class, and mergeTagInfo
 * copies it to the other instances that share the URI. getTagFileImpl drops all instances for a
 * URI once its file has disappeared.
 */
package javelin.jsp.tag;

import com.bea.compiler.client.MirrorUtils;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.IAnalyzer;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

import workshop.util.filesystem.FS;

/**
 * Tag file convert to TagFileTagInfo
 *
 */
public class TagFileTagInfo extends TagInfoEx
    implements ITagLibraryFeature.ITagInfoEx
{
    /**
     * Access is guarded by synchronizing on the map itself. initInstance checks contains before
     * adding, so the same instance is not listed twice under one URI.
     */
    private static Map _tagFileInfoMap = new HashMap(); // This mapping is, URI =>[TagFileTagInfo Instance]
    /**
     * Only instances whose library resource URI was null are queued here. getTagInfoInstances
     * drains the list.
     */
    private static List _tagInfoUninitialized = new ArrayList(); //temp list, these TagFileTagInfo is uninitialized  URI.   
    
    private String _tagFilePath;
    private URI _implInstance;
    /**
     * This field is package-visible so the TagFileInfoEx constructor can set it.
     */
    ITagLibraryFeature.ITagFileInfoEx _tfi;
    
    /**
     * mergeTagInfo sets this flag and reset clears it. While it is set, initAttributeTypes skips
     * reloading from the tag class.
     */
    private boolean _initialized;

    public TagFileTagInfo( String tagFilePath, String tagName )
    {
        super(tagName);
        _tagFilePath = tagFilePath;
        initInstance();
    }

    /**
     * Resets the tag state.
     */
    public void reset()
    {
        _attributes      = null;
        _variables       = null;
        // Empty arrays are used instead of null, and the body content falls back to "scriptless",
        // the JSP default for tag files.
        _tagVariables    = new TagVariableInfo[0]; 
        _bodyContent     = "scriptless";
        _displayName     = null;
        _smallIcon       = null;
        _largeIcon       = null;
        _hasDynamicAttributes = false;
        _attrs           = new TagAttrInfoEx[0];
        _allAttrs        = new TagAttrInfoEx[0];
        _introspectedTypeMap = null;
        // Clearing the flag makes the next initAttributeTypes call read the tag class again.
        _initialized = false;
        
        setTagExtraInfo(new TagExtraInfoEx(new TagVariableInfo[0]));
    }

    /**
     * Marks tfti as initialized and copies its state into every other
     * instance registered for the tag file URI.
     */
    public static synchronized void mergeTagInfo( URI tagFileURI, TagFileTagInfo tfti )
    {
        assert tagFileURI != null : "Illegal tag file URI instance";
        assert tfti != null : "Illegal TagFileTagInfo instance";
        
        // Only tfti is flagged here. The other instances just receive its state through copy.
        tfti._initialized = true;
        synchronized(_tagFileInfoMap) {
            if ((_tagFileInfoMap != null) && _tagFileInfoMap.containsKey(tagFileURI)) {
                List instances = (List)_tagFileInfoMap.get(tagFileURI);
                for(int i = 0; i < instances.size(); i++) {
                    TagFileTagInfo info = (TagFileTagInfo)instances.get(i);
                    // tfti is the source, so copying it onto itself is skipped.
                    if (info != tfti) {
                        info.copy(tfti);
                    }
                }
            }
        }
    }

    public String getPath()
    {
        return _tagFilePath;
    }

    public void setTagLibrary( TagLibraryInfo tli )
    {
        super.setTagLibrary(tli);
        // Resolution depends on the library's resource, so it can only run once a library is set.
        initTagFileMap();
    }
    
    private void initTagFileMap()
    {
        // Resolution runs once. A URI that is already set stays until getTagFileImpl finds its
        // file gone and clears it.
        if(_implInstance != null) {
            return;
        } else {
            TagLibraryInfo tli = getTagLibrary();
            if(tli instanceof TagLibInfoEx) {
                URI resourceURI = ((TagLibInfoEx)tli).getResource();
                _implInstance = findTagFile(resourceURI);
                if (_implInstance != null) {
                    //initialize successfully
                    initInstance();
                } 
                else {
                    //uninitialized, this class will be added to uninitialized instance pool. 
                    if(resourceURI == null) {
                        // Only a null resource queues the instance. A non-null resource that lacks
                        // the file leaves the instance unresolved and not queued.
                        synchronized(_tagInfoUninitialized) {
                            _tagInfoUninitialized.add(this);
                        }
                    }
                }
            }
        }
    }
    
    private void initInstance() {
        // Nothing can be registered until a URI is known.
        if (_implInstance == null) return;
    
        synchronized(_tagFileInfoMap) {
            List instances;
            if(_tagFileInfoMap.containsKey(_implInstance)) {
                instances = (List)_tagFileInfoMap.get(_implInstance);
            } 
            else {
                instances = new ArrayList();
                _tagFileInfoMap.put(_implInstance, instances);
            }
            // setTagLibrary and setTagFileImpl may both reach this method, so the check prevents a
            // second entry.
            if(!instances.contains(this)) {
                instances.add(this);
            }
        }
    }

    private URI findTagFile(URI libURI) 
    {
        IFile tagFile = null;
    
        if(libURI != null) {
            try {
                // This might throw an exception, in which case no tag file is found.
                IFile lib = FS.getIFile(libURI);
                if(lib.isDirectory()) {
                    // For a directory, only the last segment is looked up, including its slash.
                    // For example, "/WEB-INF/tags/foo.tag" becomes "/foo.tag". For an archive, the
                    // full path is used.
                    int idx = _tagFilePath.lastIndexOf("/");
                    if (idx != -1)
                        tagFile = FS.getIFile(lib, _tagFilePath.substring(idx));
                }
                else if(lib.isArchive())
                    tagFile = FS.getIFile(lib, _tagFilePath);
                else if (lib.isFile()) {
                    // For a TLD, the tag file path is resolved against the
                    // directory that contains WEB-INF.
                    String libPath = libURI.toString();
                    if (libPath.toLowerCase().endsWith(".tld")) {
                        int idx = libPath.indexOf("/WEB-INF");
                        if (idx != -1) {
                            // For example, "file:/app/WEB-INF/x.tld" gives "file:/app/", and
                            // _tagFilePath is resolved under that directory.
                            IFile webinf = FS.getIFile(libPath.substring(0, idx+1));
                            tagFile = FS.getIFile(webinf, _tagFilePath);
                      }
                    }
                }
            } catch (Throwable t) {
              // Nothing to do
            }

         }
        
        // A file that resolves but does not exist counts as not found.
        return (tagFile!=null && tagFile.exists())?tagFile.getURI():null;
    }
    
    /**
     * Returns the instances registered for the given tag file URI,
     * or an empty list if there are none.
     */
    public static List getTagInfoInstances(URI uri) {
        // Locks are taken in this order: this list, then _tagFileInfoMap inside initInstance. The
        // list is copied and cleared before the retry, so instances that still cannot resolve
        // queue themselves again.
        synchronized(_tagInfoUninitialized) {
            // Top priority is to initialize those instances whose URI's have not been resolved
            if (_tagInfoUninitialized.size()>0) {
                List uninitialized = new ArrayList();
                uninitialized.addAll(_tagInfoUninitialized);
                _tagInfoUninitialized.clear();
                for(Iterator iter = uninitialized.iterator();iter.hasNext();) {
                    ((TagFileTagInfo)iter.next()).initTagFileMap();
                }
            }
        }
        
        synchronized(_tagFileInfoMap) {
            if (_tagFileInfoMap.containsKey(uri)) {
                // The map's own list is returned, not a copy.
                return (List)_tagFileInfoMap.get(uri);
            }
        }
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Checks if the URI exists 
     */
    private boolean checkValid(URI uri) 
    {
        // A null URI counts as valid, so getTagFileImpl simply returns null and drops nothing.
        if(uri == null)
            return true;
    
        IFile file = FS.getIFile(uri);
        if(file != null && file.exists()) {
            return true;
        }
            
        // The tag file is gone: drop every instance registered for it.
        synchronized(_tagFileInfoMap) {
            List tags = (List)_tagFileInfoMap.get(uri);
            // Each instance's remove detaches its TagFileInfoEx from its own library.
            _tagFileInfoMap.remove(uri);
            if(tags != null) {
                for(Iterator iter = tags.iterator(); iter.hasNext(); ) {
                    ((TagFileTagInfo)iter.next()).remove();
                }
            }
        }    
        return false;
    }

    public ITagLibraryFeature.ITagFileInfoEx getTagFileInfo()
    {
        return _tfi;
    }

    public URI getTagFileImpl()
    {
        // A cleared URI is only resolved again when initTagFileMap runs, through setTagLibrary or
        // the queue drain.
        if(!checkValid(_implInstance))
            _implInstance = null;
        return _implInstance;
    }

    public void setTagFileImpl( URI uri ) {
        _implInstance = uri;
        initInstance();
    }
    
    public void remove() 
    {
        ITagLibraryFeature.ITagLibInfoEx tli = getTagLibraryEx();
        if(tli != null) {
            if(tli instanceof TagLibInfoEx) {
                ((TagLibInfoEx)tli).removeTagFile((TagFileInfoEx)getTagFileInfo());
            }
        }
    }
        

    /**
     * Initialize the types for this attribute. The tag info is read
     * from the serialized form in the constant field '_tagx_TagInfo'
     * of the tag class.
     */
    public void initAttributeTypes(IAnalyzer.ILanguageEnvironment langEnv)
    {
        // The class lock is taken first. mergeTagInfo is a static synchronized method, so it
        // re-enters that lock on the same thread.
        synchronized (TagFileTagInfo.class) {
            synchronized (this) {
                if (!_initialized) {
                    TypeDeclaration decl = langEnv.getTypeDeclaration(_tagClassName);
                    if(decl != null) {
                        // Each matching field whose constant is a string is parsed as
                        // comma-separated byte values. For example, "12,-3,0" yields the bytes 12,
                        // -3 and 0, which are then deserialized.
                        List<FieldDeclaration> fields = MirrorUtils.Type.getField(decl, "_tagx_TagInfo");
                        for(FieldDeclaration field : fields) {
                            Object o = field.getConstantValue();
                            if(o instanceof String) {
                                // we build a byte array from the string using the format:
                                // byte,byte,...,byte
                                StringTokenizer tokenizer = 
                                    new StringTokenizer((String)o, ",");
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                while(tokenizer.hasMoreTokens()) {
                                    baos.write(Byte.parseByte(tokenizer.nextToken()));
                                }
                                try {
                                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                                    ObjectInputStream ois = new ObjectInputStream(bais);
                                    // The tag info is read with no library. copy moves its state
                                    // into this instance, and mergeTagInfo then flags this
                                    // instance and spreads the state to the others registered
                                    // under _implInstance.
                                    TagInfoEx taginfo = TagInfoEx.read(ois, null);
                                    copy(taginfo);
                                    mergeTagInfo(_implInstance, this);
                                } 
                                catch (Exception e) {}
                            }
                        }
                    }
                }        
                // The superclass step runs on every call, whether or not state was loaded above.
                super.initAttributeTypes(langEnv);
            }
        }
    }    
}
