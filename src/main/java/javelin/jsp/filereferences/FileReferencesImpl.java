/*
 * Keeps named chains of file-reference transforms, creates per-file contexts, and offers static
 * helpers that resolve one URI against another. A chain is a MultiTransform whose members are
 * sorted by ascending priority number. Its conversions ask the members in that order and stop at
 * the first non-null answer, while completions are gathered from every member. Getting or creating
 * a chain by name returns the same live object, so transforms added later are seen by earlier
 * holders.
 */
package javelin.jsp.filereferences;

import com.bea.compiler.CheckResultMap;
import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.jsp.IFileReferences;
import com.bea.wlw.filesystem.IFile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the file references API.
 * 
 * <p>Transforms are registered by name; each name holds a chain of transforms
 * ordered by priority. Contexts are created for files of web app projects.</p>
 */
public class FileReferencesImpl implements IFileReferences
{
	/**
	 * Maps each name to its MultiTransform; addTransform and createTransform are the only writers.
	 */
	Map _mapTransforms = new HashMap();
    
	public IFileReferenceTransform addTransform(String name, int priority, IFileReferenceTransform transform)
	{
		MultiTransform multi = (MultiTransform) _mapTransforms.get(name);
		if(multi != null)
		{
			multi.addTransform(transform, priority);
		}
		else
		{
			multi = new MultiTransform(transform, priority);
			_mapTransforms.put(name, multi);
		}
		return multi;
	}
	
	/**
	 * Returns the existing chain if the name is known, so transforms already added are kept.
	 */
	public IFileReferenceTransform createTransform(String name)
	{
		MultiTransform multi = (MultiTransform) _mapTransforms.get(name);
		if(multi == null)
		{
			multi = new MultiTransform();
			_mapTransforms.put(name, multi);
		}
		return multi;
	}

	/**
	 * Unlike createTransform, this returns null for an unknown name.
	 */
	public IFileReferenceTransform getTransform(String name)
	{
		return (IFileReferenceTransform) _mapTransforms.get(name);
	}
	

    public IFileReferenceContext createFileReferenceContext(
		    ICPL cpl,
    		IAnalyzer.ILanguageEnvironment langEnv,
    		IHelperEnvironment helper,
    		CheckResultMap checkResultMap,
    		IFile file)
	{
	    // Projects without the web app feature get no context, so callers must handle null.
	    IWebAppProjectFeature webAppProjectFeature = (IWebAppProjectFeature) cpl.getFeature(IWebAppProjectFeature.class);
	    if(webAppProjectFeature == null) 
		    return null;		    
		return new FileRefContext(webAppProjectFeature, cpl, langEnv, helper, checkResultMap, file);
	}
    
    /**
     * Resolve one URI against another.
     *
     * If base is a file URI whose path starts with "//" and the resolved
     * path lost that leading "//", the result is rebuilt as a file URI
     * with "///" put in front of the resolved path.
     */
    public static URI resolve(URI base, URI child)
    {
        // URI.resolve returns child itself when child is absolute, so the equality test below
        // leaves such results alone; only file results actually built from base are rewritten.
        URI ruri = base.resolve(child);
        // Fix the weird file path issue
        if ("file".equals(ruri.getScheme()) && !child.equals(ruri))
        {
            if (base.getPath().startsWith("//")
                    && !ruri.getPath().startsWith("//"))
            {
                String path = "///".concat(ruri.getPath());
                // A URISyntaxException keeps the result of base.resolve unchanged.
                try
                {
                    ruri = new URI(
                        "file",
                        null,
                        path,
                        ruri.getQuery(),
                        ruri.getFragment());
                }
                catch (URISyntaxException uris)
                {
                    // eat it
                }
            }
        }
        
        return ruri;
    }    
    
    public static URI resolve(URI base, String child)
    {
        // URI.create throws IllegalArgumentException for strings that are not valid URI syntax,
        // such as ones containing spaces.
        return resolve(base, URI.create(child));
    }
    
    /**
     * A child with a leading slash resolves against root with the slash removed; any other child
     * resolves against base, and a null child gives null. The result is kept only if its
     * normalized form still starts with the normalized root. For example, with root file:/app/,
     * the child "/../x" normalizes to file:/x and yields null.
     */
    public static URI resolvePath(URI base, String child, URI root)
	{
	    if (child == null)
	        return null;
	    
        URI ruri = null;
	    try
	    {
            if (child.startsWith("/"))
            {
                // The multi-argument URI constructor quotes characters not legal in a path, so
                // unlike resolve(URI, String) a child with spaces is accepted.
                URI childURI = new URI(
                        null,
                        null,
                        child.substring(1),
                        null);

                ruri = resolve(root, childURI);
            }
            else
            {
                URI childURI = new URI(
                        null,
                        null,
                        child,
                        null);
                ruri = resolve(base, childURI);
            }
            if (ruri != null)
            {
                String strRoot = root.normalize().toString();
                String strRet = ruri.normalize().toString();
                if (strRet.startsWith(strRoot) == false)
                    ruri = null;
            }
	    }
	    catch (URISyntaxException e)
	    {
	    }
	    return ruri;
	}
	
    private static class MultiTransform implements IFileReferenceTransform
    {
        private static class TransformPriority
		{
			int _priority;
			IFileReferenceTransform _transform;
			TransformPriority(IFileReferenceTransform transform, int priority)
			{
				_transform = transform;
				_priority = priority;
			}
    	}
    	
    	List _transforms = new ArrayList();
    	
    	MultiTransform()
    	{
    	}
    	
    	MultiTransform(IFileReferenceTransform transform, int priority)
    	{
    		addTransform(transform, priority); 
    	}
    	
    	private IFileReferenceTransform getTransform(int i)
    	{
    		return ((TransformPriority) _transforms.get(i))._transform;
    	}
    	
    	private int getPriority(int i)
    	{
    		return ((TransformPriority) _transforms.get(i))._priority;
    	}
    	
        /**
         * Inserts before the first entry with a strictly higher priority, so equal priorities keep
         * insertion order: adding 5 to [1, 5, 5, 9] puts it at index 3.
         */
        public void addTransform(IFileReferenceTransform transform, int priority)
        {
        	
        	int i;
        	for(i = 0; i < _transforms.size(); ++i)
        	{
        		if(getPriority(i) > priority)
        			break;
        	}
        	
        	_transforms.add(i, new TransformPriority(transform, priority));
        }
        
    	public URI stringToReference(IFileReferenceContext context, String value)
    	{
    		// the first transform that returns a reference wins
    		URI ref = null;
    		for(int i = 0; ref == null && i < _transforms.size(); ++i)
    		{
    			ref = getTransform(i).stringToReference(context, value);
    		}
    		return ref;
    	}
    	
    	public String referenceToString(IFileReferenceContext context, URI newFile, String oldValue)
    	{
    		String newValue = null;
    		for(int i = 0; newValue == null && i < _transforms.size(); ++i)
    		{
    			newValue = getTransform(i).referenceToString(context, newFile, oldValue);
    		}
    		return newValue;
    	}
    	
    	/**
    	 * Every member adds to the same list, lowest priority number first.
    	 */
    	public void addCompletions(IFileReferenceContext context, String value, List completions)
    	{
    		for(int i = 0; i < _transforms.size(); ++i)
    		{
    			getTransform(i).addCompletions(context, value, completions);
    		}
    	}
    	
    	public Object getIdentifierInfo(IFileReferenceContext context, String value)
    	{
    		Object info = null;
    		for(int i = 0; info == null && i < _transforms.size(); ++i)
    		{
    			info = getTransform(i).getIdentifierInfo(context, value);
    		}
    		return info;
    	}
    }
}
