// Stand-in for the host compiler framework: the JSP language, as the host and other plug-ins extend it.
package com.bea.languages.jsp;

import com.bea.compiler.ILanguage;

import java.util.List;

/**
 * The JSP language: its scripting, template and attribute languages and its extension checkers.
 */
public interface IJspLanguage extends ILanguage
{
    void addScriptLanguage(String name, IJspScriptLanguage scriptLang);

    void addTagScriptLanguage(String name, IJspScriptLanguage scriptLang);

    /** Registers the language for template text of a MIME type (such as "text/html"). */
    void addTemplateLanguage(String mime, ILanguage lang);

    ILanguage getTemplateLanguage(String mime);

    void registerAttributeLanguage(String languageName, ILanguage language);

    ILanguage getELAttributeLanguage();

    void addExtensionChecker(IJspExtensionChecker checker);

    /** The extension checkers (IJspExtensionChecker) to run. */
    List getExtensionCheckers();
}
