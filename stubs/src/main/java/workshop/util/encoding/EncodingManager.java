// Stand-in for the host compiler framework: the registry of encoders by file extension.
package workshop.util.encoding;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.util.HashMap;
import java.util.Map;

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
}
