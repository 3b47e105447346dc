// Stand-in for the host compiler framework: a statically included file read by readIncludedFile.
package com.bea.languages;

import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITokenStream;
import com.bea.wlw.filesystem.IFile;

/**
 * An included file: its tokens, and where (and from which include) it was included.
 */
public interface IIncludeInfo
{
    IFile getFile();

    /** The included file's own token stream. */
    ITokenStream getTokenStream();

    /** The included file's line info. */
    ILineInfo getLineInfo();

    /** The range, in the including file, that diagnostics of the included file are reported on. */
    int getIncludeStartingOffset();

    int getIncludeEndingOffset();

    /** The message id that wraps the included file's diagnostics in the including file. */
    String getDiagnosticMsgID();

    /** The include that included this file's includer, or null. */
    IIncludeInfo getParentInclude();
}
