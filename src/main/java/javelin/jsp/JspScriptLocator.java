/*
 * Locator for the Java generated from a page's scripts, linked back to the owning JspLocator. It
 * hands diagnostics and the mirror locator off to the mapped source file, and its code helpers are
 * JspJavaCodeHelper instances built from it.
 */
package javelin.jsp;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;
import com.bea.languages.java.IMirrorLocator;
import com.bea.wlw.filesystem.IFile;

import javelin.jsp.java.JspJavaCodeHelper;

public class JspScriptLocator extends LocatorBase
{
    JspLocator _jspLocator;
    IFile _fileJava;
    final ICompositeFileBuilder.IMappedSourceFile _mappedSrcFile;

    public JspScriptLocator(JspLocator jspLocator, IFile fileJava, ICompositeFileBuilder.IMappedSourceFile mappedSrcFile)
    {
        _jspLocator = jspLocator;

        _fileJava = fileJava;
        _mappedSrcFile = mappedSrcFile;
    }

    public CodeHelper createCodeHelper(IHelperEnvironment env)
    {
        return new JspJavaCodeHelper(this, env);
    }

    /**
     * Returns null, as getCheckResult and getLanguage do, so callers must not expect an ast, check
     * result or language from this locator.
     */
    public IAst getAst()
    {
        return null;
    }

    public ICheckResult getCheckResult()
    {
        return null;
    }

    public DiagnosticList getDiagnosticList(boolean aggregateUpstream)
    {
        // Diagnostics come entirely from the mapped source file; the flag is passed through
        // unchanged with a null second argument.
        return _mappedSrcFile.harvestDiagnostics(aggregateUpstream, null);
    }

    public ILanguage getLanguage()
    {
        return null;
    }
    
    public IMirrorLocator getMirrorLocator()
    {
        return _mappedSrcFile.getLocator();
    }

    public JspLocator getJspLocator()
    {
        return _jspLocator;
    }

    public ICompositeFileBuilder.IMappedSourceFile getMappedSourceFile()
    {
        return _mappedSrcFile;
    }
}
