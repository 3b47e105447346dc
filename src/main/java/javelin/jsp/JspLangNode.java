package javelin.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.jsptransition.ILangNode;

/**
 * JSP extension information for the language node.
 */

public class JspLangNode implements ILangNode
{
   private IAst _ast;
   private IIncludeInfo _include;

   public JspLangNode(IAst ast, IIncludeInfo include)
   {
      _ast = ast;
      _include = include;
   }

   /**
    * The end offset of this node
    */
   public int getEnd()
   {
      return _ast.getTokenStream().getStartingOffset() + _ast.getTokenStream().getSize();
   }

   public ILanguage getLanguage()
   {
      // Only this accessor tolerates a null AST; the offset and token stream accessors dereference
      // it directly.
      if(_ast==null)return null;
      return _ast.getLanguage();
   }

   /**
    * Access to the JSP AST for direct query of the state.
    */
   public IAst getAst()
   {
      return _ast;
   }

   /**
    * The start offset of this node
    */
   public int getStart()
   {
      return _ast.getTokenStream().getStartingOffset();
   }

   /**
    * Access to the underlying token stream.
    */
   public ITokenStream getTokenStream()
   {
      return _ast.getTokenStream();
   }

   public IIncludeInfo getIncludeInfo()
   {
      return _include;
   }

}
