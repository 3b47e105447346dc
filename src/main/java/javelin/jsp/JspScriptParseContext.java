/*
 * Parse context carrying an isRealScript flag fixed at construction. It takes the parser either
 * directly or from an outer context, which must be a JspParseContext for the cast in the
 * superclass.
 */
package javelin.jsp;

import com.bea.languages.jsp.IJspParseContext;

public class JspScriptParseContext extends JspParseContext
{
    final boolean _isRealScript;

    public JspScriptParseContext(IJspParseContext outer, boolean isRealScript)
    {
        super(outer);
        _isRealScript = isRealScript;
    }

    public JspScriptParseContext(JspParser parser, boolean isRealScript)
    {
        super(parser);
        _isRealScript = isRealScript;
    }

    public boolean isRealScript()
    {
        return _isRealScript;
    }
}
