// Stand-in for the host compiler framework: the project of one web application folder.
package javelin;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.jsp.IJspCompilerOptions;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import javelin.jsp.config.JspConfigFeatureX;
import javelin.jsp.options.JspCompilerOptionsX;

/**
 * A project over a web application folder: its features, the class loader of its WEB-INF classes
 * and jars, the check results of the files it checked for other files, and the classes their
 * generated sources declare. It is also the context
 * that JSP encoders decide a file's encoding in.
 */
public class CPL implements ICPL, IEncoding.Context
{
    public CPL(Javelin javelin, File root)
    {
        _javelin = javelin;
        _features.put(IWebAppProjectFeature.class, new WebApp(root.getAbsoluteFile()));

        List<URL> urls = new ArrayList<URL>();
        File[] jars = new File(root, "WEB-INF/lib").listFiles();
        try
        {
            urls.add(new File(root, "WEB-INF/classes/").toURI().toURL());
            for (int i = 0; jars != null && i < jars.length; i++)
            {
                if (jars[i].getName().endsWith(".jar"))
                    urls.add(jars[i].toURI().toURL());
            }
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
        _classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), CPL.class.getClassLoader());
    }

    /**
     * The feature set for the class; else one made on first request: the JSP configuration and
     * compiler options through their plug-in classes, or an instance of the class a language
     * registered for it.
     */
    public synchronized Object getFeature(Class featureClass)
    {
        if (_features.containsKey(featureClass))
            return _features.get(featureClass);
        // while it is being made, the feature's own code finds none
        _features.put(featureClass, null);
        Object feature;
        if (featureClass == IJspConfigFeature.class)
            feature = JspConfigFeatureX.createFeature(this);
        else if (featureClass == IJspCompilerOptions.class)
            feature = JspCompilerOptionsX.createFeature(this);
        else
            feature = newFeature(_javelin.getFeatureClass(featureClass));
        _features.put(featureClass, feature);
        return feature;
    }

    private Object newFeature(Class impl)
    {
        if (impl == null)
            return null;
        try
        {
            try
            {
                return impl.getConstructor(ICPL.class).newInstance(this);
            }
            catch (NoSuchMethodException e)
            {
                return impl.getConstructor().newInstance();
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create feature " + impl.getName(), e);
        }
    }

    public synchronized void setFeature(Class featureClass, Object feature)
    {
        _features.put(featureClass, feature);
    }

    public ClassLoader getClassLoader()
    {
        return _classLoader;
    }

    /** The stand-in keeps no source list: files are checked when their check result is asked for. */
    public void addSourceFile(IFile file)
    {
    }

    /**
     * Checks the file the first time it is asked for and keeps the check result; a file asked for
     * while its own check runs gives null.
     */
    public Object getLastCheckResult(IFile file, String className)
    {
        if (_checkResults.containsKey(file))
            return _checkResults.get(file);
        _checkResults.put(file, null);
        Language language = _javelin.getLanguage(file, this);
        if (language == null)
            return null;
        try
        {
            ILocator locator = new FileEnvironment(this, file, language).check();
            _checkResults.put(file, locator == null ? null : locator.getCheckResult());
        }
        catch (IOException e)
        {
            return null;
        }
        return _checkResults.get(file);
    }

    /** Records the class a generated source file declares, for getGeneratedType. */
    void addGeneratedSource(String source)
    {
        TypeDeclaration decl = GeneratedType.declare(source, _classLoader);
        if (decl != null)
            _generatedTypes.put(decl.getQualifiedName(), decl);
    }

    /** The class of that name a generated source file declares, or null. */
    TypeDeclaration getGeneratedType(String qualifiedName)
    {
        return _generatedTypes.get(qualifiedName);
    }

    public IApplication getApplication()
    {
        return new IApplication()
        {
            public IJavelin getJavelin()
            {
                return _javelin;
            }
        };
    }

    /**
     * The web application: one root folder, the default context path.
     */
    static class WebApp implements IWebAppProjectFeature
    {
        WebApp(File root)
        {
            _root = root.toURI();
            File webXml = new File(root, "WEB-INF/web.xml");
            if (webXml.isFile())
            {
                try
                {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    String version = dbf.newDocumentBuilder().parse(webXml).getDocumentElement().getAttribute("version");
                    _version = version.length() == 0 ? null : version;
                }
                catch (Exception e)
                {
                    // an unreadable web.xml names no version
                }
            }
        }

        public URI[] getRoots()
        {
            return new URI[] { _root };
        }

        /** The file at a web-application path; null when there is none or the path is null. */
        public URI findResource(String path)
        {
            if (path == null)
                return null;
            File file = new File(new File(_root), path.startsWith("/") ? path.substring(1) : path);
            return file.exists() ? file.toURI() : null;
        }

        /** The root for a web-application path ("/...") or for a URI under the root. */
        public URI findRoot(String uri)
        {
            return uri.startsWith("/") || uri.startsWith(_root.toString()) ? _root : null;
        }

        public String getContextPath()
        {
            return "/";
        }

        public String getVersion()
        {
            return _version;
        }

        public IWebAppProjectFeature[] getWebAppProjects()
        {
            return new IWebAppProjectFeature[] { this };
        }

        private final URI _root;
        private String _version;
    }

    private final Javelin _javelin;
    private final Map<Class, Object> _features = new HashMap<Class, Object>();
    private final ClassLoader _classLoader;
    private final Map<IFile, Object> _checkResults = new HashMap<IFile, Object>();
    private final Map<String, TypeDeclaration> _generatedTypes = new HashMap<String, TypeDeclaration>();
}
