package javelin.css;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javelin.StartRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Through the start: check and outline of the example style sheet; then CSSParser's rules.
 */
public class CSSParserTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /** Runs the start's command on a file of the example application; gives what it prints. */
    private static String run(String command, String file) throws IOException
    {
        String out = StartRun.run(command, "example", file);
        // Warnings still give exit code 0. Only an error would fail this check.
        assertEquals(0, StartRun.exit);
        // Every occurrence of the file name is removed, so a diagnostic starts at ":line:column"
        // whatever folder the file lies in.
        return out.replace(file, "");
    }

    /** Check gives the diagnostics and outline the tree of a style sheet with the given text. */
    private String[] checkAndOutline(String text) throws IOException
    {
        // newFile fails if the file already exists, so each test may call this only once.
        File file = _folder.newFile("sheet.css");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return new String[] {run("check", file.getPath()), run("outline", file.getPath())};
    }

    @Test
    public void exampleStyleSheet() throws IOException
    {
        // A stray '}' is only a warning, and the sheet is still outlined.
        assertEquals(":20:2: warning: css.illegal.token [}]\n", run("check", "style.css"));
        assertEquals("Stylesheet [0,255)\n"
            + "  Import [44,66)\n"
            + "  Ruleset [68,128)\n"
            + "    Selector [68,70) SourceText=\"h1\"\n"
            + "    Selector [72,74) SourceText=\"h2\"\n"
            + "    Declaration [81,92)\n"
            + "    Declaration [98,125)\n"
            + "  Ruleset [130,185)\n"
            + "    Selector [130,135) SourceText=\".note\"\n"
            + "    Declaration [142,164)\n"
            + "    Declaration [170,182)\n"
            + "  Ruleset [187,220)\n"
            + "    Selector [187,194) SourceText=\"#header\"\n"
            + "    Declaration [201,217)\n"
            + "  Ruleset [222,253)\n"
            + "    Selector [222,229) SourceText=\"#footer\"\n"
            + "    Declaration [236,250)\n",
            run("outline", "style.css"));
    }

    @Test
    public void rulesetWithSeveralSelectors() throws IOException
    {
        // Selectors leave out the commas and spaces between them: "#main" is [14,19) and "*" is
        // [20,21). A declaration ends before its ';' (color : red is [24,35)). The sheet's 49
        // includes the final newline.
        String[] result = checkAndOutline("div.note > p, #main,* { color : red; margin: 0 }\n");
        assertEquals("", result[0]);
        assertEquals("Stylesheet [0,49)\n"
            + "  Ruleset [0,48)\n"
            + "    Selector [0,12) SourceText=\"div.note > p\"\n"
            + "    Selector [14,19) SourceText=\"#main\"\n"
            + "    Selector [20,21) SourceText=\"*\"\n"
            + "    Declaration [24,35)\n"
            + "    Declaration [37,46)\n",
            result[1]);
    }

    /** An @import is its own node, up to its semicolon; after a ruleset it is reported. */
    @Test
    public void imports() throws IOException
    {
        String[] result = checkAndOutline("@import \"a.css\" screen, print;\np { }\n@import url( 'b.css' );");
        assertEquals(":3:1: warning: css.import.ruleset.seen\n", result[0]);
        assertEquals("Stylesheet [0,60)\n"
            + "  Import [0,30)\n"
            + "  Ruleset [31,36)\n"
            + "    Selector [31,32) SourceText=\"p\"\n"
            + "  Import [37,60)\n",
            result[1]);
    }

    /** A declaration needs a colon and a value; a block left open ends at the end of the sheet. */
    @Test
    public void brokenBlocks() throws IOException
    {
        // Column 5 is offset 4, where "color" begins, and column 14 is offset 13, where "width"
        // begins. The open "h1" ruleset ends at 42, the length of the whole text.
        String[] result = checkAndOutline("p { color: ; width 1px }\nh1 { margin: 2px\n");
        assertEquals(":1:5: warning: css.declaration.missing-value\n"
            + ":1:14: warning: css.declaration.missing-colon\n", result[0]);
        assertEquals("Stylesheet [0,42)\n"
            + "  Ruleset [0,24)\n"
            + "    Selector [0,1) SourceText=\"p\"\n"
            + "    Declaration [4,10)\n"
            + "    Declaration [13,22)\n"
            + "  Ruleset [25,42)\n"
            + "    Selector [25,27) SourceText=\"h1\"\n"
            + "    Declaration [30,41)\n",
            result[1]);
    }

    /** A media block holds its rulesets one after another; a selector may begin with an id. */
    @Test
    public void mediaBlocks() throws IOException
    {
        // "@media screen { " is 16 characters, so the first ruleset begins at 16. The media blocks
        // get no node of their own.
        String[] result = checkAndOutline("@media screen { p { color: red } h1 { margin: 0 } }\n"
            + "@media print { #nav { display: none } }\n");
        assertEquals("", result[0]);
        assertEquals("Stylesheet [0,92)\n"
            + "  Ruleset [16,32)\n"
            + "    Selector [16,17) SourceText=\"p\"\n"
            + "    Declaration [20,30)\n"
            + "  Ruleset [33,49)\n"
            + "    Selector [33,35) SourceText=\"h1\"\n"
            + "    Declaration [38,47)\n"
            + "  Ruleset [67,89)\n"
            + "    Selector [67,71) SourceText=\"#nav\"\n"
            + "    Declaration [74,87)\n",
            result[1]);
    }
}
