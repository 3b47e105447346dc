// Stand-in for the host compiler framework: a tag's grammar for checking its attributes while editing.
package com.bea.languages.jsp;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsptransition.schema.IQualifiedName;

import java.util.List;

import javax.servlet.jsp.tagext.VariableInfo;

/**
 * A tag extra info that checks its tag's attributes through a grammar.
 */
public interface IJspTagValidator
{
    /**
     * What a grammar may ask about the page while it checks a tag.
     */
    interface IValidatorContext
    {
        IQualifiedName getTagName();

        /** The enclosing tags' names (IQualifiedName), innermost last. */
        List getOuterTags();

        VariableInfo getVariable(String name);

        IJspDirectives getDirectives();

        boolean isTagLibraryPrefix(String prefix, String uri);

        ITagLibraryFeature.ITagLibInfoEx getTagLibraryFromPrefix(String strPrefix);

        IAnalyzer.ILanguageEnvironment getLangEnv();

        IFileReferences.IFileReferenceContext getFileReferenceContext();

        ICPL getCPL();

        DiagnosticList getDiagnosticList();
    }

    /**
     * Checks one tag: begin, a recordValue for each attribute, end; then the variables it
     * declares.
     */
    interface ITagGrammar
    {
        Object clone();

        boolean begin(IToken first, IToken last);

        void recordValue(IQualifiedName name, Object value, IToken valueToken);

        boolean end(IToken first, IToken last);

        VariableInfo[] getVariableInfo();
    }

    ITagGrammar getTagGrammar(IValidatorContext context);
}
