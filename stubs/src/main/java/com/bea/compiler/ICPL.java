// Stand-in for the host compiler framework: the project (compile path) files are checked in.
package com.bea.compiler;

import com.bea.wlw.filesystem.IFile;

/**
 * A project: its features (by interface), its class loader, its source files.
 */
public interface ICPL
{
    /** The feature registered for the interface, or null. */
    Object getFeature(Class featureClass);

    void setFeature(Class featureClass, Object feature);

    /** Loads the project's classes (tag handlers, beans). */
    ClassLoader getClassLoader();

    void addSourceFile(IFile file);

    /** Checks the file (if it is out of date) and gives its check result for the class. */
    Object getLastCheckResult(IFile file, String className);

    IApplication getApplication();

    /** The running host application. */
    interface IApplication
    {
        IJavelin getJavelin();
    }
}
