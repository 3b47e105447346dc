// Stand-in for the host compiler framework: holder of the installed file references service.
package com.bea.languages.jsp;

/**
 * Holds the file references implementation a plug-in installs; null until one is set.
 */
public class FileReferences
{
    private static IFileReferences s_fileReferences;

    public static synchronized IFileReferences get()
    {
        return s_fileReferences;
    }

    public static synchronized void set(IFileReferences fileReferences)
    {
        s_fileReferences = fileReferences;
    }
}
