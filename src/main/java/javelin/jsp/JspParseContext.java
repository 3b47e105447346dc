package javelin.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;
import com.bea.languages.jsp.IJspParseContext;

/**
 * class used to provide information to a parser for a specific language
 */
public class JspParseContext implements IJspParseContext
{
    /**
     * Nested contexts share the outer context's parser.
     */
    JspParser _parser;
    boolean _validatedScript = false;

    public JspParseContext(JspParser parser)
    {
        _parser = parser;
    }

    /**
     * Only valid when outer is a JspParseContext, because of the cast.
     */
    public JspParseContext(IJspParseContext outer)
    {
        _parser = ((JspParseContext)outer)._parser;
    }

    public IAst getAst()
    {
        return _parser.getAst();
    }

    public boolean isXMLDocument()
    {
        return _parser.isXMLDocument();
    }

    public IIncludeInfo getIncludeInfo()
    {
        return _parser.getIncludeInfo();
    }

    public ILanguage getNestedScriptLanguage()
    {
        return _parser.getNestedScriptLanguage();
    }

    /**
     * Language implementation should generally only pass validation
     * information if it "expects" a syntax usually of the form:
     *
     *          <%= expression %>
     *          <%! declaration; %>
     *          <% scriptlet %>
     */
    public void setValidatedScript(boolean validate)
    {
        _validatedScript = validate;
    }

    /**
     * False unless setValidatedScript(true) was called on this context.
     */
    public boolean performValidation()
    {
        return _validatedScript;
    }

    public ITransducer[] getAttributeTransducers()
    {
        return _parser.getAttributeTransducer();
    }
}
