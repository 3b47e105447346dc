// Stand-in for the host compiler framework: an encoder named by class, loaded when first used.
package workshop.util.encoding;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;
import com.bea.wlw.filesystem.spi.IEncodingDetector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Loads the named encoder class on first use and hands every call to an instance of it.
 */
public class ClassEncodingProxy implements IEncoding, IEncodingDetector, IEncoding.ContextSensitive
{
    private final String _className;
    private Object _encoding;

    public ClassEncodingProxy(String className)
    {
        _className = className;
    }

    private synchronized Object getEncoding()
    {
        if (_encoding == null)
        {
            try
            {
                _encoding = Class.forName(_className).getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot create encoder " + _className, e);
            }
        }
        return _encoding;
    }

    private IEncodingDetector getDetector()
    {
        return (IEncodingDetector) getEncoding();
    }

    public IEncoding getContextEncoding(IFile file, Context context)
    {
        Object encoding = getEncoding();
        if (encoding instanceof IEncoding.ContextSensitive)
            return ((IEncoding.ContextSensitive) encoding).getContextEncoding(file, context);
        return (IEncoding) encoding;
    }

    public Reader getVerifiedReader(InputStream in) throws IOException, UnsupportedCharsetException
    {
        return ((IEncoding) getEncoding()).getVerifiedReader(in);
    }

    public Reader getReader(InputStream in) throws IOException
    {
        return ((IEncoding) getEncoding()).getReader(in);
    }

    public Writer getVerifiedWriter(OutputStream out, Reader content, byte[] discoveredBOM)
        throws IOException, UnsupportedCharsetException
    {
        return ((IEncoding) getEncoding()).getVerifiedWriter(out, content, discoveredBOM);
    }

    public Writer getWriter(OutputStream out, Reader content, byte[] discoveredBOM) throws IOException
    {
        return ((IEncoding) getEncoding()).getWriter(out, content, discoveredBOM);
    }

    public String findDeclaredEncoding(String strSnippet)
    {
        return getDetector().findDeclaredEncoding(strSnippet);
    }

    public String guessEncodingFamily(byte[] abContent)
    {
        return getDetector().guessEncodingFamily(abContent);
    }

    public String getDefaultEncoding()
    {
        return getDetector().getDefaultEncoding();
    }

    public boolean isBomPreferred()
    {
        return getDetector().isBomPreferred();
    }

    public int getPreferredHeaderSize()
    {
        return getDetector().getPreferredHeaderSize();
    }

    public String decideEncoding(String strSnippet)
    {
        return getDetector().decideEncoding(strSnippet);
    }
}
