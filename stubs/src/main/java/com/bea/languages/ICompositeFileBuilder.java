// Stand-in for the host compiler framework: builds a generated source file from pieces of others.
package com.bea.languages;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ITokenStream;
import com.bea.languages.java.IMirrorLocator;
import com.bea.wlw.filesystem.IFile;

/**
 * Builds the text of a generated source file (e.g. a page's Java class) from strings and token
 * stream regions, and remembers which offsets came from where in the source files.
 */
public interface ICompositeFileBuilder
{
    void setEncoding(String encoding);

    /**
     * Appends text that stands for [startingOffset, endingOffset) of the source (or of the include
     * when not null); -1, -1 for text with no source.
     */
    void appendString(String text, int startingOffset, int endingOffset, IIncludeInfo include);

    /** Appends the text of a token stream, mapped to its offsets. */
    void appendRegion(ITokenStream tokenStream, IIncludeInfo include);

    /** Ends the file and checks it. */
    IMappedSourceFile close();

    /** The built file, checked, with its offsets mapped back to the source. */
    interface IMappedSourceFile
    {
        IFile getIFile();

        IMirrorLocator getLocator();

        /** Generated-file offset for a source offset. */
        int mapOffset(int offset);

        /** Source offset for a generated-file offset. */
        int inverseMapOffset(int offset);

        /** The generated file's diagnostics, mapped to the source, added to list (a new list when null). */
        DiagnosticList harvestDiagnostics(boolean aggregateUpstream, DiagnosticList list);
    }
}
