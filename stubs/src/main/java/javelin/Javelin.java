// Stand-in for the host compiler framework: the host engine and its command-line start.
package javelin;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.html.IHtmlParser;
import com.bea.compiler.jsp.IJspCompilerOptions;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.taginfo.IAttribute;
import com.bea.compiler.jsp.taginfo.IAttributeValue;
import com.bea.compiler.jsp.taginfo.ITag;
import com.bea.languages.Language;
import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IFileReferences;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javelin.css.CSSLanguageX;
import javelin.html.ClientHtmlParser;
import javelin.html.HtmlLanguageX;
import javelin.jsp.JspLanguageX;

import workshop.util.filesystem.FS;

/**
 * The host engine: languages by name and extension, feature classes for projects. Its main
 * method opens a web application folder as the project and runs one command over files of it:
 * <pre>
 * java javelin.Javelin [-o name=value]... check|java|tokens|html|complete|locate|refs|outline
 *      webapp file... [offset]
 * </pre>
 * check, java, tokens and html run as the command-line compiler; the others as the editor.
 */
public class Javelin implements IJavelin
{
    Javelin(boolean commandline)
    {
        _commandline = commandline;
    }

    public void setDefaultLanguageForExtension(String extension, ILanguage language)
    {
        _languages.put(extension.toLowerCase(), language);
        _languagesByName.put(language.getName(), language);
    }

    public ILanguage getLanguage(String name)
    {
        return _languagesByName.get(name);
    }

    public void registerFeature(Class featureClass, Class implementationClass)
    {
        _featureClasses.put(featureClass, implementationClass);
    }

    public boolean isCommandline()
    {
        return _commandline;
    }

    /** The class registered for a feature interface, or null. */
    Class getFeatureClass(Class featureClass)
    {
        return _featureClasses.get(featureClass);
    }

    /** The language for the file's extension, else the first language that accepts the file. */
    Language getLanguage(IFile file, CPL cpl)
    {
        ILanguage language = _languages.get(file.getNameExtension(false).toLowerCase());
        if (language != null)
            return (Language) language;
        for (ILanguage lang : new LinkedHashSet<ILanguage>(_languages.values()))
        {
            if (((Language) lang).acceptsArbitraryFile(file, cpl))
                return (Language) lang;
        }
        return null;
    }

    public static void main(String[] args) throws IOException
    {
        System.exit(run(args, System.out));
    }

    /** Runs one command, printing to the given stream; gives the exit code. */
    public static int run(String[] args, PrintStream printTo) throws IOException
    {
        out = printTo;
        int i = 0;
        List<String> options = new ArrayList<String>();
        for (; i + 1 < args.length && args[i].equals("-o"); i += 2)
            options.add(args[i + 1]);
        if (args.length - i < 3 || !COMMANDS.contains(args[i]))
        {
            System.err.println("usage: javelin.Javelin [-o name=value]... "
                + "check|java|tokens|html|complete|locate|refs|outline <webapp> <file>... [offset]");
            return 2;
        }
        String command = args[i];
        File webapp = new File(args[i + 1]);
        List<String> files = Arrays.asList(args).subList(i + 2, args.length);

        Javelin javelin = engine(Arrays.asList("check", "java", "tokens", "html").contains(command));
        CPL cpl = new CPL(javelin, webapp);
        IJspCompilerOptions compilerOptions = (IJspCompilerOptions) cpl.getFeature(IJspCompilerOptions.class);
        compilerOptions.setCompilerOption("superclass", JspBase.class.getName());
        for (String option : options)
        {
            int eq = option.indexOf('=');
            compilerOptions.setCompilerOption(option.substring(0, eq), option.substring(eq + 1));
        }

        boolean errors = false;
        if (command.equals("check"))
        {
            for (String name : files)
                errors |= javelin.check(cpl, webapp, name);
        }
        else if (command.equals("html"))
            html(cpl, file(webapp, files.get(0)));
        else
        {
            FileEnvironment env = javelin.open(cpl, webapp, files.get(0));
            if (env == null)
                return 1;
            if (command.equals("tokens"))
            {
                env.parse();
                printTokens(env.getAst().getTokenStream(), "");
            }
            else
            {
                ILocator locator = env.check();
                if (command.equals("java"))
                    printJava(cpl, env);
                else if (command.equals("complete"))
                    complete(env, locator, Integer.parseInt(files.get(1)));
                else if (command.equals("locate"))
                    locate(env, locator, Integer.parseInt(files.get(1)));
                else if (command.equals("refs"))
                    refs(cpl, env, locator);
                else
                {
                    StructureHelper helper = env.getAnalyzer().createStructureHelper(env.getAst());
                    if (helper != null)
                        out.print(helper.outline());
                }
            }
        }
        return errors ? 1 : 0;
    }

    /**
     * The engine of the command line or of the editor with its languages, made once as a host
     * process makes it; each keeps the file references service its languages installed (none on
     * the command line), so runs of both kinds in one process do not see each other's.
     */
    private static synchronized Javelin engine(boolean commandline)
    {
        Javelin javelin = ENGINES.get(commandline);
        if (javelin == null)
        {
            FileReferences.set(null);
            javelin = new Javelin(commandline);
            JspLanguageX jsp = new JspLanguageX(javelin);
            HtmlLanguageX html = new HtmlLanguageX(javelin);
            jsp.addTemplateLanguage("text/html", html);
            javelin.setDefaultLanguageForExtension("html", html);
            javelin.setDefaultLanguageForExtension("htm", html);
            javelin.setDefaultLanguageForExtension("css", new CSSLanguageX("css", javelin));
            javelin._fileReferences = FileReferences.get();
            ENGINES.put(commandline, javelin);
        }
        FileReferences.set(javelin._fileReferences);
        return javelin;
    }

    /** The file named relative to the web application folder, or absolute. */
    private static IFile file(File webapp, String name)
    {
        File file = new File(name);
        return FS.getIFile("file", (file.isAbsolute() ? file : new File(webapp, name)).getPath());
    }

    /** The environment for the file in its language; null (and a message) when it has none. */
    private FileEnvironment open(CPL cpl, File webapp, String name)
    {
        IFile file = file(webapp, name);
        Language language = getLanguage(file, cpl);
        if (language == null)
        {
            out.println(name + ": error: no language for the file");
            return null;
        }
        return new FileEnvironment(cpl, file, language);
    }

    /**
     * Checks the file and prints its diagnostics, ordered by offset; true when one is an error.
     */
    private boolean check(CPL cpl, File webapp, String name) throws IOException
    {
        FileEnvironment env = open(cpl, webapp, name);
        if (env == null)
            return true;
        ILocator locator = env.check();
        IAst ast = env.getAst();
        ILineInfo lineInfo = ast.getTokenStream().getAbsoluteLineInfo();
        DiagnosticList all = new DiagnosticList(ast.getLanguage(), lineInfo);
        if (locator != null)
            all.add(locator.getDiagnosticList(true));
        all.add(ast.getDiagnosticList(true));
        List<Diagnostic> diags = all.get(true, Diagnostic.Severity.INFO);
        diags.sort(Comparator.comparingInt(Diagnostic::getStartingOffset));
        boolean errors = false;
        for (Diagnostic diag : diags)
        {
            int offset = diag.getStartingOffset();
            String where = offset < 0 ? ""
                : ":" + (lineInfo.getLine(offset) + 1) + ":" + (lineInfo.getColumn(offset) + 1);
            out.println(name + where + ": " + diag.getSeverity().name().toLowerCase() + ": " + diag.getMessage());
            errors |= diag.getSeverity() == Diagnostic.Severity.ERROR;
        }
        return errors;
    }

    /** Prints each token as "offset size class text", the tokens of nested regions indented. */
    private static void printTokens(ITokenStream tokens, String indent)
    {
        ILanguage language = tokens.getLanguage();
        for (Iterator it = tokens.getIterator(tokens.getStartingOffset(), true); it.hasNext();)
        {
            IToken token = (IToken) it.next();
            out.println(indent + token.getStartingOffset() + " " + token.getSize() + " "
                + language.getTokenClass(token.getType()) + " " + escape(token.getLexeme()));
            if (token.getNestedLanguageTokens() != null)
                printTokens(token.getNestedLanguageTokens(), indent + "  ");
        }
    }

    private static String escape(String text)
    {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }

    /** Prints the class file name and the generated source of each file the check built. */
    private static void printJava(CPL cpl, FileEnvironment env)
    {
        URI path = JspLanguageX.getRelativePath(env.getIFile().getURI(), cpl);
        String[] outputs = ((Language) env.getAst().getLanguage()).getOutputFile(
            String.valueOf(path != null ? path : env.getIFile().getURI()));
        out.println("// class file: " + (outputs == null ? null : String.join(", ", outputs)));
        for (FileEnvironment.SourceFileBuilder builder : env.getSourceFileBuilders())
        {
            out.println("// source file: " + builder.getIFile().getFile().getName()
                + ", encoding: " + builder.getEncoding());
            out.print(builder.getText());
        }
    }

    /**
     * Prints the completion range and, as an editor shows them, the completions the locator's code
     * helper offers that begin with the text typed in the range up to the offset.
     */
    private static void complete(FileEnvironment env, ILocator locator, int offset)
    {
        CodeHelper helper = locator.createCodeHelper(env);
        StructureHelper.Range range = helper.getCompletionRange(offset);
        out.println("range " + range);
        String typed = range == null || range.start > offset ? "" : env.getText().substring(range.start, offset);
        List completions = helper.getCompletions(offset, offset > 0 ? env.getText().charAt(offset - 1) : '\0');
        for (int i = 0; completions != null && i < completions.size(); i++)
        {
            String item = describe(completions.get(i));
            if (item.substring(item.indexOf(' ') + 1).regionMatches(true, 0, typed, 0, typed.length()))
                out.println(item);
        }
    }

    /** The kind and name of a completion or identifier ("tag ex:greet", "attribute name required"). */
    private static String describe(Object item)
    {
        if (item instanceof ITag)
        {
            String prefix = ((ITag) item).getPrefixString();
            return "tag " + (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + ((ITag) item).getTagName();
        }
        if (item instanceof ITagLibraryFeature.ITagInfoEx)
            return "tag " + ((ITagLibraryFeature.ITagInfoEx) item).getTagName();
        if (item instanceof IAttribute)
            return "attribute " + ((IAttribute) item).getName() + (((IAttribute) item).isRequired() ? " required" : "");
        if (item instanceof IAttributeValue)
        {
            Object value = ((IAttributeValue) item).getValue();
            return "value " + (value instanceof File ? ((File) value).getName() + (((File) value).isDirectory() ? "/" : "") : value);
        }
        return String.valueOf(item);
    }

    /**
     * Prints the files the check found the page referring to, by web-application path: "include"
     * for static includes, "reference" for the file references its attributes hold (the ones the
     * file references service records as dependencies), "missing" marking files that do not exist;
     * then the service's diagnostics.
     */
    private static void refs(CPL cpl, FileEnvironment env, ILocator locator)
    {
        for (Map.Entry<IFile, Boolean> e : env.getDependencies().entrySet())
        {
            URI path = JspLanguageX.getRelativePath(e.getKey().getURI(), cpl);
            out.println((e.getValue() ? "reference " : "include ") + (path != null ? "/" + path : e.getKey().getURI())
                + (e.getKey().exists() ? "" : " missing"));
        }
        ILineInfo lineInfo = env.getAst().getTokenStream().getAbsoluteLineInfo();
        for (Diagnostic diag : locator.getDiagnosticList(true).get(true, Diagnostic.Severity.INFO))
        {
            if (String.valueOf(diag.getMessage()).startsWith("jsp.file-reference."))
                out.println((lineInfo.getLine(diag.getStartingOffset()) + 1) + ":"
                    + (lineInfo.getColumn(diag.getStartingOffset()) + 1) + ": " + diag.getMessage());
        }
    }

    /** Prints the innermost token at the offset and what the code helper says is there. */
    private static void locate(FileEnvironment env, ILocator locator, int offset)
    {
        ITokenStream tokens = env.getAst().getTokenStream();
        IToken token = tokens.getTokenAtOffset(offset, false);
        while (token != null)
        {
            out.println("token " + token.getStartingOffset() + " " + token.getSize() + " "
                + tokens.getLanguage().getTokenClass(token.getType()) + " " + escape(token.getLexeme()));
            tokens = token.getNestedLanguageTokens();
            token = tokens == null ? null : tokens.getTokenAtOffset(offset, false);
        }
        CodeHelper.IdentifierInfo info;
        try
        {
            info = locator.createCodeHelper(env).getIdentifierInfo(offset);
        }
        catch (UnsupportedOperationException e)
        {
            info = null;
        }
        if (info != null)
            out.println("identifier " + info.getInfoType() + " " + describe(info.getIDObject())
                + (info.getFile() == null ? "" : " in " + info.getFile().getURI() + " at " + info.getOffset())
                + (info.isDefinite() ? "" : " (indefinite)"));
    }

    /** Feeds the file through the designer's HTML event parser and prints each event. */
    private static void html(CPL cpl, IFile file) throws IOException
    {
        FS.ReaderOptions options = new FS.ReaderOptions();
        options.oContext = cpl;
        char[] chars = FileEnvironment.read(FS.getReader(file, options)).toCharArray();
        IHtmlParser parser = new ClientHtmlParser();
        parser.setCallback(new IHtmlParser.Callback()
        {
            public void onText(IHtmlParser.IHtmlToken token)
            {
                print("text", null, token);
            }

            public void onStartTagBegin(String tagName, IHtmlParser.IHtmlToken token)
            {
                print("start-tag", tagName, token);
            }

            public void onBeginAttribute(String attribute, IHtmlParser.IHtmlToken token)
            {
                print("attribute", attribute, token);
            }

            public void onEndAttribute()
            {
                print("end-attribute", null, null);
            }

            public void onStartTagEnd(IHtmlParser.IHtmlToken token)
            {
                print("start-tag-end", null, token);
            }

            public void onEndTag(String tagName, IHtmlParser.IHtmlToken token)
            {
                print("end-tag", tagName, token);
            }

            public void onBeginComment(IHtmlParser.IHtmlToken token)
            {
                print("comment", null, token);
            }

            public void onEndComment(IHtmlParser.IHtmlToken token)
            {
                print("end-comment", null, token);
            }

            private void print(String event, String name, IHtmlParser.IHtmlToken token)
            {
                out.println(event + (name == null ? "" : " " + name) + (token == null ? ""
                    : " " + token.getStart() + " " + token.getEnd() + " " + escape(token.getText())));
            }
        });
        parser.parse(chars, 0, chars.length);
    }

    private static final List<String> COMMANDS =
        Arrays.asList("check", "java", "tokens", "html", "complete", "locate", "refs", "outline");

    private static PrintStream out;
    private static final Map<Boolean, Javelin> ENGINES = new HashMap<Boolean, Javelin>();

    private final boolean _commandline;
    private final Map<String, ILanguage> _languages = new LinkedHashMap<String, ILanguage>();
    private final Map<String, ILanguage> _languagesByName = new HashMap<String, ILanguage>();
    private final Map<Class, Class> _featureClasses = new HashMap<Class, Class>();
    private IFileReferences _fileReferences;
}
