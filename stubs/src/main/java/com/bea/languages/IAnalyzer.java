// Stand-in for the host compiler framework: the analyzer a language gives for one source file.
package com.bea.languages;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Lexes, parses, checks and generates code for one file (or one nested region) of a language.
 * The host drives it: lex, then parse, then check.
 */
public interface IAnalyzer
{
    /** How the host is to run the analyzer. */
    enum AnalyzerType
    {
        /** The tokens are made while parsing; lex only hands back the builder's stream. */
        PARSE_ONLY
    }

    AnalyzerType getAnalyzerType();

    Reader getReader(InputStream input) throws IOException;

    ITokenStream lex(ITokenStreamBuilder tokenStreamBuilder, IOuterLangParseArgument outerLangArg);

    ITokenStream incLex(ITokenStream oldTokenStream, ITokenStreamBuilder newTokenStreamBuilder,
                        int startingOffset, int deletedSize, int insertedSize);

    IAst parse(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outerLangArg);

    ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument outerLangArg);

    ILocator codeGen(IAst ast, ILocator locator, ILanguageEnvironment env);

    StructureHelper createStructureHelper(IAst ast);

    Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object key, Object[] params);

    void fileToBeDeleted();

    /**
     * Fills a token stream: each token starts where the previous one ended.
     */
    interface ITokenStreamBuilder
    {
        IToken addNextToken(int type, int size);

        void addDiagnostic(String msgId, IToken token, Object[] args, Diagnostic.Severity severity);

        ITokenStream getTokenStream();

        IIncLexAlgorithm getDefaultIncLexer();
    }

    /** Relexes a changed stretch of a token stream. */
    interface IIncLexAlgorithm
    {
        ITokenStream incLex(ITokenStream oldTokenStream, ITokenStream newTokenStream,
                            int startingOffset, int deletedSize, int insertedSize);
    }

    /** What an outer language hands to the parse of a nested region. */
    interface IOuterLangParseArgument
    {
    }

    /** What an outer language hands to the check of a nested region. */
    interface IOuterLangCheckArgument
    {
    }

    /** The host's services while checking. */
    interface ILanguageEnvironment
    {
        ICPL getCPL();

        IFile getIFile();

        TypeDeclaration getTypeDeclaration(String qualifiedName);

        /** Checks the file (if it is out of date) and gives its check result for the class. */
        Object getLastCheckResult(IFile file, String className);

        /** Records that the checked file depends on the given file. */
        void addDependency(IFile file, boolean fDependsOnCheck);

        /** A builder for a generated source file of the language, mapped back to the checked file. */
        ICompositeFileBuilder getSourceFileBuilder(ILanguage language, String fileName);
    }

    /** The host's services while parsing. */
    interface ILanguageParseEnvironment
    {
        /** No transducers: a nested region's text is the outer text as it stands. */
        ITransducer[] NO_TRANSFORM = new ITransducer[0];

        /** A builder that appends tokens to the given stream. */
        ITokenStreamBuilder getTokenStreamBuilder(ITokenStream tokenStream);

        /**
         * Parses size characters of the token's text, from skipStart on, in the nested language.
         * The transducers rewrite the text first. The token is replaced in the outer stream by a
         * marker token that carries the nested stream.
         */
        NestedRegion setNestedRegion(ILanguage language, IToken token, ITokenStream outerTokenStream,
                                     int skipStart, int size, ITransducer[] transducers,
                                     IOuterLangParseArgument outerLangArg);

        /** Reads a statically included file into its own token stream. */
        IIncludeInfo readIncludedFile(IFile file, String path, Reader reader, ILanguage language,
                                      int diagStart, int diagEnd, String diagMsgID,
                                      IIncludeInfo parentInclude) throws IOException;

        /** The result of setNestedRegion. */
        class NestedRegion
        {
            public NestedRegion(IAst ast, IToken token)
            {
                _ast = ast;
                _token = token;
            }

            /** The nested region's AST. */
            public final IAst _ast;

            /** The marker token that replaced the outer token. */
            public final IToken _token;
        }
    }

    /** The host's services when asked for extra information. */
    interface IExtraInfoLanguageEnvironment
    {
    }
}
