// Stand-in for the host compiler framework: one diagnostic (message id, arguments, severity, range).
package com.bea.compiler;

import java.util.Arrays;

/**
 * A diagnostic on a range of file offsets (-1 for the whole file). The host's message texts are
 * not part of the stand-in: the message is the id followed by the arguments.
 */
public class Diagnostic
{
    /** Severities, most severe first. */
    public enum Severity
    {
        ERROR,
        WARNING,
        INFO
    }

    public Diagnostic(int startingOffset, int endingOffset, String messageId, Object[] messageArgs,
                      Severity severity)
    {
        _startingOffset = startingOffset;
        _endingOffset = endingOffset;
        _messageId = messageId;
        _messageArgs = messageArgs;
        _severity = severity;
    }

    public int getStartingOffset()
    {
        return _startingOffset;
    }

    public int getEndingOffset()
    {
        return _endingOffset;
    }

    public Severity getSeverity()
    {
        return _severity;
    }

    /** This diagnostic with its offsets moved by delta. */
    Diagnostic moved(int delta)
    {
        return new Diagnostic(_startingOffset + delta, _endingOffset + delta, _messageId, _messageArgs, _severity);
    }

    /** The id, then the arguments in brackets when there are any. */
    public String getMessage()
    {
        if (_messageArgs == null || _messageArgs.length == 0)
            return _messageId;
        return _messageId + " " + Arrays.toString(_messageArgs);
    }

    private final int _startingOffset;
    private final int _endingOffset;
    private final String _messageId;
    private final Object[] _messageArgs;
    private final Severity _severity;
}
