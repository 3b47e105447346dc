// Stand-in for the host compiler framework: a file, folder or archive of the host's file system.
package com.bea.wlw.filesystem;

import java.io.File;
import java.net.URI;

/**
 * A file known to the host. {@link workshop.util.filesystem.FS} hands these out.
 */
public interface IFile
{
    boolean exists();

    boolean isDirectory();

    boolean isFile();

    /** True for a jar, war or zip file. */
    boolean isArchive();

    URI getURI();

    /** The name's extension, with or without its dot; empty when the name has none. */
    String getNameExtension(boolean includeDot);

    /** The path shown to the user. */
    String getDisplayPath();

    /** The local file behind this one. */
    File getFile();
}
