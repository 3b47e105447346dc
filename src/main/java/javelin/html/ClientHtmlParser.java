/*
 * Scans a character range as HTML and reports tags, attributes, comments and text to a Callback.
 * An HtmlScanner reads the range through ReaderImpl and reports each token's type and size to
 * TokenContext. TokenContext turns each one into a Token and hands it straight to an
 * HtmlEventParser, whose events reach EventHandler. EventHandler keeps a stack of open tag names,
 * the current attribute name and an in-start-tag flag, then forwards each event to the Callback
 * with the token wrapped in a ClientToken. setCallback must run before parse, because it builds
 * the scanner, reader and event parser that parse uses.
 */
package javelin.html;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.html.IHtmlParser;
import com.bea.languages.IAnalyzer;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Set;

import javelin.jsp.parserruntime.Symbol;

/**
 * Stripped down html parser that scans a character buffer and reports the
 * resulting tags, attributes, comments and text to an IHtmlParser callback.
 */
public class ClientHtmlParser implements IHtmlParser
{        
    /**
     * Replaces all parse state and builds a new scanner over a new ReaderImpl. The tag stack and
     * attribute state are not cleared by parse itself, so they carry over between parse calls
     * until this method runs again.
     */
    public void setCallback(Callback callback)
    {
        _callback = callback;
        _vctTags = new ArrayList();
        _strAttribute = null;
        _fInStartTag = false;
        _eventParser = new HtmlEventParser();
        _eventParser.setEventHandler(new EventHandler());
        _reader = new ReaderImpl();
        _scanner = new HtmlScanner(_reader,new TokenContext());
    }

    /**
     * Callbacks fire while next_token runs, because each scanned token is pushed through
     * TokenContext into the event parser; symbol 0 ends the loop.
     */
    public void parse(char[] rgch, int offset, int len)
    {            
        // An empty range returns before any buffer or offset state changes.
        if(len == 0)
            return;
        // The scanner built in setCallback reads through the same ReaderImpl, so rebinding its
        // buffer points the scanner at the new range.
        _reader.setBuffer(rgch,offset,len);
        _rgch = rgch;
        _offset = offset;
        _len = len;        
        // Token offsets count from the start of the range, not the array: with offset 10, tokens
        // of size 3 and 4 get starts 0 and 3.
        _ichCur = 0;
        try 
        {
            while(true)
            {
                Symbol sym = _scanner.next_token();                
                switch(sym.sym)
                {
                    case 0:
                        return;
                }    
            }
        }
        catch(IOException e)
        {
            // An IOException ends the parse; events already delivered to the callback stand.
            e.printStackTrace();
        }        
    }

    public String currentAttribute()
    {
        return _strAttribute;
    }
    
    /**
     * i counts down from the innermost open tag: with stack [html, body, p], topTag(0) is "p",
     * topTag(2) is "html" and topTag(3) is null.
     */
    public String topTag(int i)
    {   
        return i >= 0 && i < _vctTags.size() ? (String)_vctTags.get(_vctTags.size()-1-i) : null;
    }  

    public boolean isInStartTag()
    {
        return _fInStartTag;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Inner Classes
    //------------------------------------------------------------------------------------------------------------------

    public static class ReaderImpl extends Reader
    {
        public void close() throws IOException
        {
        }

        /**
         * setBuffer must have been called first, since _reader starts out null.
         */
        public int read( char[] cbuf, int offset, int len ) throws IOException
        {
            return _reader.read(cbuf,offset,len);
        }

        public void setBuffer(char[] rgch,int offset,int len)
        {
            _reader = new CharArrayReader(rgch,offset,len);
        }

        Reader _reader;
    }
        
    /**
     * Offsets it reports are relative to the start of the parsed range.
     */
    class ClientToken implements IHtmlToken
    {
        ClientToken(IToken tk)
        {
            _tk = tk;
        }
        
        public int getEnd()
        {
            return _tk.getEndingOffset();
        }

        public int getStart()
        {
            return _tk.getStartingOffset();
        }

        public String getText()
        {
            return _tk.getLexeme();
        }

        IToken _tk;
    }


    class EventHandler implements HtmlEventHandler
    {
        public void onText(IToken token)
        {
            _callback.onText(new ClientToken(token));
        }

        /**
         * Answers false whatever set of tag names is passed.
         */
        public boolean closeTagAtDescendent(Set setTagNames, IToken tk)
        {
            return false;
        }

        /**
         * The name is pushed and the flag set before forwarding, so the callback already sees this
         * tag at topTag(0) and isInStartTag() true.
         */
        public void onStartTagBegin(String strTagName, IToken token)
        {
            _vctTags.add(strTagName);
            _fInStartTag = true;
            _callback.onStartTagBegin(strTagName, new ClientToken(token));

        }

        public void onBeginAttribute(String strAttribute, IToken token)
        {
            _strAttribute = strAttribute;
            _callback.onBeginAttribute(strAttribute, new ClientToken(token));
        }

        public void onEndAttribute(IToken tk, boolean fBefore)
        {
            _strAttribute = null;
            _callback.onEndAttribute();
        }


        /**
         * For an empty element such as <br/>, the start-tag end is reported first, then a
         * synthetic end tag pops the name pushed in onStartTagBegin; fBefore is true, so the
         * callback gets a null token.
         */
        public void onStartTagEnd(IToken token, boolean fEmpty)
        {
            _fInStartTag = false;
            _callback.onStartTagEnd(new ClientToken(token));
            if(fEmpty)
                onEndTag((String)_vctTags.get(_vctTags.size()-1),null,true);
        }


        /**
         * Pops the top entry without comparing it to strTagName, so the stack stays balanced only
         * while every end-tag event pairs with an earlier start tag.
         */
        public void onEndTag(String strTagName, IToken token, boolean fBefore)
        {
            _vctTags.remove(_vctTags.size()-1);
            _callback.onEndTag(strTagName, fBefore ? null : new ClientToken(token));
        }

        /**
         * Unmatched end tags leave the stack alone and reach the callback as plain text.
         */
        public void onUnmatchedEndTag(IToken token)
        {
            _callback.onText(new ClientToken(token));
        }

        public void onBeginComment(IToken token)
        {
            _callback.onBeginComment(new ClientToken(token));
        }

        public void onEndComment(IToken token)
        {
            _callback.onEndComment(new ClientToken(token));
        }
        
        /**
         * These three queries give the event parser the state this parser's own handlers keep.
         */
        public boolean inStartTag()
        {
            return ClientHtmlParser.this.isInStartTag();
        }
        
        public boolean inAttribute()
        {
            return (ClientHtmlParser.this.currentAttribute() != null);
        }
        
        public String topTag(int i)
        {
            return ClientHtmlParser.this.topTag(i);
        }
    }
    
    class Token implements IToken
    {

        int _start;
        
        public Token(int type, int start, int size, String lexeme)
        {
            _type = type;
            _start = start;
            _size = size;
            _lexeme = lexeme;
        }

        public String getText()
        {
            // _start counts from the start of the parsed range, which begins at _offset in rgch.
            return new String(_rgch,_offset+_start,_size);
        }

        public boolean isOutOfDate()
        {
            return false;
        }

        public int getType()
        {
            return _type;
        }

        public int getStartingOffset()
        {
            return _start;
        }

        /**
         * The end is exclusive: start 5 and size 3 give 8.
         */
        public int getEndingOffset()
        {
            return _start+_size;
        }

        public int getSize()
        {
            return _size;
        }

        public String getLexeme()
        {
            return _lexeme;
        }

        public ITokenStream getNestedLanguageTokens()
        {
            return null;
        }

        public boolean isNestedLanguageMarker()
        {
            return false;
        }

        int _size;

        int _type;

        String _lexeme;

    }
    class TokenContext implements IAnalyzer.ITokenStreamBuilder
    {
        /**
         * The lexeme is cut from _rgch at _offset+_ichCur before the cursor advances, and the
         * event parser runs synchronously, so events fire in token order during next_token.
         */
        public IToken addNextToken(int type, int size)
        {
            IToken ret = new Token(type,_ichCur,size,new String(_rgch,_offset+_ichCur,size));
            _ichCur += size;
            _eventParser.processToken(ret);
            return ret;
        }

        /**
         * Diagnostics from the scanner are discarded.
         */
        public void addDiagnostic(String msgId, IToken token, Object[] args, Diagnostic.Severity severity)
        {
        }

        /**
         * No token stream is kept; tokens exist only as they pass to the event parser.
         */
        public ITokenStream getTokenStream()
        {
            throw new UnsupportedOperationException();
        }

        public IAnalyzer.IIncLexAlgorithm getDefaultIncLexer()
        {
            throw new UnsupportedOperationException();
        }

    }

    private Callback _callback;    
    private HtmlScanner _scanner;
    private char[] _rgch;
    private int _offset;
    private int _len;
    private int _ichCur;
    private ArrayList _vctTags;
    private String _strAttribute;
    private boolean _fInStartTag;
    private HtmlEventParser _eventParser;
    ReaderImpl _reader = new ReaderImpl();
}
