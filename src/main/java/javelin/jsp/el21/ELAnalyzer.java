/*
 * Plugs the expression-language parser into the compiler framework as a parse-only analyzer.
 * Lexing returns the token stream the builder already holds, parse runs the whole text through the
 * factory's ELParser and attaches the resulting node as the AST root, and check wraps any checker
 * diagnostics in an ELLocator. Parse must run before check, because check acts only on an ELNode
 * root. The reader, incremental lexing, code generation, structure helper and extra info hooks are
 * not provided and return null.
 */
package javelin.jsp.el21;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The analyzer implementation for the Expression Language grammar.
 */
public class ELAnalyzer implements IAnalyzer {

    /**
     * Token identifier for every token this lexer returns. Semantically
     * this analyzer has no meaning for lexing: the characters/language
     * in the underlying file are expected to already be tokenized.
     */
    public static final int TOKEN_EXPRESSION = 0;

    public AnalyzerType getAnalyzerType() {
        return IAnalyzer.AnalyzerType.PARSE_ONLY;
    }

    public Reader getReader(InputStream input) throws IOException {
        return null;
    }

    public ITokenStream lex(ITokenStreamBuilder streamBuilder, IAnalyzer.IOuterLangParseArgument outerLangArg) {
        return streamBuilder.getTokenStream();
    }

    public ITokenStream incLex(ITokenStream oldTokenStream, ITokenStreamBuilder newTokenStreamBuilder, int startingOffset, int deletedSize, int insertedSize) {
        return null;
    }

    public IAst parse(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outerLangArg) {

        ITokenStream tokenStream = ast.getTokenStream();
        // The entire text buffer is parsed as one expression; token boundaries are left to the
        // parser through the builder.
        String expression = tokenStream.getTextBuffer().getText();

        ITokenStreamBuilder tsBuilder = env.getTokenStreamBuilder(ast.getTokenStream());
        DiagnosticList diags = new DiagnosticList(tokenStream.getLanguage(),
                tokenStream.getAbsoluteLineInfo());

        ELParser parser = ELFactory.getInstance().createELParser();
        ELNode root = parser.parse(expression, tsBuilder, diags);

        // Add diags to the AST's diaglist for the file
        ast.getDiagnosticList(false).add(diags);

        // When the parser returns null, the AST keeps whatever root it already had, and the parse
        // errors reach the file only through the diagnostics added above.
        if (root != null) {
            ast.setRoot(root);
        }

        return ast;
    }

    public ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument outerLangArg) {
        DiagnosticList diags = new DiagnosticList(ast.getLanguage(),
                ast.getTokenStream().getAbsoluteLineInfo());
        IAstNode root = ast.getRoot();
        // With the GlassFish factory, createELChecker returns null, so the returned locator
        // carries an empty diagnostic list.
        if (root != null && root instanceof ELNode) {

            ELChecker checker = ELFactory.getInstance().createELChecker((ELNode) root, diags);
            if (checker != null) checker.check();
        }

        return new ELLocator(ast, diags);
    }

    public ILocator codeGen(IAst ast,
                            ILocator locator,
                            ILanguageEnvironment env) {
        return null;
    }

    public StructureHelper createStructureHelper(IAst ast) {
        return null;
    }

    public Object getExtraInfo(IAnalyzer.IExtraInfoLanguageEnvironment env,
                               Object key, Object[] params) {
        return null;
    }

    public void fileToBeDeleted() {
    }

}
