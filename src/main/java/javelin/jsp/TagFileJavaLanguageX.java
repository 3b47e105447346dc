/*
 * Language hook that gives each transform context a TagFileJavaTransform, so tag files get
 * tag-class code.
 */
package javelin.jsp;

import com.bea.languages.jsp.IJspScriptTransform;

public class TagFileJavaLanguageX extends JspJavaLanguageX {
    public IJspScriptTransform getTransform(IJspScriptTransform.ITransformContext context) {
        return new TagFileJavaTransform(context);
    }
}
