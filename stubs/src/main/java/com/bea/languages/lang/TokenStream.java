// Stand-in for the host compiler framework: the token stream of a file or of a nested region.
package com.bea.languages.lang;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.ITransducer;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Tokens scanned from a text buffer. Tokens are appended in order (see SimpleTokenStreamBuilder),
 * each starting where the previous one ended in the buffer. A stream over a nested region starts
 * at the region's file offset; when transducers rewrote the region's text, an offset map gives the
 * file offset of each buffer position, so tokens keep file offsets.
 */
public class TokenStream implements ITokenStream
{
    /** A stream over a whole file's text, from offset 0. */
    public TokenStream(ILanguage language, String text)
    {
        this(language, new TextBuffer(text), 0, null, new LineInfo(text));
    }

    /**
     * A stream over a buffer standing at startingOffset in a file with the given line info.
     * offsetMap, when not null, holds the file offset of every buffer position 0..size.
     */
    public TokenStream(ILanguage language, ITextBuffer buffer, int startingOffset, int[] offsetMap,
                       ILineInfo absoluteLineInfo)
    {
        _language = language;
        _buffer = buffer;
        _startingOffset = startingOffset;
        _offsetMap = offsetMap;
        _lineInfo = absoluteLineInfo;
        _diagnostics = new DiagnosticList(language, absoluteLineInfo);
    }

    /**
     * A stream for a nested region: size buffer characters of the outer stream, from skipStart
     * characters after the start of the outer token, rewritten by the transducers in turn.
     */
    public static TokenStream createNested(ILanguage language, TokenStream outer, IToken token, int skipStart,
                                           int size, ITransducer[] transducers)
    {
        int pos = outer.bufferPosition(token.getStartingOffset()) + skipStart;
        String text = outer._buffer.getText(pos, size);
        int[] map = new int[size + 1];
        for (int i = 0; i <= size; i++)
            map[i] = outer.fileOffset(pos + i);

        if (transducers != null)
        {
            for (ITransducer transducer : transducers)
            {
                TextBuffer buffer = new TextBuffer(text);
                StringBuilder newText = new StringBuilder();
                List<Integer> newMap = new ArrayList<Integer>();
                int i = 0;
                ITransducer.Entity entity;
                while ((entity = transducer.findNextEntity(buffer, i)) != null)
                {
                    for (; i < entity.startingOffset; i++)
                    {
                        newText.append(text.charAt(i));
                        newMap.add(map[i]);
                    }
                    // The replacement stands at the entity's offset; the text after it keeps its own.
                    newText.append(entity.value);
                    for (int k = 0; k < entity.value.length(); k++)
                        newMap.add(map[i]);
                    i = entity.startingOffset + entity.size;
                }
                for (; i <= text.length(); i++)
                {
                    if (i < text.length())
                        newText.append(text.charAt(i));
                    newMap.add(map[i]);
                }
                text = newText.toString();
                map = new int[newMap.size()];
                for (int k = 0; k < map.length; k++)
                    map[k] = newMap.get(k);
            }
        }
        return new TokenStream(language, new TextBuffer(text), map[0], map, outer._lineInfo);
    }

    public ILanguage getLanguage()
    {
        return _language;
    }

    public ITextBuffer getTextBuffer()
    {
        return _buffer;
    }

    public DiagnosticList getDiagnosticList()
    {
        return _diagnostics;
    }

    public ILineInfo getAbsoluteLineInfo()
    {
        return _lineInfo;
    }

    public int getStartingOffset()
    {
        return _startingOffset;
    }

    public int getSize()
    {
        return fileOffset(_buffer.getSize()) - _startingOffset;
    }

    public IToken getTokenAtOffset(int offset, boolean fPrevious)
    {
        int i = indexAtOffset(offset, fPrevious);
        return i < 0 ? null : _tokens.get(i);
    }

    public Iterator getIterator(int offset, boolean fPrevious)
    {
        int i = indexAtOffset(offset, fPrevious);
        return new TokenIterator(i < 0 ? _tokens.size() : i);
    }

    /** The nested stream of the token standing at the given token's offset in this stream. */
    public ITokenStream getNestedLanguageTokens(IToken token)
    {
        IToken tk = getTokenAtOffset(token.getStartingOffset(), false);
        return tk == null ? null : tk.getNestedLanguageTokens();
    }

    public IToken appendAndGet(int size, int type, String lexeme)
    {
        return add(type, size, lexeme);
    }

    public void setReadOnly()
    {
        _readOnly = true;
    }

    /**
     * Replaces the token by a marker token over the same text that carries the nested stream, and
     * returns the marker.
     */
    public IToken setNestedLanguageTokens(IToken token, ITokenStream nestedTokens)
    {
        int i = _tokens.indexOf(token);
        Token marker = new Token(token.getType(), token.getStartingOffset(), token.getSize(),
                                 token.getLexeme(), nestedTokens);
        _tokens.set(i, marker);
        return marker;
    }

    /**
     * Appends a token of size buffer characters after the previous one; its lexeme is that text
     * unless one is given.
     */
    IToken add(int type, int size, String lexeme)
    {
        if (_readOnly)
            throw new IllegalStateException("token stream is read-only");
        int start = fileOffset(_position);
        int end = fileOffset(_position + size);
        Token token = new Token(type, start, end - start, lexeme != null ? lexeme : _buffer.getText(_position, size), null);
        _tokens.add(token);
        _position += size;
        return token;
    }

    /** The file offset of a buffer position. */
    int fileOffset(int position)
    {
        return _offsetMap == null ? _startingOffset + position : _offsetMap[position];
    }

    /** The first buffer position at the file offset. */
    int bufferPosition(int offset)
    {
        if (_offsetMap == null)
            return offset - _startingOffset;
        int lo = 0;
        int hi = _offsetMap.length - 1;
        while (lo < hi)
        {
            int mid = (lo + hi) >>> 1;
            if (_offsetMap[mid] < offset)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    /** The index of the first token ending after the offset (with fPrevious, at or after it). */
    private int indexAtOffset(int offset, boolean fPrevious)
    {
        int n = _tokens.size();
        if (n == 0 || offset < _tokens.get(0).getStartingOffset() || offset > _tokens.get(n - 1).getEndingOffset())
            return -1;
        int lo = 0;
        int hi = n - 1;
        while (lo < hi)
        {
            int mid = (lo + hi) >>> 1;
            int end = _tokens.get(mid).getEndingOffset();
            if (fPrevious ? end >= offset : end > offset)
                hi = mid;
            else
                lo = mid + 1;
        }
        return lo;
    }

    private class TokenIterator implements Iterator
    {
        TokenIterator(int index)
        {
            _index = index;
        }

        public boolean hasNext()
        {
            return _index < _tokens.size();
        }

        public Object next()
        {
            if (!hasNext())
                throw new NoSuchElementException();
            return _tokens.get(_index++);
        }

        private int _index;
    }

    private final ILanguage _language;
    private final ITextBuffer _buffer;
    private final int _startingOffset;
    private final int[] _offsetMap;
    private final ILineInfo _lineInfo;
    private final DiagnosticList _diagnostics;
    private final List<IToken> _tokens = new ArrayList<IToken>();
    private int _position;
    private boolean _readOnly;
}
