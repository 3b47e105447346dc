package javelin.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.languages.jsp.IJspScriptLanguage;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Nested-only language for the script text of a page (scriptlets, declarations, expressions,
 * request-time attribute values): its analyzer splits the text into tokens of the C-like syntax
 * JSP scripting languages share, so that the script transform can follow braces. The scripting
 * language itself parses and checks the generated source.
 */
public class ScriptScanLanguageX extends Language
{
    // Token types
    public static final int OTHER = 1;
    public static final int WHITESPACE = 2;
    public static final int COMMENT = 3;
    public static final int LITERAL = 4;
    public static final int IDENTIFIER = 5;
    public static final int LEFT_BRACE = 6;
    public static final int RIGHT_BRACE = 7;

    /**
     * The script language does not change how its text is scanned.
     */
    public ScriptScanLanguageX(IJavelin javelin, IJspScriptLanguage scriptLanguage)
    {
        super("jsp-script", javelin);
    }

    public ILanguage.LanguageType getLanguageType()
    {
        return ILanguage.LanguageType.NESTED_ONLY;
    }

    /** Script comments colour as JSP comments, all other script text as JSP elements. */
    public String getTokenClass(int type)
    {
        return type == COMMENT ? JspTokenInfoFeature.COMMENT : JspTokenInfoFeature.ELEMENT;
    }

    public String[] getTokenClasses()
    {
        return new String[] { JspTokenInfoFeature.ELEMENT, JspTokenInfoFeature.COMMENT };
    }

    public IAnalyzer createAnalyzer(ICPL cpl, IFile file)
    {
        return new ScriptScanAnalyzer();
    }

    /**
     * Splits text into script tokens and adds them, in order, through the builder.
     */
    private static void scan(String text, IAnalyzer.ITokenStreamBuilder builder)
    {
        int len = text.length();
        int i = 0;
        while (i < len)
        {
            char ch = text.charAt(i);
            // By default a token is one character, so each brace is its own token and can be
            // matched.
            int end = i + 1;
            int type = OTHER;
            if (Character.isWhitespace(ch))
            {
                type = WHITESPACE;
                while (end < len && Character.isWhitespace(text.charAt(end)))
                    end++;
            }
            else if (Character.isJavaIdentifierStart(ch))
            {
                type = IDENTIFIER;
                while (end < len && Character.isJavaIdentifierPart(text.charAt(end)))
                    end++;
            }
            else if (Character.isDigit(ch))
            {
                type = LITERAL;
                // Letters and dots stay in the number, so 1.5f and 0x1F are one token each, but
                // "1e-5" splits at the minus.
                while (end < len && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '.'))
                    end++;
            }
            else if (ch == '"' || ch == '\'')
            {
                // a string or character literal; an unclosed one ends with its line
                type = LITERAL;
                while (end < len && text.charAt(end) != ch && text.charAt(end) != '\n')
                    end += text.charAt(end) == '\\' ? 2 : 1;
                // This takes in the closing quote, or the newline of an unclosed literal. "'a'"
                // gives a token of length 3.
                end = Math.min(len, end + 1);
            }
            else if (text.startsWith("//", i))
            {
                type = COMMENT;
                while (end < len && text.charAt(end) != '\n')
                    end++;
            }
            else if (text.startsWith("/*", i))
            {
                type = COMMENT;
                int close = text.indexOf("*/", i + 2);
                // An unclosed block comment runs to the end of the text.
                end = close < 0 ? len : close + 2;
            }
            else if (ch == '{')
                type = LEFT_BRACE;
            else if (ch == '}')
                type = RIGHT_BRACE;
            // Every token is at least one character long, and the tokens cover the text without
            // gaps. So the loop ends, and the token lengths add up to the text length.
            builder.addNextToken(type, end - i);
            i = end;
        }
    }

    public class ScriptScanAnalyzer implements IAnalyzer
    {
        /**
         * The tokens are made while parse runs.
         */
        public ITokenStream lex(IAnalyzer.ITokenStreamBuilder tsb, IAnalyzer.IOuterLangParseArgument outerLangArg)
        {
            // The stream is returned empty; parse fills it by scanning.
            return tsb.getTokenStream();
        }

        public ITokenStream incLex(ITokenStream oldTokenStream, IAnalyzer.ITokenStreamBuilder newTokenStreamBuilder,
                                   int startingOffset, int deletedSize, int insertedSize)
        {
            return null;
        }

        /**
         * Scans the region's text into its token stream; the AST gets no root.
         */
        public IAst parse(IAst ast, IAnalyzer.ILanguageParseEnvironment env, IAnalyzer.IOuterLangParseArgument outerLangArg)
        {
            ITokenStream ts = ast.getTokenStream();
            try
            {
                Reader reader = new TextBufferReader(ts.getTextBuffer());
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                // The whole region is read before scanning, because a literal or comment can span
                // buffer reads.
                while ((n = reader.read(buf, 0, buf.length)) > 0)
                    sb.append(buf, 0, n);
                scan(sb.toString(), env.getTokenStreamBuilder(ts));
            }
            catch (IOException e)
            {
                // On a read failure nothing is scanned, and the AST comes back without new tokens.
                e.printStackTrace();
            }
            return ast;
        }

        public ILocator check(IAst ast, IAnalyzer.ILanguageEnvironment env, IAnalyzer.IOuterLangCheckArgument outerLangArg)
        {
            return null;
        }

        public ILocator codeGen(IAst ast, ILocator locator, IAnalyzer.ILanguageEnvironment env)
        {
            return null;
        }

        public Object getExtraInfo(IAnalyzer.IExtraInfoLanguageEnvironment env, Object key, Object[] params)
        {
            throw new UnsupportedOperationException();
        }

        public void fileToBeDeleted()
        {
        }

        public IAnalyzer.AnalyzerType getAnalyzerType()
        {
            return IAnalyzer.AnalyzerType.PARSE_ONLY;
        }

        public StructureHelper createStructureHelper(IAst ast)
        {
            return null;
        }

        public Reader getReader(InputStream input) throws IOException
        {
            throw new UnsupportedOperationException();
        }
    }
}
