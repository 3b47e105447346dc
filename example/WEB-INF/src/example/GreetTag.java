/*
 * Renders a JSP simple tag that writes one greeting line to the page's output, built from the two
 * attribute values that are set before doTag runs.
 */
package example;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/** The handler of the example library's greet tag: writes "greeting, name!". */
public class GreetTag extends SimpleTagSupport
{
    private String name;
    /**
     * Used as is when the tag is given no greeting attribute.
     */
    private String greeting = "Hello";

    public void setName(String name)
    {
        this.name = name;
    }

    public void setGreeting(String greeting)
    {
        this.greeting = greeting;
    }

    public void doTag() throws JspException, IOException
    {
        getJspContext().getOut().write(greeting + ", " + name + "!");
    }
}
