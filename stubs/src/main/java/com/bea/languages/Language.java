// Stand-in for the host compiler framework: base class of the languages a plug-in adds.
package com.bea.languages;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.wlw.filesystem.IFile;

/**
 * A language with its name and host engine; it makes an analyzer for each file.
 */
public abstract class Language implements ILanguage
{
    protected Language(String name, IJavelin javelin)
    {
        _name = name;
        _javelin = javelin;
    }

    public String getName()
    {
        return _name;
    }

    public IJavelin getJavelin()
    {
        return _javelin;
    }

    public abstract IAnalyzer createAnalyzer(ICPL cpl, IFile file);

    /** No character asks for completion unless the language says so. */
    public boolean isPossibleCompletionChar(char ch)
    {
        return false;
    }

    /** Whether the language only takes files it is registered for by name or extension. */
    public boolean isNameRestricted()
    {
        return true;
    }

    /** Whether the language takes a file it is not registered for; by default it does not. */
    public boolean acceptsArbitraryFile(IFile file, ICPL cpl)
    {
        return false;
    }

    /** The names of the files compiling the given source gives, or null for none. */
    public String[] getOutputFile(String relPathName)
    {
        return null;
    }

    /** The base name of the bundle with the language's diagnostic messages, or null. */
    protected String getDiagnosticResourceBaseName()
    {
        return null;
    }

    private final String _name;
    private final IJavelin _javelin;
}
