/*
 * Checks ExpressionEvaluatorImpl and NetUIExpressionEvaluator on whole expressions. It covers
 * variables looked up through a resolver over the vars map, property and index access, a mapped
 * function and arithmetic. It also covers empty, relational operators, mixed text, updates through
 * a path and parse errors. Each test method starts with a new empty vars map, and eval evaluates
 * with no function mapper. twice is the method bound to fn:twice.
 */
package javelin.jsp.el;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.ELParseException;
import javax.servlet.jsp.el.VariableResolver;

import javelin.jsp.JspFunctionMapper;

import org.junit.Test;

public class ExpressionEvaluatorImplTest
{
    private final Map vars = new HashMap();
    /**
     * Unknown names resolve to null through Map.get, which the missing and param cases rely on.
     */
    private final VariableResolver resolver = new VariableResolver()
    {
        public Object resolveVariable(String name)
        {
            return vars.get(name);
        }
    };

    private Object eval(String expression, Class type) throws ELException
    {
        return new ExpressionEvaluatorImpl().evaluate(expression, type, resolver, null);
    }

    public static String twice(String s)
    {
        return s + s;
    }

    /** Bean and map access, arithmetic, a mapped function and coercion to the expected type. */
    @Test
    public void evaluatesWithResolverFunctionsAndCoercion() throws Exception
    {
        Map prices = new HashMap();
        prices.put("tea", new Integer(3));
        vars.put("prices", prices);
        vars.put("foo", new NetUIExpressionEvaluator.Foo());
        JspFunctionMapper mapper = JspFunctionMapper.getInstance();
        // fn:twice is bound to twice taking one String.
        mapper.mapFunction("fn:twice", ExpressionEvaluatorImplTest.class, "twice", new Class[] { String.class });

        ExpressionEvaluatorImpl evaluator = new ExpressionEvaluatorImpl();
        // foo.bar.name gives NameForBar, and twice doubles it.
        assertEquals("NameForBarNameForBar",
            evaluator.evaluate("${fn:twice(foo.bar.name)}", String.class, resolver, mapper));
        // prices['tea'] is 3, so 3 * 2 + 1 = 7, coerced to Integer.
        assertEquals(new Integer(7),
            evaluator.evaluate("${prices['tea'] * 2 + 1}", Integer.class, resolver, mapper));
        // 3 + 1 = 4 is coerced to the String "4".
        assertEquals("4", evaluator.evaluate("${prices.tea + 1}", String.class, resolver, mapper));
        assertEquals(Boolean.TRUE,
            evaluator.evaluate("${foo.zipCode == 0 ? true : false}", Boolean.class, resolver, mapper));
    }

    /** A NetUI expression updates the bean property it refers to. */
    @Test
    public void netUIExpressionUpdatesBeanPath() throws Exception
    {
        NetUIExpressionEvaluator evaluator = new NetUIExpressionEvaluator();
        // Parsed before fooBean exists; the name resolves only when evaluate or update runs.
        NetUIExpression exp = (NetUIExpression) evaluator.parseExpression("${fooBean.bar.name}", Object.class, null);
        vars.put("fooBean", new NetUIExpressionEvaluator.Foo());
        assertTrue(exp.isExpression());
        assertEquals("NameForBar", exp.evaluate(resolver));
        // update sets name on fooBean's bar, so the next evaluate reads the new value.
        exp.update("Changed", resolver);
        assertEquals("Changed", exp.evaluate(resolver));
        // Text with a literal part is not an expression as a whole, though it contains one.
        assertFalse(evaluator.isExpression("zip ${fooBean.zipCode}"));
        assertTrue(evaluator.containsExpression("zip ${fooBean.zipCode}"));
        // Two expressions and the text between them give three tokens.
        assertEquals(3, ((NetUIExpression) evaluator.parseExpression(
            "${fooBean['bar']} and ${fooBean['zipCode']}", Object.class, null)).getTokens().size());
    }

    /** An update through a null container is an ELException; null can be stored in an array. */
    @Test
    public void netUIUpdateOfNullContainerAndNullArrayElement() throws Exception
    {
        NetUIExpressionEvaluator evaluator = new NetUIExpressionEvaluator();
        // mapType.none is null in the empty map, so there is nothing to set name on.
        vars.put("mapType", new HashMap());
        try
        {
            ((NetUIExpression) evaluator.parseExpression("${mapType.none.name}", Object.class, null)).update("x", resolver);
            fail("no error for a null container");
        }
        catch (ELException ex)
        {
            // expected
        }
        vars.put("names", new String[] { "a" });
        NetUIExpression element = (NetUIExpression) evaluator.parseExpression("${names[0]}", Object.class, null);
        // Null can be stored in a String array slot, and evaluate then returns null.
        element.update(null, resolver);
        assertEquals(null, element.evaluate(resolver));
    }

    /** Mixed text joins the literal text and each value as a String, a null adding nothing. */
    @Test
    public void mixedTextJoinsTextAndValues() throws Exception
    {
        vars.put("items", java.util.Arrays.asList("pen", "ink", "pad"));
        // ${missing} is null and adds nothing: "x " + "pen" + " y " + "" + "pad".
        assertEquals("x pen y pad", eval("x ${items[0]} y ${missing}${items[2]}", String.class));
    }

    @Test
    public void integerArithmeticStaysIntegralAndDivisionIsFloating() throws Exception
    {
        // Integer literals give Long results for +, * and mod, with * binding first: 1 + 6 = 7.
        assertEquals(new Long(7), eval("${1 + 2 * 3}", Object.class));
        assertEquals(new Long(9), eval("${(1 + 2) * 3}", Object.class));
        assertEquals(new Long(1), eval("${7 mod 3}", Object.class));
        assertEquals(new Long(-4), eval("${-(2 + 2)}", Object.class));
        // / and div always give a Double, even for 4 div 2; a decimal or exponent literal also
        // makes the result a Double.
        assertEquals(new Double(3.5), eval("${7 / 2}", Object.class));
        assertEquals(new Double(2.0), eval("${4 div 2}", Object.class));
        assertEquals(new Double(2.5), eval("${1.5 + 1}", Object.class));
        assertEquals(new Double(150.0), eval("${1.5e2}", Object.class));
    }

    @Test
    public void emptyIsTrueForNullEmptyStringsAndCollections() throws Exception
    {
        vars.put("none", new HashMap());
        vars.put("text", "x");
        // empty is true for null, the empty string and an empty map, and false for the text x.
        assertEquals(Boolean.TRUE, eval("${empty missing}", Object.class));
        assertEquals(Boolean.TRUE, eval("${empty ''}", Object.class));
        assertEquals(Boolean.TRUE, eval("${empty none}", Object.class));
        assertEquals(Boolean.FALSE, eval("${empty text}", Object.class));
        assertEquals(Boolean.TRUE, eval("${not empty text && !false}", Object.class));
        assertEquals(Boolean.TRUE, eval("${not empty 'x'}", Object.class));
        // param resolves to null here, so not empty param is false.
        assertEquals(Boolean.FALSE, eval("${not empty param}", Object.class));
        // empty is false for the number 5, so the choice gives b.
        assertEquals("b", eval("${empty 5 ? 'a' : 'b'}", Object.class));
    }

    @Test
    public void relationalOperatorsCompareNumbersAndStrings() throws Exception
    {
        assertEquals(Boolean.TRUE, eval("${2 < 10}", Object.class));
        // A String against a number compares as numbers: 10 > 9.
        assertEquals(Boolean.TRUE, eval("${'10' gt 9}", Object.class));
        assertEquals(Boolean.TRUE, eval("${'abc' lt 'abd'}", Object.class));
        // Single- and double-quoted strings are equal when their contents match, once the escaped
        // quote in it\'s is read.
        assertEquals(Boolean.TRUE, eval("${\"it's\" == 'it\\'s'}", Object.class));
        // In the EL text 'C:\temp\\', the backslash before t stays as it is and the doubled
        // backslash becomes one, giving C:\temp\.
        assertEquals("C:\\temp\\", eval("${'C:\\temp\\\\'}", Object.class));
        // 1 == 1.0 compares as numbers.
        assertEquals(Boolean.TRUE, eval("${1 == 1.0 and 2 ne 3}", Object.class));
        assertEquals(Boolean.FALSE, eval("${3 >= 4 || null != null}", Object.class));
        vars.put("plain", new Object());
        // big's compareTo always returns 1, and plain is not Comparable; plain < big is true and
        // plain > big false, which holds when the call is big.compareTo(plain) and its 1 is read
        // as big being greater.
        vars.put("big", (Comparable) other -> 1);
        assertEquals(Boolean.TRUE, eval("${plain < big && plain le big}", Object.class));
        assertEquals(Boolean.FALSE, eval("${plain > big || plain ge big}", Object.class));
    }

    @Test
    public void syntaxErrorIsAnELParseException() throws Exception
    {
        // Each string has a different syntax error: a missing operand, an unclosed parenthesis, a
        // dot with no name, an empty expression, a single = and an unclosed string.
        String[] bad = { "${1 +}", "${(1 + 2}", "${a.}", "${}", "${1 = 2}", "${'open}" };
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                eval(bad[i], Object.class);
                fail("no error for " + bad[i]);
            }
            catch (ELParseException ex)
            {
                // expected
            }
        }
    }
}
