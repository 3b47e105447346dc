// Stand-in for the host compiler framework: reading and writing text through an encoding detector.
package workshop.util.encoding;

import com.bea.wlw.filesystem.spi.IEncodingDetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

/**
 * Finds a stream's charset with an {@link IEncodingDetector}: a byte-order mark first, else the
 * encoding the header declares, else the detector's default.
 */
public class EncodingHelper
{
    /**
     * The charset named by a byte-order mark at the start of the stream, or null. The stream must
     * support mark; it is left where it was.
     */
    public static String getBomEncoding(IEncodingDetector detector, InputStream in) throws IOException
    {
        byte[] head = readHead(in, 4);
        return bomEncoding(head);
    }

    /**
     * The charset to read the stream in. The stream must support mark; it is left where it was.
     */
    public static String determineCharsetForReader(IEncodingDetector detector, InputStream in) throws IOException
    {
        byte[] head = readHead(in, Math.max(detector.getPreferredHeaderSize(), 4));
        String bom = bomEncoding(head);
        if (bom != null)
            return bom;
        String family = detector.guessEncodingFamily(head);
        if (family == null || !isValidForDecoding(family))
            family = "ISO-8859-1";
        return detector.decideEncoding(new String(head, family));
    }

    /**
     * A reader in the stream's charset, past any byte-order mark. A verified reader fails on
     * bytes the charset cannot decode; otherwise they are replaced.
     */
    public static Reader getReader(IEncodingDetector detector, InputStream in, boolean verify)
        throws IOException, UnsupportedCharsetException
    {
        if (!in.markSupported())
            in = new BufferedInputStream(in);
        String charset = determineCharsetForReader(detector, in);
        if (!isValidForDecoding(charset))
            throw new UnsupportedCharsetException(charset);
        String bom = getBomEncoding(detector, in);
        if (bom != null)
            in.skip(bomLength(bom));
        CharsetDecoder decoder = Charset.forName(charset).newDecoder();
        CodingErrorAction action = verify ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
        decoder.onMalformedInput(action).onUnmappableCharacter(action);
        return new InputStreamReader(in, decoder);
    }

    /**
     * A writer in the charset the content declares (else the detector's default). A verified
     * writer fails on characters the charset cannot encode; otherwise they are replaced.
     */
    public static Writer getWriter(IEncodingDetector detector, Reader content, OutputStream out, boolean verify)
        throws IOException, UnsupportedCharsetException
    {
        String header = "";
        if (content != null && content.markSupported())
        {
            char[] buf = new char[detector.getPreferredHeaderSize()];
            content.mark(buf.length);
            int n = content.read(buf);
            content.reset();
            if (n > 0)
                header = new String(buf, 0, n);
        }
        String charset = detector.decideEncoding(header);
        if (!isValidForDecoding(charset))
            throw new UnsupportedCharsetException(charset);
        CharsetEncoder encoder = Charset.forName(charset).newEncoder();
        CodingErrorAction action = verify ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
        encoder.onMalformedInput(action).onUnmappableCharacter(action);
        return new OutputStreamWriter(out, encoder);
    }

    /**
     * Whether two charset names mean the same charset. "UTF-16" and "UTF-32" also match the
     * byte orders a byte-order mark names.
     */
    public static boolean isEncodingMatches(String encoding1, String encoding2)
    {
        if (encoding1.equalsIgnoreCase(encoding2))
            return true;
        if (!isValidForDecoding(encoding1) || !isValidForDecoding(encoding2))
            return false;
        String name1 = Charset.forName(encoding1).name();
        String name2 = Charset.forName(encoding2).name();
        return name1.equals(name2) || isByteOrderOf(name1, name2) || isByteOrderOf(name2, name1);
    }

    /**
     * Whether the JRE can decode the named charset.
     */
    public static boolean isValidForDecoding(String encoding)
    {
        try
        {
            return Charset.isSupported(encoding);
        }
        catch (IllegalCharsetNameException e)
        {
            return false;
        }
    }

    private static boolean isByteOrderOf(String family, String name)
    {
        return (family.equals("UTF-16") || family.equals("UTF-32")) && name.startsWith(family);
    }

    /**
     * Up to max leading bytes of the stream, at least four (zero filled); the stream is reset.
     */
    private static byte[] readHead(InputStream in, int max) throws IOException
    {
        byte[] buf = new byte[max];
        in.mark(max);
        int n = 0;
        try
        {
            int r;
            while (n < max && (r = in.read(buf, n, max - n)) > 0)
                n += r;
        }
        finally
        {
            in.reset();
        }
        return Arrays.copyOf(buf, Math.max(n, 4));
    }

    private static String bomEncoding(byte[] b)
    {
        int b0 = b[0] & 0xFF, b1 = b[1] & 0xFF, b2 = b[2] & 0xFF, b3 = b[3] & 0xFF;
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
            return "UTF-8";
        if (b0 == 0 && b1 == 0 && b2 == 0xFE && b3 == 0xFF)
            return "UTF-32BE";
        if (b0 == 0xFF && b1 == 0xFE && b2 == 0 && b3 == 0)
            return "UTF-32LE";
        if (b0 == 0xFE && b1 == 0xFF)
            return "UTF-16BE";
        if (b0 == 0xFF && b1 == 0xFE)
            return "UTF-16LE";
        return null;
    }

    private static int bomLength(String bom)
    {
        return bom.equals("UTF-8") ? 3 : bom.startsWith("UTF-16") ? 2 : 4;
    }
}
