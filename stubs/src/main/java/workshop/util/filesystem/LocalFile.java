// Stand-in for the host compiler framework: an IFile backed by a local java.io.File.
package workshop.util.filesystem;

import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.net.URI;

/**
 * An {@link IFile} over a local file; two are equal when they name the same absolute path.
 */
class LocalFile implements IFile
{
    private final File _file;

    LocalFile(File file)
    {
        _file = file.getAbsoluteFile();
    }

    public boolean exists()
    {
        return _file.exists();
    }

    public boolean isDirectory()
    {
        return _file.isDirectory();
    }

    public boolean isFile()
    {
        return _file.isFile();
    }

    public boolean isArchive()
    {
        String ext = getNameExtension(false).toLowerCase();
        return _file.isFile() && (ext.equals("jar") || ext.equals("war") || ext.equals("zip"));
    }

    public URI getURI()
    {
        return _file.toURI();
    }

    public String getNameExtension(boolean includeDot)
    {
        String name = _file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return "";
        return name.substring(includeDot ? dot : dot + 1);
    }

    public String getDisplayPath()
    {
        return _file.getPath();
    }

    public File getFile()
    {
        return _file;
    }

    public boolean equals(Object o)
    {
        return o instanceof LocalFile && _file.equals(((LocalFile) o)._file);
    }

    public int hashCode()
    {
        return _file.hashCode();
    }

    public String toString()
    {
        return _file.getPath();
    }
}
