package javelin;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;

import com.bea.compiler.ICPL;
import com.bea.languages.jsp.IJspDirectives;
import com.bea.languages.jsp.IJspScriptTransform;
import com.bea.wlw.filesystem.IFile;

import javelin.jsp.TagFileJavaTransform;

import org.junit.Test;

/**
 * J10: the start's java command prints the class file name and the Java source a page or tag
 * file of the example web application is transformed to.
 */
public class StartJavaTest
{
    private static String java(String file) throws IOException
    {
        // The file is given relative to the example application.
        return StartRun.run("java", "example", file);
    }

    private static void assertHas(String text, String... parts)
    {
        // On failure the message holds the whole generated text, so the missing part can be
        // searched for.
        for (String part : parts)
            assertTrue(part + " in:\n" + text, text.contains(part));
    }

    /** Scriptlet inline, expression through out.print, custom tags through their handlers, EL with the function mapper. */
    @Test
    public void transformsAPageAndATagFileToJava() throws IOException
    {
        // Each part is looked for with contains, so neither their order nor what lies between them
        // is checked.
        assertHas(java("index.jsp"),
            "// class file: __index.class",
            "// source file: __index.java, encoding: UTF-8",
            "package jsp_servlet;",
            "import java.util.Date;",
            "public final class __index extends javelin.JspBase {",
            "_jsp_fnmap.mapFunction(\"ex:str\", java.lang.String.class, \"valueOf\", new java.lang.Class[] { java.lang.Object.class });",
            " String user = request.getParameter(\"user\"); ",
            "out.print( new Date() ",
            "example.GreetTag __tag0 = new example.GreetTag();",
            "__tag0.setName(((java.lang.String) pageContext.getExpressionEvaluator().evaluate(\"${param.user}\", "
                + "java.lang.String.class, pageContext.getVariableResolver(), _jsp_fnmap)));",
            "__tag0.setGreeting(\"Hi\");",
            "jsp_servlet._tags.__hello_tag __tag1 = new jsp_servlet._tags.__hello_tag();",
            "__tag1.setWho( user ",
            "out.write(((java.lang.String) pageContext.getExpressionEvaluator().evaluate(\"${ex:str(param.count)}\", ",
            "java.lang.String _jsp_page = \"/WEB-INF/jspf/footer.jspf\";");

        // The class name comes from the file name: hello.tag gives __hello_tag, the same class the
        // page creates for t:hello.
        assertHas(java("WEB-INF/tags/hello.tag"),
            "// class file: __hello_tag.class",
            "public final class __hello_tag extends javax.servlet.jsp.tagext.SimpleTagSupport {",
            "public void setWho(java.lang.String who) {",
            "jspContext.setAttribute(\"who\",getWho());",
            "if (getJspBody ()!=null )getJspBody ().invoke (_jspx_sout );");
    }

    /** The host's parts a transform is given, as stubs: what is appended goes to out. */
    private static Object stub(Class<?> type, StringBuilder out)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            switch (method.getName())
            {
            // Whatever the transform appends is collected in out and can be checked afterwards.
            case "append": out.append(args[0]); return null;
            case "getFile": return stub(IFile.class, out);
            case "getURI": return URI.create("file:/app/loose.tag");
            case "getCPL": return stub(ICPL.class, out);
            // An empty array rather than null is returned, so the dependencies can be walked
            // through without a null.
            case "getSourceDependencies": return new String[0];
            // Boolean methods must answer false, because a null for a primitive return would throw
            // NullPointerException. Other primitive returns are not covered here.
            default: return method.getReturnType() == boolean.class ? false : null;
            }
        });
    }

    /** A tag file transform given directives without tag file info writes its declarations all the same. */
    @Test
    public void declaresATagFileWithoutTagFileInfo()
    {
        StringBuilder out = new StringBuilder();
        TagFileJavaTransform transform = new TagFileJavaTransform(
            (IJspScriptTransform.ITransformContext) stub(IJspScriptTransform.ITransformContext.class, out));
        // With this stub every directive getter answers null, so the tag file info is null.
        transform.setDirectives((IJspDirectives) stub(IJspDirectives.class, out));
        transform.addBeforeDeclarations();
        assertHas(out.toString(), "_staticIsStale", "return this.jspContext;");
    }

    /** A JSP document declares its library by xmlns: the functions its EL uses are mapped all the same. */
    @Test
    public void mapsTheFunctionsAJspDocumentsElUses() throws IOException
    {
        assertHas(java("doc.jspx"),
            "_jsp_fnmap.mapFunction(\"ex:str\", java.lang.String.class, \"valueOf\", ",
            "evaluate(\"${ex:str(empty param.n)}\", java.lang.String.class, pageContext.getVariableResolver(), _jsp_fnmap)");
    }
}
