// Stand-in for the host compiler framework: the host's services while one file is parsed and checked.
package javelin;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.MirrorUtils;
import com.bea.languages.IAnalyzer;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;
import com.bea.languages.Language;
import com.bea.languages.java.IMirrorLocator;
import com.bea.languages.lang.SimpleTokenStreamBuilder;
import com.bea.languages.lang.TokenStream;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import workshop.util.filesystem.FS;

/**
 * Runs a language's analyzer over one file (lex, parse, check) and serves it, its nested regions
 * and its code helpers: token stream builders, nested regions, included files, types, check
 * results of other files, dependencies and generated source files.
 */
class FileEnvironment implements IAnalyzer.ILanguageParseEnvironment, IAnalyzer.ILanguageEnvironment,
                                 IAnalyzer.IExtraInfoLanguageEnvironment, IHelperEnvironment
{
    FileEnvironment(CPL cpl, IFile file, Language language)
    {
        _cpl = cpl;
        _file = file;
        _language = language;
    }

    /**
     * Reads the file through its analyzer's reader (through its registered encoder when the
     * analyzer gives none), lexes and parses it; returns the AST.
     */
    IAst parse() throws IOException
    {
        _analyzer = _language.createAnalyzer(_cpl, _file);
        InputStream input = FS.getInputStream(_file);
        Reader reader = _analyzer.getReader(input);
        if (reader == null)
        {
            input.close();
            FS.ReaderOptions options = new FS.ReaderOptions();
            options.oContext = _cpl;
            reader = FS.getReader(_file, options);
        }
        _text = read(reader);
        ITokenStream tokens = _analyzer.lex(getTokenStreamBuilder(new TokenStream(_language, _text)), null);
        _ast = _analyzer.parse(new Ast(_language, tokens), this, null);
        return _ast;
    }

    /** Parses and checks the file; returns the check's locator. */
    ILocator check() throws IOException
    {
        parse();
        return _analyzer.check(_ast, this, null);
    }

    static String read(Reader reader) throws IOException
    {
        StringBuilder buf = new StringBuilder();
        char[] chars = new char[8192];
        try
        {
            int n;
            while ((n = reader.read(chars)) > 0)
                buf.append(chars, 0, n);
        }
        finally
        {
            reader.close();
        }
        return buf.toString();
    }

    String getText()
    {
        return _text;
    }

    IAnalyzer getAnalyzer()
    {
        return _analyzer;
    }

    IAst getAst()
    {
        return _ast;
    }

    /** The files the check recorded as dependencies, with whether they depend on their check. */
    Map<IFile, Boolean> getDependencies()
    {
        return _dependencies;
    }

    /** The generated source files the check built. */
    List<SourceFileBuilder> getSourceFileBuilders()
    {
        return _builders;
    }

    // ILanguageParseEnvironment

    public IAnalyzer.ITokenStreamBuilder getTokenStreamBuilder(ITokenStream tokenStream)
    {
        return new SimpleTokenStreamBuilder((TokenStream) tokenStream);
    }

    public NestedRegion setNestedRegion(ILanguage language, IToken token, ITokenStream outerTokenStream,
                                        int skipStart, int size, ITransducer[] transducers,
                                        IAnalyzer.IOuterLangParseArgument outerLangArg)
    {
        TokenStream nested = TokenStream.createNested(language, (TokenStream) outerTokenStream, token, skipStart,
                                                      size, transducers);
        IAnalyzer analyzer = ((Language) language).createAnalyzer(_cpl, _file);
        ITokenStream tokens = analyzer.lex(getTokenStreamBuilder(nested), outerLangArg);
        IAst ast = analyzer.parse(new Ast(language, tokens), this, outerLangArg);
        IToken marker = ((TokenStream) outerTokenStream).setNestedLanguageTokens(token, tokens);
        return new NestedRegion(ast, marker);
    }

    public IIncludeInfo readIncludedFile(IFile file, String path, Reader reader, ILanguage language,
                                         int diagStart, int diagEnd, String diagMsgID,
                                         IIncludeInfo parentInclude) throws IOException
    {
        addDependency(file, false);
        return new IncludeInfo(file, new TokenStream(language, read(reader)), diagStart, diagEnd, diagMsgID,
                               parentInclude);
    }

    // ILanguageEnvironment, IHelperEnvironment

    public ICPL getCPL()
    {
        return _cpl;
    }

    public IFile getIFile()
    {
        return _file;
    }

    public TypeDeclaration getTypeDeclaration(String qualifiedName)
    {
        TypeDeclaration decl = MirrorUtils.Type.getTypeDeclaration(qualifiedName, _cpl.getClassLoader());
        return decl != null ? decl : _cpl.getGeneratedType(qualifiedName);
    }

    public Object getLastCheckResult(IFile file, String className)
    {
        return _cpl.getLastCheckResult(file, className);
    }

    public void addDependency(IFile file, boolean fDependsOnCheck)
    {
        _dependencies.put(file, fDependsOnCheck || Boolean.TRUE.equals(_dependencies.get(file)));
    }

    public ICompositeFileBuilder getSourceFileBuilder(ILanguage language, String fileName)
    {
        SourceFileBuilder builder = new SourceFileBuilder(_cpl, language, FS.getIFile("file", fileName),
                                                          _ast.getTokenStream().getAbsoluteLineInfo());
        _builders.add(builder);
        return builder;
    }

    /**
     * An included file read into its own token stream.
     */
    static class IncludeInfo implements IIncludeInfo
    {
        IncludeInfo(IFile file, ITokenStream tokenStream, int start, int end, String diagMsgID, IIncludeInfo parent)
        {
            _file = file;
            _tokenStream = tokenStream;
            _start = start;
            _end = end;
            _diagMsgID = diagMsgID;
            _parent = parent;
        }

        public IFile getFile()
        {
            return _file;
        }

        public ITokenStream getTokenStream()
        {
            return _tokenStream;
        }

        public ILineInfo getLineInfo()
        {
            return _tokenStream.getAbsoluteLineInfo();
        }

        public int getIncludeStartingOffset()
        {
            return _start;
        }

        public int getIncludeEndingOffset()
        {
            return _end;
        }

        public String getDiagnosticMsgID()
        {
            return _diagMsgID;
        }

        public IIncludeInfo getParentInclude()
        {
            return _parent;
        }

        private final IFile _file;
        private final ITokenStream _tokenStream;
        private final int _start;
        private final int _end;
        private final String _diagMsgID;
        private final IIncludeInfo _parent;
    }

    /**
     * A generated source file: its text, and the pieces of it that stand for offsets of the
     * checked file. The stand-in has no language to check it in, so it has no diagnostics and no
     * locator of its own; the project only learns the class it declares.
     */
    static class SourceFileBuilder implements ICompositeFileBuilder, ICompositeFileBuilder.IMappedSourceFile
    {
        SourceFileBuilder(CPL cpl, ILanguage language, IFile file, ILineInfo sourceLineInfo)
        {
            _cpl = cpl;
            _language = language;
            _file = file;
            _sourceLineInfo = sourceLineInfo;
        }

        String getText()
        {
            return _text.toString();
        }

        String getEncoding()
        {
            return _encoding;
        }

        public void setEncoding(String encoding)
        {
            _encoding = encoding;
        }

        /** Text of an include keeps no mapping: its offsets are not the checked file's. */
        public void appendString(String text, int startingOffset, int endingOffset, IIncludeInfo include)
        {
            append(text, startingOffset, endingOffset, include, 0);
        }

        public void appendRegion(ITokenStream tokenStream, IIncludeInfo include)
        {
            append(tokenStream.getTextBuffer().getText(), tokenStream.getStartingOffset(),
                   tokenStream.getStartingOffset() + tokenStream.getSize(), include, 1);
        }

        /** Appends text that stands for a range of the checked file; copied is 1 for the range's own text. */
        private void append(String text, int startingOffset, int endingOffset, IIncludeInfo include, int copied)
        {
            if (startingOffset >= 0 && include == null)
                _pieces.add(new int[] { _text.length(), _text.length() + text.length(), startingOffset, endingOffset, copied });
            _text.append(text);
        }

        /** The project learns the class the file declares. */
        public IMappedSourceFile close()
        {
            _cpl.addGeneratedSource(getText());
            return this;
        }

        public IFile getIFile()
        {
            return _file;
        }

        public IMirrorLocator getLocator()
        {
            return null;
        }

        /** The generated offset of a source offset, -1 when the offset's text was not copied (not script code). */
        public int mapOffset(int offset)
        {
            for (int[] piece : _pieces)
            {
                if (piece[4] == 1 && piece[2] <= offset && offset <= piece[3])
                    return piece[0] + Math.min(offset - piece[2], piece[1] - piece[0]);
            }
            return -1;
        }

        /** The source offset of a generated offset, -1 when it has no source. */
        public int inverseMapOffset(int offset)
        {
            for (int[] piece : _pieces)
            {
                if (piece[0] <= offset && offset <= piece[1])
                    return piece[2] + Math.min(offset - piece[0], piece[3] - piece[2]);
            }
            return -1;
        }

        public DiagnosticList harvestDiagnostics(boolean aggregateUpstream, DiagnosticList list)
        {
            return list != null ? list : new DiagnosticList(_language, _sourceLineInfo);
        }

        private final CPL _cpl;
        private final ILanguage _language;
        private final IFile _file;
        private final ILineInfo _sourceLineInfo;
        private final StringBuilder _text = new StringBuilder();
        /** generated start, generated end, source start, source end, copied */
        private final List<int[]> _pieces = new ArrayList<int[]>();
        private String _encoding;
    }

    private final CPL _cpl;
    private final IFile _file;
    private final Language _language;
    private String _text;
    private IAnalyzer _analyzer;
    private IAst _ast;
    private final Map<IFile, Boolean> _dependencies = new LinkedHashMap<IFile, Boolean>();
    private final List<SourceFileBuilder> _builders = new ArrayList<SourceFileBuilder>();
}
