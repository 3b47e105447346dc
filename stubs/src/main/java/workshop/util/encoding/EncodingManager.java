// Stand-in for the host compiler framework: the registry of encoders by file extension.
package workshop.util.encoding;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;
import com.bea.wlw.filesystem.spi.IEncodingDetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import workshop.util.filesystem.FS;

/**
 * Keeps the encoders registered for file extensions and finds a file's encoding through them.
 */
public class EncodingManager
{
    private static final Map<String, IEncoding> s_encodings = new HashMap<String, IEncoding>();

    public static synchronized void addIEncoding(String extension, IEncoding encoding)
    {
        s_encodings.put(extension.toLowerCase(), encoding);
    }

    /**
     * The encoder for the file's extension, as it decides in the given context; null when none
     * is registered.
     */
    public static IEncoding getIEncoding(IFile file, IEncoding.Context context)
    {
        IEncoding encoding;
        synchronized (EncodingManager.class)
        {
            encoding = s_encodings.get(file.getNameExtension(false).toLowerCase());
        }
        if (encoding instanceof IEncoding.ContextSensitive && context != null)
            encoding = ((IEncoding.ContextSensitive) encoding).getContextEncoding(file, context);
        return encoding;
    }

    /**
     * The name of the charset the file is in, found by its encoder in the given context; null
     * when no encoder that detects encodings is registered for it.
     */
    public static String getEncoding(IFile file, IEncoding.Context context) throws IOException
    {
        IEncoding encoding = getIEncoding(file, context);
        if (!(encoding instanceof IEncodingDetector))
            return null;
        InputStream in = new BufferedInputStream(FS.getInputStream(file));
        try
        {
            return EncodingHelper.determineCharsetForReader((IEncodingDetector) encoding, in);
        }
        finally
        {
            in.close();
        }
    }
}
