/*
 * Creates and caches one configuration feature per compiler context, loading it either from the
 * web application's web.xml or from groups the caller supplies. The instance is looked up and
 * stored under the IJspConfigFeature class while the context's lock is held, so concurrent callers
 * share one instance. Loading from web.xml scans the project roots: a .war archive holding the
 * descriptor ends the search at once; otherwise a web.xml under a plain file root is read.
 */
package javelin.jsp.config;

import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.compiler.jsp.IWebAppProjectFeature;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import workshop.util.filesystem.FS;

public class JspConfigFeatureX extends JspConfigFeature {
    protected static final Class PROP = IJspConfigFeature.class;
    /**
     * Calls initialize on every call, including for an already cached instance; the initialized
     * flag makes later calls return at once.
     */
    public static IJspConfigFeature createFeature(ICPL cpl) {
        JspConfigFeatureX.Impl instance = null;

        synchronized(cpl) {            
            instance = (JspConfigFeatureX.Impl)cpl.getFeature(PROP);
            if (instance == null) {
                instance = new Impl();
                cpl.setFeature(PROP, instance);
            }
        }        
        instance.initialize(cpl);
        return instance;
    }
    
    /**
     * The groups and version flag are used only when this call creates the instance; a cached
     * instance is returned unchanged.
     */
    public static IJspConfigFeature createFeature(ICPL cpl, List groups, boolean is2dot4) {
        JspConfigFeatureX.Impl instance = null;
        
        synchronized(cpl) {            
            instance = (JspConfigFeatureX.Impl)cpl.getFeature(PROP);
            if (instance == null) {
                instance = new Impl();
                cpl.setFeature(PROP, instance);
                instance.initialize(groups, is2dot4);
            }
        }
        return instance;
    }

    protected static class Impl extends JspConfigFeature.BaseImpl {
        /**
         * Marks itself initialized even when no descriptor is found or it cannot be read, so later
         * calls do not retry and lookups keep returning null or false.
         */
        public void initialize(ICPL cpl)
        {
            if (_initialized) {
                return;
            }

            File webXml = null;
            IWebAppProjectFeature feature = (IWebAppProjectFeature) cpl.getFeature(IWebAppProjectFeature.class);
            if (feature != null && (feature.getRoots() != null))
            {
                URI [] roots = feature.getRoots();

                for (int i = 0; i < roots.length; i++)
                {
                    URI rootPath = roots[i];

                    // A root such as file:/apps/site.war is opened as a jar; any failure to open
                    // or parse it moves on to the next root.
                    if (rootPath.getScheme().equals("file") && rootPath.getSchemeSpecificPart().endsWith(".war"))
                    {
                        JarFile jar = null;
                        try {
                            jar = new JarFile(rootPath.getSchemeSpecificPart());
                            // See if this has a "WEB-INF/web.xml"
                            if (!(jar.getEntry(WEB_XML) != null || jar.getEntry(SLASH_WEB_XML) != null))
                            {
                                continue;
                            }
                            if (jar == null) { continue; }
                            ZipEntry entry = jar.getEntry(WEB_XML);
                            if (entry == null)
                            {
                                entry = jar.getEntry(SLASH_WEB_XML);
                                if (entry == null)
                                {
                                    continue;
                                }
                            }

                            InputStream is = jar.getInputStream(entry);
                            InputStreamReader isr = new InputStreamReader(is);
                            _config = new JspConfiguration(isr);
                            _config.initialize();
                            _initialized = true;
                        } catch (Exception e) { continue; }
                        finally {
                            if (jar != null) try { jar.close(); } catch (Exception e) {  }
                        }
                        // Reached only when the jar held a descriptor that parsed, so the first
                        // readable .war ends the search.
                        return;
                    }
                    // For a file root that is not a .war, a later root's web.xml replaces an
                    // earlier one, so the last match is the one read.
                    if (rootPath.getScheme().equals("file"))
                    {
                        IFile file = FS.getIFile(FS.getIFile(rootPath), WEB_XML);
                        if (file != null && file.exists()) {
                            webXml = file.getFile();
                        }
                    }
                }
            }

            if (webXml != null) {
                // If the file is not found, the configuration stays null.
                try {
                    _config = new JspConfiguration(new FileReader(webXml));
                    _config.initialize();
                } catch (FileNotFoundException e) {
                }
            }
            _initialized = true;
        }
     
        /**
         * Builds the configuration straight from the given groups; no web.xml is read.
         */
        public void initialize(List groups, boolean is2dot4) {
            _config = new JspConfiguration(groups, is2dot4);
            _initialized = true;            
        }
    }
}
