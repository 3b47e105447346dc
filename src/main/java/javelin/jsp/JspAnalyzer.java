package javelin.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.DOMStructureHelper;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import workshop.util.encoding.EncodingManager;

/**
 * The analyzer of one JSP page or tag file. The JSP scanner runs inside the parser, so lexing
 * only hands back the builder's stream; checking builds the page's locator and runs the check
 * context over it (actions, template language, the script transform, nested languages).
 */
public class JspAnalyzer implements IAnalyzer
{
    private final JspLanguageX _language;
    private final IFile _file;
    private final ICPL _cpl;

    public JspAnalyzer(JspLanguageX language, IFile file, ICPL cpl)
    {
        _language = language;
        _file = file;
        _cpl = cpl;
    }

    public JspLanguageX getLanguage()
    {
        return _language;
    }

    public IFile getFile()
    {
        return _file;
    }

    public ICPL getCPL()
    {
        return _cpl;
    }

    public AnalyzerType getAnalyzerType()
    {
        // Parse-only: there is no separate lex pass.
        return AnalyzerType.PARSE_ONLY;
    }

    /**
     * Reads the file in the charset its encoder finds (byte-order mark, page directive, XML
     * prolog or the configured default).
     */
    public Reader getReader(InputStream input) throws IOException
    {
        // The encoding manager's answer wins; JspEncoder decides only when the manager returns
        // null.
        IEncoding encoding = EncodingManager.getIEncoding(_file, (IEncoding.Context) _cpl);
        if (encoding == null)
            encoding = new JspEncoder().getContextEncoding(_file, (IEncoding.Context) _cpl);
        return encoding.getReader(input);
    }

    public ITokenStream lex(ITokenStreamBuilder tokenStreamBuilder, IOuterLangParseArgument outerLangArg)
    {
        // The tokens are made by the JspScanner while parse runs.
        return tokenStreamBuilder.getTokenStream();
    }

    /**
     * Returns null: the page is relexed by parsing it again.
     */
    public ITokenStream incLex(ITokenStream oldTokenStream, ITokenStreamBuilder newTokenStreamBuilder,
                               int startingOffset, int deletedSize, int insertedSize)
    {
        // With no incremental relex, every edit is handled by a full parse.
        return null;
    }

    /**
     * Parses the page; the root is the parser's Page. An IOException from reading the text
     * leaves the root unset.
     */
    public IAst parse(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outerLangArg)
    {
        JspParser parser = new JspParser(this, ast, env);
        try
        {
            parser.parse();
            // The root is set only when parse returns normally.
            ast.setRoot(parser.getPage());
        }
        catch (IOException e)
        {
            // On an IOException the trace is printed and the AST comes back without a root.
            e.printStackTrace();
        }
        return ast;
    }

    /**
     * Checks the page and returns its locator, read-only once the check has filled it. No
     * dependencies are tracked as outdated, so the locator gets none.
     */
    public ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument outerLangArg)
    {
        JspLocator locator = new JspLocator(ast, this, null);
        // Without a page the check is skipped, yet the locator is still returned and made
        // read-only.
        if (locator.getPage() != null)
            new JspCheckContext(locator, env).check();
        // Set after the check, so the check itself can still fill the locator.
        locator.setReadOnly();
        return locator;
    }

    /**
     * The Java source is written while checking, so there is nothing left to generate.
     */
    public ILocator codeGen(IAst ast, ILocator locator, ILanguageEnvironment env)
    {
        // The locator from check is handed back unchanged.
        return locator;
    }

    public StructureHelper createStructureHelper(IAst ast)
    {
        return new DOMStructureHelper(ast);
    }

    public Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object key, Object[] params)
    {
        // This analyzer offers no extra info for any key.
        return null;
    }

    public void fileToBeDeleted()
    {
    }
}
