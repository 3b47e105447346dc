// Stand-in for the host compiler framework: file references of pages and their rename transforms.
package com.bea.languages.jsp;

import com.bea.compiler.CheckResultMap;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IHelperEnvironment;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.List;

/**
 * Named transforms between attribute values and the files they reference, and the contexts they
 * resolve in.
 */
public interface IFileReferences
{
    /**
     * Where one file's references resolve: its web root, context path and the token range that
     * diagnostics go to.
     */
    interface IFileReferenceContext
    {
        URI getRootPath();

        URI getFilePath();

        String getContextPath();

        Object getCheckResultCookie(Object key);

        void setCheckResultCookie(Object key, Object value);

        void setProperty(String name, Object value);

        Object getProperty(String name);

        /** The diagnostic list and tokens that diagnostics are reported at. */
        void setTokenRange(DiagnosticList list, IToken start, IToken end);

        void addDiagnostic(String code, Object[] args);

        void addDirectoryDependency(URI dir);

        /** Records a referenced file; a dependent reference makes the file a dependency. */
        void addReference(URI ref, boolean dependent);

        /** The file a URL relative to the source file names, or null. */
        URI urlToReferenceSource(String url);

        /** The file an application-relative URL names, or null. */
        URI urlToReferenceApplication(String url);

        void addCompletionsSource(String url, List completions, FileFilter filter);

        void addCompletionsApplication(String url, List completions, FileFilter filter);

        File getIdentifierInfoSource(String url);

        File getIdentifierInfoApplication(String url);

        Object getLastCheckResult(IFile file, String classname);

        TypeDeclaration getTypeDeclaration(String strFullyQualifiedName);

        ICPL getCPL();
    }

    /**
     * Turns an attribute value into the file it references and back.
     */
    interface IFileReferenceTransform
    {
        /** The file the value references, or null. */
        URI stringToReference(IFileReferenceContext context, String value);

        /** The value that references newFile in place of oldValue, or null. */
        String referenceToString(IFileReferenceContext context, URI newFile, String oldValue);

        void addCompletions(IFileReferenceContext context, String value, List completions);

        Object getIdentifierInfo(IFileReferenceContext context, String value);
    }

    /** Adds a transform to the chain of that name; lower priorities run first. */
    IFileReferenceTransform addTransform(String name, int priority, IFileReferenceTransform transform);

    /** The chain of that name, made empty when there is none. */
    IFileReferenceTransform createTransform(String name);

    /** The chain of that name, or null. */
    IFileReferenceTransform getTransform(String name);

    /** The context for a file, or null when the compilation has no web application. */
    IFileReferenceContext createFileReferenceContext(ICPL cpl, IAnalyzer.ILanguageEnvironment langEnv,
        IHelperEnvironment helper, CheckResultMap checkResultMap, IFile file);
}
