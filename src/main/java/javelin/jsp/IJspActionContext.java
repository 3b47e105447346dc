package javelin.jsp;

/**
 * What the JSP scanner asks the parser about action prefixes while it scans a page.
 */
public interface IJspActionContext
{
    /** True when a tag library is declared for the prefix, so "prefix:name" tags are actions. */
    boolean isActionPrefix(String prefix);

    /** True when the prefix stands for the standard actions (http://java.sun.com/JSP/Page). */
    boolean isWellKnownActionPrefix(String prefix);

    /** True when a tag with this prefix was already met before any declaration of the prefix. */
    boolean isUndeclaredActionPrefix(String prefix);

    /**
     * Remembers where a tag with a not (yet) declared prefix was met; diagnostic is a
     * JspScanner.ActionPrefixDiagnostic, reported if a taglib directive declares the prefix later.
     */
    void saveUndeclaredActionPrefixDiagnostic(String prefix, Object diagnostic);
}
