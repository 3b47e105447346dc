package javelin.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.IToken;
import com.bea.compiler.css.ICSSInfoFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;
import com.bea.languages.lang.SimpleTokenStreamBuilder;
import com.bea.languages.lang.TokenStream;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import workshop.util.filesystem.FS;

import org.junit.Test;

/**
 * J17: a style sheet goes through CSSAnalyzer as the host drives it (lex, parse, check) with a
 * minimal host around it; then CSSParser's rules.
 */
public class CSSParserTest
{
    private final Map<Class, Class> _registered = new HashMap<Class, Class>();
    private final Map<Class, Object> _features = new HashMap<Class, Object>();

    private final IJavelin _javelin = new IJavelin() {
        public void setDefaultLanguageForExtension(String extension, ILanguage language) {}
        public ILanguage getLanguage(String name) { return null; }
        public void registerFeature(Class featureClass, Class implementationClass) { _registered.put(featureClass, implementationClass); }
        public boolean isCommandline() { return true; }
    };

    // Serves a feature by creating the class registered for it, as the host does
    private final ICPL _cpl = new ICPL() {
        public Object getFeature(Class featureClass) {
            try {
                if (!_features.containsKey(featureClass) && _registered.containsKey(featureClass))
                    _features.put(featureClass, _registered.get(featureClass).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return _features.get(featureClass);
        }
        public void setFeature(Class featureClass, Object feature) { _features.put(featureClass, feature); }
        public ClassLoader getClassLoader() { return null; }
        public void addSourceFile(IFile file) {}
        public Object getLastCheckResult(IFile file, String className) { return null; }
        public IApplication getApplication() { return null; }
    };

    private final CSSLanguageX _language = new CSSLanguageX("css", _javelin);
    private IAnalyzer _analyzer;

    private static class Ast implements IAst {
        private final ITokenStream _tokenStream;
        private IAstNode _root;
        Ast(ITokenStream tokenStream) { _tokenStream = tokenStream; }
        public ILanguage getLanguage() { return _tokenStream.getLanguage(); }
        public ITokenStream getTokenStream() { return _tokenStream; }
        public IAstNode getRoot() { return _root; }
        public void setRoot(IAstNode root) { _root = root; }
        public DiagnosticList getDiagnosticList(boolean fIncludeNested) { return _tokenStream.getDiagnosticList(); }
    }

    private static final IAnalyzer.ILanguageParseEnvironment ENV = new IAnalyzer.ILanguageParseEnvironment() {
        public IAnalyzer.ITokenStreamBuilder getTokenStreamBuilder(ITokenStream tokenStream) {
            return new SimpleTokenStreamBuilder((TokenStream)tokenStream);
        }
        public NestedRegion setNestedRegion(ILanguage language, IToken token, ITokenStream outerTokenStream, int skipStart,
                                            int size, ITransducer[] transducers, IAnalyzer.IOuterLangParseArgument outerLangArg) {
            return null;
        }
        public IIncludeInfo readIncludedFile(IFile file, String path, Reader reader, ILanguage language, int diagStart,
                                             int diagEnd, String diagMsgID, IIncludeInfo parentInclude) {
            return null;
        }
    };

    /** Lexes, then parses the text as the file's, through the analyzer the language gives. */
    private IAst parse(IFile file, String text)
    {
        _analyzer = _language.createAnalyzer(_cpl, file);
        ITokenStream tokens = _analyzer.lex(new SimpleTokenStreamBuilder(_language, text), null);
        return _analyzer.parse(new Ast(tokens), ENV, null);
    }

    private IAst parse(String text)
    {
        return parse(FS.getIFile(new File("test.css").getAbsoluteFile().toURI()), text);
    }

    private static String names(Object[] selectors)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < selectors.length; i++)
            buf.append(i == 0 ? "" : " ").append(selectors[i]);
        return buf.toString();
    }

    private static CSSAstNode child(IAstNode node, int i)
    {
        return (CSSAstNode)node.getChildren().get(i);
    }

    @Test
    public void exampleStyleSheet() throws Exception
    {
        File css = new File("example/style.css").getAbsoluteFile();
        String text = new String(Files.readAllBytes(css.toPath()), "UTF-8");
        IFile file = FS.getIFile(css.toURI());
        IAst ast = parse(file, text);

        // every character is in a token
        IToken last = ast.getTokenStream().getTokenAtOffset(text.length(), false);
        assertEquals(text.length(), last.getEndingOffset());

        ICSSInfoFeature feature = (ICSSInfoFeature)_cpl.getFeature(ICSSInfoFeature.class);
        ICSSInfoFeature.ICSSInfo info = feature.getCSSInfo(new String[] { file.getURI().toString() });
        assertEquals(".note", names(info.getClasses()));
        assertEquals("#header #footer", names(info.getIDs()));
        assertEquals("border: 1px solid #ccc", info.getClasses()[0].getDeclarations()[0].getNodeValue());

        ILocator locator = _analyzer.check(ast, null, null);
        List<Diagnostic> diags = locator.getDiagnosticList(true).get(true, Diagnostic.Severity.INFO);
        assertEquals(1, diags.size());
        assertEquals("css.illegal.token [}]", diags.get(0).getMessage());
        ILineInfo lines = ast.getTokenStream().getAbsoluteLineInfo();
        int offset = diags.get(0).getStartingOffset();
        assertEquals(20, lines.getLine(offset) + 1);
        assertEquals(2, lines.getColumn(offset) + 1);

        String outline = _analyzer.createStructureHelper(ast).outline();
        assertTrue(outline, outline.startsWith("Stylesheet [0," + text.length() + ")\n  Import [44,66)\n  Ruleset"));
        assertTrue(outline, outline.contains("    Selector [68,70) SourceText=\"h1\"\n    Selector [72,74) SourceText=\"h2\""));
    }

    @Test
    public void rulesetWithSeveralSelectors()
    {
        IAst ast = parse("div.note > p, #main,* { color : red; margin: 0 }\n");
        CSSRuleset ruleset = (CSSRuleset)child(ast.getRoot(), 0);
        assertEquals(5, ruleset.getChildren().size());
        String[] values = { "div.note > p", "#main", "*", "color : red", "margin: 0" };
        int[] types = { 2, 4, 1 };
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], child(ruleset, i).getNodeValue());
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], ((CSSSelector)child(ruleset, i)).getType());
        assertEquals(0, ast.getDiagnosticList(false).get(true, Diagnostic.Severity.INFO).size());
    }

    @Test
    public void importsComeFirst()
    {
        IAst ast = parse("@import \"a.css\" screen, print;\np { }\n@import url( 'b.css' );");
        CSSAstNode first = child(ast.getRoot(), 0);
        assertTrue(first instanceof CSSImport);
        assertEquals("@import \"a.css\" screen, print;", first.getNodeValue());
        assertEquals("@import url( 'b.css' );", child(ast.getRoot(), 2).getNodeValue());
        List<Diagnostic> diags = ast.getDiagnosticList(false).get(true, Diagnostic.Severity.INFO);
        assertEquals(1, diags.size());
        assertEquals("css.import.ruleset.seen", diags.get(0).getMessage());
        assertEquals(37, diags.get(0).getStartingOffset());
    }

    @Test
    public void unterminatedBlockEndsAtEndOfInput()
    {
        String text = "h1 { color: red;\n  margin: 2px\n";
        IAst ast = parse(text);
        CSSAstNode ruleset = child(ast.getRoot(), 0);
        assertEquals(text.length(), ruleset.getEndingOffset());
        assertEquals("margin: 2px", child(ruleset, 2).getNodeValue());

        ast = parse("p { color: ; width 1px }");
        List<Diagnostic> diags = ast.getDiagnosticList(false).get(true, Diagnostic.Severity.INFO);
        assertEquals(2, diags.size());
        assertEquals("css.declaration.missing-value", diags.get(0).getMessage());
        assertEquals("css.declaration.missing-colon", diags.get(1).getMessage());
    }
}
