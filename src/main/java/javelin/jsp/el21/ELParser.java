package javelin.jsp.el21;

import com.bea.compiler.DiagnosticList;
import com.bea.languages.IAnalyzer;

/**
 * A parser which parses an expression of any Expression Language grammar.
 * If the parse is successful, it returns an AST node (for example,
 * the node may represent a statement or an expression); otherwise
 * it sets diagnostics on the specified {@code DiagnosticList}.
 *
 */
public interface ELParser {

    /**
     * Parses a statement in any Expression Language grammar.
     *
     * @param expr The Expression Language statement to parse as a {@code String}.
     * @param tokenStream The token stream builder for {@code expr}.
     * @param diags A place to stuff messages (i.e. exceptions).
     */
    ELNode parse(String expr, IAnalyzer.ITokenStreamBuilder tokenStream, DiagnosticList diags);

}
