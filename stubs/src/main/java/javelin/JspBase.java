// Stand-in for the host compiler framework: the base class of the pages the host compiles.
package javelin;

import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.HttpJspPage;

/**
 * The page base class the command-line start names in the "superclass" compiler option.
 */
public abstract class JspBase extends HttpServlet implements HttpJspPage
{
    public void jspInit()
    {
    }

    public void jspDestroy()
    {
    }
}
