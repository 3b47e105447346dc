// Stand-in for the host compiler framework: an encoder that reads and writes files of one kind.
package com.bea.wlw.filesystem.spi;

import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Turns a file's bytes into characters and back in the encoding the file calls for.
 */
public interface IEncoding
{
    /**
     * Whatever an encoder may look at to decide a file's encoding (the host's compilation is one).
     */
    interface Context
    {
    }

    /**
     * An encoder whose choice depends on the context the file is read in.
     */
    interface ContextSensitive
    {
        IEncoding getContextEncoding(IFile file, Context context);
    }

    /** A reader that fails on bytes the encoding cannot decode. */
    Reader getVerifiedReader(InputStream in) throws IOException, UnsupportedCharsetException;

    Reader getReader(InputStream in) throws IOException;

    /** A writer that fails on characters the encoding cannot encode. */
    Writer getVerifiedWriter(OutputStream out, Reader content, byte[] discoveredBOM)
        throws IOException, UnsupportedCharsetException;

    Writer getWriter(OutputStream out, Reader content, byte[] discoveredBOM) throws IOException;
}
