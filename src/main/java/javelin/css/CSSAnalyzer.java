/*
 * Plugs the style sheet language into the analyzer framework. Lexing does no work of its own: lex
 * hands back the builder's stream, and parse later scans the text into it. Incremental lexing,
 * code generation, extra info and the check result all return null, and deletion needs no cleanup.
 * The nested CSSLocator wraps the parsed ast after check and serves diagnostics, adding the ast's
 * own when upstream aggregation is asked for.
 */
package javelin.css;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The analyzer for a style sheet: parse scans and parses it with CSSParser, which puts its
 * diagnostics on the ast and records the sheet's class and ID selectors for the project; check
 * only hands out a locator over the parse.
 */
public class CSSAnalyzer implements IAnalyzer
{
    private final ICPL _cpl;
    private final IFile _file;

    public CSSAnalyzer(ICPL cpl, IFile file)
    {
        _cpl = cpl;
        _file = file;
    }

    public ICPL getCPL()
    {
        return _cpl;
    }

    public IFile getFile()
    {
        return _file;
    }

    /**
     * Parse only: the tokens are added while parsing.
     */
    public AnalyzerType getAnalyzerType()
    {
        return AnalyzerType.PARSE_ONLY;
    }

    public Reader getReader(InputStream input) throws IOException
    {
        // No charset is given, so the platform default charset decodes the sheet.
        return new InputStreamReader(input);
    }

    public ITokenStream lex(ITokenStreamBuilder tokenStreamBuilder, IOuterLangParseArgument outerLangArg)
    {
        // No tokens are made here; the builder's stream is returned unchanged, still empty of this
        // sheet's tokens until parse scans.
        return tokenStreamBuilder.getTokenStream();
    }

    public ITokenStream incLex(ITokenStream oldTokenStream, ITokenStreamBuilder newTokenStreamBuilder,
                               int startingOffset, int deletedSize, int insertedSize)
    {
        // Null for every edit, whatever the offsets and sizes; nothing is lexed incrementally
        // here.
        return null;
    }

    public IAst parse(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outerLangArg)
    {
        CSSParser parser = new CSSParser(ast, this);
        // The builder wraps the ast's existing token stream, so the scanned tokens land in the
        // stream the ast already holds before the parser walks them.
        parser.scan(env.getTokenStreamBuilder(ast.getTokenStream()));
        return parser.parse();
    }

    public ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument outerLangArg)
    {
        // No checking is done: each call makes a fresh locator whose own diagnostic list starts
        // empty.
        return new CSSLocator(ast);
    }

    public ILocator codeGen(IAst ast, ILocator locator, ILanguageEnvironment env)
    {
        // Nothing is generated; null is returned for any locator and environment.
        return null;
    }

    public StructureHelper createStructureHelper(IAst ast)
    {
        return new CSSStructureHelper(ast);
    }

    public Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object key, Object[] params)
    {
        return null;
    }

    public void fileToBeDeleted()
    {
    }

    /**
     * The check of a style sheet adds no diagnostics of its own; upstream are the parse's.
     */
    static class CSSLocator extends LocatorBase
    {
        private final IAst _ast;
        /**
         * The check's own diagnostics; nothing in this class adds to it.
         */
        private final DiagnosticList _diags;

        CSSLocator(IAst ast)
        {
            _ast = ast;
            _diags = new DiagnosticList(ast.getLanguage(), ast.getTokenStream().getAbsoluteLineInfo());
        }

        public IAst getAst()
        {
            return _ast;
        }

        public ILanguage getLanguage()
        {
            return _ast.getLanguage();
        }

        public DiagnosticList getDiagnosticList(boolean aggregateUpstream)
        {
            if (!aggregateUpstream) {
                // Returns the same instance on every call, not a copy.
                return _diags;
            }
            // A new list is built on each call, seeded from _diags, then given the ast's
            // diagnostics with their upstream ones included.
            DiagnosticList ret = new DiagnosticList(_diags, 0, Integer.MAX_VALUE, 0,
                                                    _ast.getTokenStream().getAbsoluteLineInfo());
            ret.add(_ast.getDiagnosticList(true));
            return ret;
        }

        public ICheckResult getCheckResult()
        {
            // No check result is kept for style sheets.
            return null;
        }

        public CodeHelper createCodeHelper(IHelperEnvironment env)
        {
            // Returns null whatever the environment.
            return null;
        }
    }
}
