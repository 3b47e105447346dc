/*
 * Gives file-reference code one JSP file's view of its web application. It turns URLs written in
 * the page into file URIs, checks that referenced files exist, lists completion candidates, and
 * finds type declarations and earlier check results. A URL resolves against the page's own
 * location, the web root, or the root of another web app on the project chosen by context path.
 * Warnings are raised only after setTokenRange has supplied a list and a token span, and existence
 * checks are cached per URI for the life of the context.
 */
package javelin.jsp.filereferences;

import com.bea.compiler.CheckResultMap;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.jsp.IFileReferences;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import workshop.util.ArrayMap;
import workshop.util.ArraySet;
import workshop.util.filesystem.FS;

public class FileRefContext implements IFileReferences.IFileReferenceContext
{
	private IFile rootPath;
	private IFile filePath;
	private String contextPath;
	private DiagnosticList _diagnosticList;
	private IToken tkStart;
    private IToken tkEnd;
	
	private ICPL _cpl;
	
	private IWebAppProjectFeature _webAppProjectFeature;
	private IWebAppProjectFeature[] _webApps;
	
	private IAnalyzer.ILanguageEnvironment _langEnv;
	private IHelperEnvironment _helperEnvironment;
	
	private Map properties;
	private Map files;
	private Set references;
	private CheckResultMap _checkResultMap;
		
	public FileRefContext(IWebAppProjectFeature webAppProjectFeature, ICPL cpl,
			IAnalyzer.ILanguageEnvironment langEnv, IHelperEnvironment helper, CheckResultMap checkResultMap, IFile file)
	{
		_webAppProjectFeature = webAppProjectFeature;
		
		filePath = file;
			
		// The web root is found from the file's URI. When none is found, the file itself serves as
		// root, so root-relative URLs resolve against the file's directory.
		rootPath = FS.getIFile(webAppProjectFeature.findRoot(file.getURI().toString()));
		
		if(rootPath == null)
			rootPath = filePath; // if there is no root path defined, we assume the file is in the root dir
		
		_cpl = cpl;
		
		contextPath = webAppProjectFeature.getContextPath();
		
		_langEnv = langEnv;
		
		_checkResultMap = checkResultMap;
		_helperEnvironment = helper;
	}
	
    public Object getCheckResultCookie(Object key)
    {
    	if(_checkResultMap == null)
    		return null;
        return _checkResultMap.get(key);
    }
    /**
     * Unlike getCheckResultCookie, storing also needs a language environment; without one the
     * value is dropped.
     */
    public void setCheckResultCookie(Object key, Object value)
    {
    	if(_langEnv == null)
    		return;
    	
    	if(_checkResultMap == null)
    		return;
    	
    	_checkResultMap.put(key, value);
    }

    /**
     * Properties, references and the file cache are created on first use, so a context that never
     * needs them allocates nothing.
     */
    private Map getProperties()
	{
		if(properties == null)
			properties = new ArrayMap();
			
		return properties;
	}

	private Set getReferences()
	{
		if(references == null)
			references = new ArraySet();
			
		return references;
	}

	private Map getFiles()
	{
		if(files == null)
			files = new ArrayMap();
			
		return files;
	}

	/**
	 * The web app list is fetched once and reused; a null answer is fetched again on the next
	 * call.
	 */
	private IWebAppProjectFeature[] getWebApps()
	{
	    if(_webApps == null)
	        _webApps = _webAppProjectFeature.getWebAppProjects();
        return _webApps;
	}
	
	/*
	 * 
	 * IFileReferenceContext
	 * 
	 */
	
	public URI getRootPath()
	{
		return rootPath.getURI();
	}

    public URI getFilePath()
    {
        return filePath.getURI();
    }
	
    public String getContextPath()
    {
        return contextPath;
    }
	    
	public void setProperty(String name, Object value)
	{
		getProperties().put(name, value);
	}
	
	public Object getProperty(String name)
	{
		return getProperties().get(name);
	}
	
	/**
	 * Sets the diagnostic list and the token span that later warnings point at; passing nulls
	 * turns warnings off.
	 */
	public void setTokenRange(DiagnosticList list, IToken start, IToken end)
	{
		_diagnosticList = list;
		tkStart = start;
		tkEnd = end;
	}
	
	public void addDiagnostic(String code, Object[] args)
	{
		if(_diagnosticList == null || tkStart == null || tkEnd == null)
			return;
		_diagnosticList.add(tkStart.getStartingOffset(), tkEnd.getEndingOffset(), code, args, Diagnostic.Severity.WARNING);
	}
	
	public void addDirectoryDependency(URI dir)
	{
	}

	public void addReference(URI ref, boolean dependent)
	{
		linkCheck(ref, dependent);
		getReferences().add(ref);
	}
	
    /**
     * A non-dependent reference with no token span is neither checked nor cached. Otherwise each
     * URI is looked up once: the result is cached in files, and a dependency is registered with
     * the language environment only on that first lookup and only when FS finds a file. The
     * missing-file warning needs a token span, so a dependent reference without one is tracked but
     * never reported.
     */
    private void linkCheck(URI ref, boolean dependent)
    {
    	boolean hasToken = tkStart != null && tkEnd != null;
        if (dependent == false && hasToken == false)
        {
            return;
        }

        Boolean exists = (Boolean)getFiles().get(ref);
        if (exists == null)
        {
            IFile file = FS.getIFile(ref);
            if (file != null)
            {
                exists = file.exists() ? Boolean.TRUE : Boolean.FALSE;
                if (_langEnv != null)
                {
                	_langEnv.addDependency(file, true);
                }
            }
            else
            {
                exists = Boolean.FALSE;
            }
            getFiles().put(ref, exists);
        }
        if (hasToken && exists.booleanValue() == false)
        {
        	addDiagnostic("jsp.file-reference.noexist", null);
        }
    }
	
	public URI urlToReferenceSource(String url)
	{
        return urlToReference(url, false);
	}

	public URI urlToReferenceApplication(String url)
	{
        return urlToReference(url, true);
	}

    /**
     * A URL without a leading slash resolves against the page's own URI, so the page name is
     * replaced. With a leading slash, source mode uses the web root. Application mode instead
     * needs the path to begin with this app's context path or another web app's, or else falls to
     * the app whose context path is one character long.
     */
    private URI urlToReference(String url, boolean appwide)
    {
        // Any value under the disable-url property turns resolution off.
        if (getProperty("disable-url") != null)
            return null;
    	if(url == null || url.length() == 0)
    	    return null;
    	// The cut is at the first ? or #; for "a.jsp?x=1#top" it is 5, leaving "a.jsp".
    	int end = getUriEnd(url);
    	if(end != -1) // strip the query and fragment
    		url = url.substring(0, end);
    	URI root = null;
    	// URLs containing a colon, or starting with //, are not resolved and give null without a
    	// warning.
    	if (url.indexOf(':') >= 0 || url.startsWith("//"))
    		return null;
        if (url.startsWith("/") == false)
        {
            root = filePath.getURI();
        }
        else
        {
            if (appwide == false)
            {
                root = rootPath.getURI();
                url = url.substring(1);
            }
            else
            {
                // With context path "/shop", "/shop/img/a.gif" becomes "img/a.gif" under this
                // app's root.
                String urlSub = getSubPath(contextPath, url);
                if (urlSub != null)
                {
                    root = rootPath.getURI();
                }
                else
                {
                    IWebAppProjectFeature[] projectsWeb = getWebApps();
                    if (projectsWeb != null)
                    {
                        IWebAppProjectFeature projWebDefault = null;
                        for (int i = 0; i < projectsWeb.length && urlSub == null; ++i)
                        {
                            IWebAppProjectFeature projWeb = projectsWeb[i];
                            String contextPathWeb = projWeb.getContextPath();
                            // A one-character context path marks the default app. It is kept aside
                            // and used only if no other app's context path matches, with just the
                            // leading slash removed from the URL.
                            if (contextPathWeb.length() == 1)
                            {
                                projWebDefault = projWeb;
                            }
                            else
                            {
                                urlSub = getSubPath(projWeb.getContextPath(), url);
                                if (urlSub != null)
                                {
                                    root = projWeb.findRoot(url);
                                }
                            }
                        }
                        if (urlSub == null && projWebDefault != null)
                        {
                            urlSub = url.substring(1);
                            root = projWebDefault.findRoot(url);
                        }
                    }
                }
                url = urlSub;
            }
        }
        // Root stays null when no app matched or findRoot found nothing, and this is reported as a
        // missing file.
        if (root == null)
        {
            addDiagnostic("jsp.file-reference.noexist", null);
            return null;
        }
        // Spaces are written as %20 because URI.create, used by resolve, rejects them; "my
        // file.jsp" becomes "my%20file.jsp".
        int space = url.indexOf(' ');
        if(space != -1) {
        	StringBuffer buff = new StringBuffer(url);
        	while ((space = buff.indexOf(" ")) != -1) 
        		buff.replace(space, space+1, "%20"); 
        	url = buff.toString();
        }
        
        URI uriNew = null;
        try
        {
            uriNew = FileReferencesImpl.resolve(root, url);
        }
        catch(Exception e)
        {
            // URI syntax still invalid after the escaping ends up here and is reported as a
            // missing file instead of being thrown.
            addDiagnostic("jsp.file-reference.noexist", null);
            uriNew = null;
        }
        return uriNew;
    }

    /**
     * Returns the part after prefix and its slash, "" for an exact match, or null. With prefix
     * "/shop", "/shopping/x" gives null because the next character is p, not a slash.
     */
    private String getSubPath(String prefix, String url)
    {
        if (prefix == null || prefix.length() == 0)
            return null;
        
        if (url.startsWith(prefix) == false)
            return null;
        
        if (url.length() == prefix.length())
            return "";
        
        if (url.charAt(prefix.length()) != '/')
            return null;
        
        return url.substring(prefix.length() + 1);
    }
	
    private int getUriEnd(String value)
    {
    	int q = value.indexOf('?');
    	int p = value.indexOf('#');
    	if (q == -1)
    		return p;
    	if (p == -1)
    		return q;
    	return Math.min(p,q);
    }
    
	public void addCompletionsSource(String url, List completions, FileFilter filter)
	{
	    addCompletions(url, completions, filter, false);
    }
    
	public void addCompletionsApplication(String url, List completions, FileFilter filter)
    {
	    addCompletions(url, completions, filter, true);
	}
	    
    /**
     * An empty URL lists the directory holding the page. A URL ending in a slash lists that
     * directory itself; otherwise the last, partly typed segment is dropped, so "img/ic" lists
     * img. Any exception, such as listFiles giving null for a missing directory, ends the method
     * quietly and keeps what was already added.
     */
    private void addCompletions(String url, List completions, FileFilter filter, boolean appwide)
    {
    	URI uriNew = filePath.getURI();
    	int len = url.length();
        if (len > 0)
        {
            uriNew = urlToReference(url, appwide);
        }
        
        try
        {
            if (uriNew != null)
            {
                File file = new File(uriNew);
                if (len == 0 || url.charAt(len - 1) != '/')
                {
                    file = file.getParentFile();
                }
                File[] children = file.listFiles(filter);
                for (int i = 0; i < children.length; ++i)
                {
                    completions.add(children[i]);
                }
            }
            // Ending in a slash with no slash after index 0 means the URL is exactly "/". In
            // application mode that URL also offers every web app whose context path is longer
            // than one character.
            if (appwide && len > 0 && url.charAt(len - 1) == '/' && url.indexOf('/', 1) == -1)
            {
                IWebAppProjectFeature[] projectsWeb = getWebApps();
                if (projectsWeb != null)
                {
                    for (int i = 0; i < projectsWeb.length; ++i)
                    {
                        IWebAppProjectFeature projWeb = projectsWeb[i];
                        String contextPathWeb = projWeb.getContextPath();
                        if (contextPathWeb.length() != 1)
                        {
                            completions.add(projWeb);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
    }
    
	public File getIdentifierInfoSource(String url)
    {
        return getIdentifierInfo(url, false);
    }
    
	public File getIdentifierInfoApplication(String url)
    {
        return getIdentifierInfo(url, true);
    }
    
    /**
     * Resolves like urlToReference and answers only with an existing file, never a directory. new
     * File throws for URIs that are not plain file URIs, and that case also yields null.
     */
    private File getIdentifierInfo(String url, boolean appwide)
    {
        URI uriRef = urlToReference(url, appwide);
        if (uriRef == null)
            return null;
        
        try
        {
            File fileRef = new File(uriRef);
            // Only existing files are returned, never directories.
            if (fileRef.isDirectory() || fileRef.exists() == false)
                return null;
            return fileRef;
        }
        catch(Exception e)
        {
        }
        
        return null;
    }
	
	/**
	 * Prefers the language environment and falls back to the CPL.
	 */
	public Object getLastCheckResult(IFile file, String classname)
	{
		if (_langEnv != null)
			return _langEnv.getLastCheckResult(file, classname);
		return _cpl.getLastCheckResult(file, classname);
	}

	public TypeDeclaration getTypeDeclaration(String strFullyQualifiedName)
	{
		if (_langEnv != null)
			return _langEnv.getTypeDeclaration(strFullyQualifiedName);
		if (_helperEnvironment != null)
			return _helperEnvironment.getTypeDeclaration(strFullyQualifiedName);
		return null;
	}

	public ICPL getCPL() {
		return this._cpl;
	}
	
}
