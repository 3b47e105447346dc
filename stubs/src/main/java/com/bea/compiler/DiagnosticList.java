// Stand-in for the host compiler framework: a list of diagnostics, with nested lists.
package com.bea.compiler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Diagnostics of one language over one file's offsets; other lists (of nested regions, of other
 * checks) are added to it as nested lists.
 */
public class DiagnosticList
{
    public DiagnosticList(ILanguage language, ILineInfo lineInfo)
    {
        _language = language;
        _lineInfo = lineInfo;
    }

    /** A copy of the other list's own diagnostics and nested lists. */
    public DiagnosticList(DiagnosticList other)
    {
        this(other._language, other._lineInfo);
        _diagnostics.addAll(other._diagnostics);
        _nested.addAll(other._nested);
    }

    /**
     * A list of the other list's language that takes the other list's own diagnostics starting in
     * [startingOffset, endingOffset), moved by delta.
     */
    public DiagnosticList(DiagnosticList other, int startingOffset, int endingOffset, int delta, ILineInfo lineInfo)
    {
        this(other._language, lineInfo);
        for (Diagnostic diag : other._diagnostics)
        {
            if (diag.getStartingOffset() < startingOffset || diag.getStartingOffset() >= endingOffset)
                continue;
            if (delta == 0)
                _diagnostics.add(diag);
            else
                _diagnostics.add(diag.moved(delta));
        }
    }

    public ILanguage getLanguage()
    {
        return _language;
    }

    /** The line info that turns the diagnostics' offsets into lines and columns. */
    public ILineInfo getLineInfo()
    {
        return _lineInfo;
    }

    public void add(int startingOffset, int endingOffset, String messageId, Object[] messageArgs,
                    Diagnostic.Severity severity)
    {
        _diagnostics.add(new Diagnostic(startingOffset, endingOffset, messageId, messageArgs, severity));
    }

    /** The resource bundle would give the message text, which the stand-in does not show. */
    public void add(int startingOffset, int endingOffset, String messageId, Object[] messageArgs,
                    Diagnostic.Severity severity, ResourceBundle resourceOverride)
    {
        add(startingOffset, endingOffset, messageId, messageArgs, severity);
    }

    public void add(int startingOffset, int endingOffset, String message, Diagnostic.Severity severity)
    {
        add(startingOffset, endingOffset, message, null, severity);
    }

    /** Adds the other list as a nested list. */
    public void add(DiagnosticList list)
    {
        if (list != null && list != this)
            _nested.add(list);
    }

    public List<DiagnosticList> getNestedDiagnosticLists()
    {
        return _nested;
    }

    /**
     * The diagnostics at least as severe as the given severity, with those of the nested lists
     * when fNested. A diagnostic reached twice is given once.
     */
    public List<Diagnostic> get(boolean fNested, Diagnostic.Severity severity)
    {
        List<Diagnostic> ret = new ArrayList<Diagnostic>();
        collect(fNested, severity, ret, new IdentityHashMap<Object, Object>());
        return ret;
    }

    private void collect(boolean fNested, Diagnostic.Severity severity, List<Diagnostic> ret, Map<Object, Object> seen)
    {
        if (seen.put(this, this) != null)
            return;
        for (Diagnostic diag : _diagnostics)
        {
            if (diag.getSeverity().compareTo(severity) <= 0 && seen.put(diag, diag) == null)
                ret.add(diag);
        }
        if (fNested)
        {
            for (DiagnosticList list : _nested)
                list.collect(true, severity, ret, seen);
        }
    }

    public void setReadOnly()
    {
        _readOnly = true;
    }

    public boolean isReadOnly()
    {
        return _readOnly;
    }

    private final ILanguage _language;
    private final ILineInfo _lineInfo;
    private final List<Diagnostic> _diagnostics = new ArrayList<Diagnostic>();
    private final List<DiagnosticList> _nested = new ArrayList<DiagnosticList>();
    private boolean _readOnly;
}
