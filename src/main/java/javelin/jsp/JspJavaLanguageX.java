package javelin.jsp;

import com.bea.languages.jsp.IJspScriptLanguage;
import com.bea.languages.jsp.IJspScriptTransform;

/**
 * Factory class for the {@link IJspScriptTransform}, which creates the derived
 * elements (such as the Java script to be checked for semantics.)
 */

public class JspJavaLanguageX implements IJspScriptLanguage {

   /**
    * A new transform is created on every call for the given context.
    */
   public IJspScriptTransform getTransform(IJspScriptTransform.ITransformContext context) {
      return new JspJavaTransform(context);
   }

}
