/*
 * Parse context handed to a template language. Template state and the top structure node are all
 * kept by the shared parser, so a value stored through setTemplateState is the one that
 * getTemplateState later reads back from that same parser.
 */
package javelin.jsp;

import com.bea.compiler.ILanguage;
import com.bea.languages.jsp.IJspTemplateContext;
import com.bea.languages.jsp.IStructureAstNode;

/**
 * class used to provide information to a parser for a specific language
 */
class JspTemplateContext extends JspParseContext implements IJspTemplateContext
{
    ILanguage _lang;
    protected JspTemplateContext(JspParser parser, ILanguage lang)
    {
        super(parser);
        _lang = lang;
    }

    public void setTemplateState(IStructureAstNode astNode, Object oState)
    {
        _parser.setTemplateState(astNode, oState);
    }

    public Object getTemplateState()
    {
        return _parser.getTemplateState();
    }

    public IStructureAstNode getTopNode()
    {
      return _parser.getTopStructureNode();
    }
}
