package javelin.jsp.el;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.nestedlang.TextBufferReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The analyzer for JSP 2.0 EL text nested in a page: parse tokenizes and parses it with
 * ELScanner and ELParser, check runs ELChecker and gives an ELLocator.
 */
public class ELAnalyzer implements IAnalyzer {

    /**
     * Parse only: the tokens are added while parsing, so lex hands back the builder's stream.
     */
    public AnalyzerType getAnalyzerType() {
        return IAnalyzer.AnalyzerType.PARSE_ONLY;
    }

    public Reader getReader(InputStream input) throws IOException {
        // No reader is given; parse reads the token stream's text buffer instead.
        return null;
    }

    public ITokenStream lex(ITokenStreamBuilder streamBuilder, IAnalyzer.IOuterLangParseArgument outerLangArg) {
        return streamBuilder.getTokenStream();
    }

    public ITokenStream incLex(ITokenStream oldTokenStream, ITokenStreamBuilder newTokenStreamBuilder, int startingOffset, int deletedSize, int insertedSize) {
        return null;
    }

    /**
     * Parses the text; a syntax error leaves the root unset, its diagnostic goes to the AST, and
     * the rest of the text is still tokenized.
     */
    public IAst parse(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outerLangArg) {
        ITokenStream tokenStream = ast.getTokenStream();
        ITokenStreamBuilder tsBuilder = env.getTokenStreamBuilder(tokenStream);
        // Diagnostics go into a separate list that is added to the AST only after parsing ends,
        // whether or not it failed.
        DiagnosticList diags = new DiagnosticList(tokenStream.getLanguage(),
                tokenStream.getAbsoluteLineInfo());

        // The scanner adds each token to tsBuilder as it reads, which is why lex can return the
        // builder's stream.
        ELScanner scanner = new ELScanner(new TextBufferReader(tokenStream.getTextBuffer()), tsBuilder);
        ELParser parser = new ELParser();
        parser.setScanner(scanner);
        parser.setDiagnosticList(diags);
        try {
            // The cast expects the parse value to be an ELNode.Expression; a ClassCastException is
            // caught below like a syntax error.
            ast.setRoot((ELNode.Expression) parser.parse().value);
        }
        catch (Exception ex) {
            try {
                // After a failed parse this drains the scanner to EOF, so the tokens after the
                // error still reach the stream.
                while (scanner.next_token().sym != ELSymbol.EOF) {
                }
            }
            catch (Exception exRead) {
                // the text buffer is in memory; nothing more to tokenize
            }
        }

        // Added on both paths, so diagnostics from a successful parse are kept as well.
        ast.getDiagnosticList(false).add(diags);
        return ast;
    }

    /**
     * Runs ELChecker over a parsed tree; the locator carries its diagnostics.
     */
    public ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument outerLangArg) {
        DiagnosticList diags = new DiagnosticList(ast.getLanguage(),
                ast.getTokenStream().getAbsoluteLineInfo());
        IAstNode root = ast.getRoot();
        // After a failed parse the root is not an Expression, so the check is skipped and the
        // locator carries an empty list.
        if (root instanceof ELNode.Expression) {
            new ELChecker(root, diags).check();
        }
        return new ELLocator(ast, null, diags);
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
