/*
 * Registers HTML as a root-only language under the id html and supplies what the engine asks of
 * it: highlighting classes for scanner token types, the resource base for diagnostic messages, and
 * a new HtmlAnalyzer per file. Every class that getTokenClass can return is also listed by
 * getTokenClasses, so a new class must be added to both.
 */
package javelin.html;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

/**
 * The HTML language: stand-alone HTML files, and the template text of JSP pages.
 */
public class HtmlLanguageX extends Language
{
    /**
     * Highlighting class names returned for token types.
     */
    protected static final String ELEMENT = "html.element";
    protected static final String ATTRIBUTE_NAME = "html.attributename";
    protected static final String ATTRIBUTE_VALUE = "html.attributevalue";
    protected static final String COMMENT = "html.comment";
    protected static final String TEXT = "html.text";
    protected static final String ERROR = "html.error";

    public HtmlLanguageX(IJavelin javelin)
    {
        super("html", javelin);
    }

    public LanguageType getLanguageType()
    {
        return LanguageType.ROOT_ONLY;
    }

    /**
     * Maps HtmlScanner's token types to highlighting classes; text, declarations and script
     * content are styled as text.
     */
    public String getTokenClass(int type)
    {
        switch (type)
        {
            case HtmlScanner.TAG_START:
            case HtmlScanner.TAG_END:
            case HtmlScanner.TAG_EMPTY_END:
            case HtmlScanner.END_TAG:
            case HtmlScanner.END_TAG_OPEN:
            case HtmlScanner.EQUALS:
                return ELEMENT;
            case HtmlScanner.ATTRIBUTE_NAME:
                return ATTRIBUTE_NAME;
            case HtmlScanner.OPEN_QUOTE:
            case HtmlScanner.VALUE:
            case HtmlScanner.CLOSE_QUOTE:
                return ATTRIBUTE_VALUE;
            case HtmlScanner.COMMENT_START:
            case HtmlScanner.COMMENT_TEXT:
            case HtmlScanner.COMMENT_END:
                return COMMENT;
            case HtmlScanner.TAG_ERROR:
                return ERROR;
            default:
                // Any other scanner type, whether present or new, is styled as text.
                return TEXT;
        }
    }

    public String[] getTokenClasses()
    {
        return new String[] {ELEMENT, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, COMMENT, TEXT, ERROR};
    }

    protected String getDiagnosticResourceBaseName()
    {
        // HTML diagnostics are looked up in the JSP language's message bundle.
        return "com.bea.languages.jsp.DiagnosticMessages";
    }

    public IAnalyzer createAnalyzer(ICPL cpl, IFile file)
    {
        // Passing this language lets HtmlLocator report it later through the analyzer's field.
        return new HtmlAnalyzer(cpl, file, this);
    }
}
