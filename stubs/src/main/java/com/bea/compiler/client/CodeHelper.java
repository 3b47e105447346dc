// Stand-in for the host compiler framework: a language's editor support (completion, identifiers).
package com.bea.compiler.client;

import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.languages.IHelperEnvironment;
import com.bea.wlw.filesystem.IFile;

import java.util.List;

/**
 * Answers completion and identifier queries at offsets of one locator's ast.
 */
public abstract class CodeHelper
{
    protected ILocator _locator;
    protected IHelperEnvironment _env;

    protected CodeHelper(ILocator locator, IHelperEnvironment env)
    {
        _locator = locator;
        _env = env;
    }

    /**
     * The text range that a completion at offset replaces.
     */
    public abstract StructureHelper.Range getCompletionRange(int offset);

    public abstract List getCompletions(int offset, char ch);

    /**
     * Whether typing ch at offset asks for completions; by default no character does.
     */
    public boolean isCompletionChar(int offset, char ch)
    {
        return false;
    }

    /**
     * Languages without identifier support keep this default, which throws.
     */
    public IdentifierInfo getIdentifierInfo(int offset)
    {
        throw new UnsupportedOperationException();
    }

    public UseInfo getUses(IdentifierInfo identifierInfo)
    {
        return null;
    }

    public List getEnclosingContext(int offset)
    {
        return null;
    }

    public Object getDeclaredEntity(IStructureNode node)
    {
        return null;
    }

    public enum InfoType
    {
        TYPE,
        OTHER
    }

    /**
     * What an identifier at an offset stands for, and where it is declared.
     */
    public interface IdentifierInfo
    {
        IFile getFile();

        Object getIDObject();

        Object[] getIDObjects();

        int getOffset();

        InfoType getInfoType();

        boolean isDefinite();
    }

    /**
     * The source ranges (StructureHelper.Range) where an identifier is used.
     */
    public static class UseInfo
    {
        private final ILineInfo _lineInfo;
        private final List _ranges;

        public UseInfo(ILineInfo lineInfo, List ranges)
        {
            _lineInfo = lineInfo;
            _ranges = ranges;
        }

        public ILineInfo getLineInfo()
        {
            return _lineInfo;
        }

        public List getRanges()
        {
            return _ranges;
        }
    }
}
