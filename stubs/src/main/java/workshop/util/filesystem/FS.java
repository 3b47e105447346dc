// Stand-in for the host compiler framework: the host's file system access, over local files.
package workshop.util.filesystem;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;

import workshop.util.encoding.EncodingManager;

/**
 * Hands out {@link IFile}s for local files and {@code file:} URIs and reads them.
 */
public class FS
{
    /**
     * Options for {@link FS#getReader}: the context (the compilation) a context sensitive
     * encoder decides the file's encoding in.
     */
    public static class ReaderOptions
    {
        public IEncoding.Context oContext;
    }

    /**
     * The file for a {@code file:} URI; null for a null URI or any other scheme.
     */
    public static IFile getIFile(URI uri)
    {
        if (uri == null || !"file".equals(uri.getScheme()))
            return null;
        return new LocalFile(new File(uri));
    }

    /**
     * The file for a URI given as a string.
     */
    public static IFile getIFile(String uri)
    {
        return getIFile(URI.create(uri));
    }

    /**
     * The file with the given path in the given scheme; only "file" is known.
     */
    public static IFile getIFile(String scheme, String path)
    {
        if (!"file".equals(scheme))
            return null;
        return new LocalFile(new File(path));
    }

    /**
     * The file at a path below a folder.
     */
    public static IFile getIFile(IFile parent, String path)
    {
        if (parent == null)
            return null;
        return new LocalFile(new File(parent.getFile(), path));
    }

    public static InputStream getInputStream(IFile file) throws IOException
    {
        return new FileInputStream(file.getFile());
    }

    /**
     * Reads the file with the encoding its registered encoder finds for it in the options'
     * context; a file no encoder is registered for is read in the platform's charset.
     */
    public static Reader getReader(IFile file, ReaderOptions options) throws IOException
    {
        IEncoding encoding = EncodingManager.getIEncoding(file, options.oContext);
        if (encoding == null)
            return new InputStreamReader(getInputStream(file));
        return encoding.getReader(getInputStream(file));
    }
}
