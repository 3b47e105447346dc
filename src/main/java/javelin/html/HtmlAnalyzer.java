/*
 * Parse-only language analyzer for HTML that builds a tree with HtmlParser, driven by an
 * HtmlScanner reading the token stream's text buffer. A standalone parse produces an HtmlPage root
 * spanning the stream. A nested parse resumes from the top node and scanner state held by the
 * outer template context and stores the updated pair back afterward. check wraps an AST in an
 * HtmlLocator, runs HtmlChecker over it and freezes the locator. Code generation and extra info
 * return null.
 */
package javelin.html;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.DOMStructureHelper;
import com.bea.languages.jsp.IJspCheckContext;
import com.bea.languages.jsp.IJspTemplateContext;
import com.bea.languages.jsp.TokenUtil;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javelin.html.ast.HtmlPage;
import javelin.jsp.parserruntime.Symbol;

public class HtmlAnalyzer implements IAnalyzer
{


    public HtmlAnalyzer(ICPL cpl, IFile file, HtmlLanguageX language)
    {
        super();
        this._cpl = cpl;
        this._file = file;
        this._language = language;
    }

    public AnalyzerType getAnalyzerType()
    {
        return AnalyzerType.PARSE_ONLY;
    }

    /**
     * With no outer argument the checker gets no file-reference context. Otherwise the argument
     * must be an IJspCheckContext, and the locator is built on the outer locator's AST; both paths
     * freeze the locator after checking.
     */
    public ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument arg)
    {
        if (arg == null){
            HtmlLocator locator = new HtmlLocator(this, ast);
            HtmlChecker checker = new HtmlChecker(locator, env, null);
            checker.check();
            locator.setReadOnly();
            return locator;
        }
        else{
            IJspCheckContext checkContext = ((IJspCheckContext) arg);
            HtmlLocator locator = new HtmlLocator(this, checkContext.getLocator().getAst());
            HtmlChecker checker = new HtmlChecker(locator, env, checkContext.getFileReferenceContext());
            checker.check();
            locator.setReadOnly();
            return locator;
        }
    }

    public ILocator codeGen(IAst ast, ILocator locator, ILanguageEnvironment env)
    {
        return null;
    }

    public Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object key, Object[] params)
    {
        return null;
    }

    // without an outer language argument this is a standalone html parse, otherwise a nested one.
    public IAst parse(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outerLangArgs)
    {
        if (outerLangArgs == null)
            return parse(ast, env);
        else
            return parseAsNestedLanguage(ast, env, outerLangArgs);
    }

    public Reader getReader(InputStream input) throws IOException{
        return new InputStreamReader(input);
    }
    
    /**
     * Scanning happens during parse, so this only returns the builder's stream.
     */
    public ITokenStream lex(ITokenStreamBuilder tokenStreamBuilder, IOuterLangParseArgument outerLangArg)
    {
        return tokenStreamBuilder.getTokenStream();
    }

    public ITokenStream incLex(ITokenStream oldTokenStream, ITokenStreamBuilder newTokenStreamBuilder,
                               int startingOffset, int deletedSize, int insertedSize)
    {
        IIncLexAlgorithm incLexer = newTokenStreamBuilder.getDefaultIncLexer();
        // The assert is evaluated only when assertions are enabled.
        assert incLexer != null : "didn't find any default incremental lexer.";
        return incLexer.incLex(oldTokenStream, newTokenStreamBuilder.getTokenStream(),
                               startingOffset, deletedSize, insertedSize);
    }

    public void fileToBeDeleted()
    {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Private Implementation Details

    protected void lex(HtmlScanner scanner){
        // Runs the scanner to the end of input; tokens reach the parser through the builder the
        // scanner was given, and a stream error stops quietly, keeping whatever was parsed.
        while (true){
            Symbol sym;
            try{
                sym = scanner.next_token();
            }
            catch (IOException e){
                // problem with stream; stop scanning.
                break; 
            }

            // symbol 0 marks the end of input
            switch (sym.sym)
            {
                case 0:
                    return;
            }
        }
    }

    /**
     * The outer argument must be an IJspTemplateContext. The parser starts under the template's
     * current top node, and after parsing, the new top node and scanner state are saved for the
     * next segment.
     */
    private IAst parseAsNestedLanguage(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outerLangArgs)
    {
        IJspTemplateContext parseContext = ((IJspTemplateContext)outerLangArgs);
        ITokenStreamBuilder tokenStreamBuilder = env.getTokenStreamBuilder(ast.getTokenStream());
        HtmlParser parser = new HtmlParser(parseContext.getTopNode(),tokenStreamBuilder);
        HtmlScanner scanner = new HtmlScanner(new TextBufferReader(tokenStreamBuilder.getTokenStream().getTextBuffer()),
                                               parser.getTokenStreamBuilder());

        // Restoring state before lex makes the first token of this segment scan in the state the
        // previous segment left.
        scanner.setState((HtmlScanner.State)parseContext.getTemplateState());

        lex(scanner);

        parser.parseComplete();
        parseContext.setTemplateState(parser.topNode(),scanner.getState());
        return ast;
    }
    
    /**
     * Standalone parse into a fresh HtmlPage.
     */
    private IAst parse(IAst ast, ILanguageParseEnvironment env)
    {
        ITokenStream tokenStream = ast.getTokenStream();
        HtmlPage page = new HtmlPage();
        HtmlParser parser = new HtmlParser(page,env.getTokenStreamBuilder(tokenStream));
        HtmlScanner scanner = new HtmlScanner(new TextBufferReader(tokenStream.getTextBuffer()),parser.getTokenStreamBuilder());

        lex(scanner);

        parser.parseComplete();

        // An empty stream leaves the AST with no root; otherwise the page spans from the token at
        // the stream's starting offset to its last token.
        if (tokenStream.getSize() == 0)
            ast.setRoot(null);
        else{
            page.setFirstToken(tokenStream.getTokenAtOffset(tokenStream.getStartingOffset(), false));
            page.setLastToken(TokenUtil.getLastToken(tokenStream));
            ast.setRoot(page);        
        }

        return ast;
    }

    public StructureHelper createStructureHelper(IAst ast)
    {
        return new DOMStructureHelper(ast);
    }
    
    ICPL _cpl;
    IFile _file;
    HtmlLanguageX _language;
}
