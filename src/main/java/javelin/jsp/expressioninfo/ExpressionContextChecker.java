package javelin.jsp.expressioninfo;

import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.ast.IJspNode;
import com.bea.compiler.jsp.expressioninfo.IExpressionObject;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.IJspCheckContext;
import com.bea.languages.jsp.IJspLocator;

import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.ast.Directive;
import javelin.jsp.ast.TagElement;
import javelin.jsp.expressioninfo.directives.AttributeInfo;

/**
 * Works out, while a page is checked, what an expression can reach at each
 * position: the implicit objects, and the variables that attribute directives
 * and tags declare. The page's {@link ExpressionContext} lives in a check result
 * cookie from createRootScope to afterCheck; without it the element hooks do nothing.
 */
public class ExpressionContextChecker
{
	/** Check result cookie that holds the page's ExpressionContext during the check. */
	public static final Object COOKIE_EXPRESSION_CONTEXT = ExpressionContextChecker.class.getName();

	/** Implicit objects that hold scoped attributes; a plain name is looked up in them, in this order. */
	private static final String[] ATTRIBUTE_SCOPES =
		{ "pageScope", "requestScope", "sessionScope", "applicationScope" };

	/** Implicit maps whose keys are only known at request time. */
	private static final String[] REQUEST_MAPS =
		{ "param", "paramValues", "header", "headerValues", "cookie", "initParam" };

	/**
	 * Not instantiated; the class is used only through its static hooks.
	 */
	private ExpressionContextChecker()
	{
	}

	/**
	 * Opens the root scope of the page: the implicit objects, over the whole page.
	 */
	public static void createRootScope(IJspCheckContext ctx, IAnalyzer.ILanguageEnvironment langEnv)
	{
		ExpressionContext exprCtx = new ExpressionContext((IJspLocator) ctx.getLocator(), langEnv);
		ExpressionObject root = (ExpressionObject) exprCtx.createObject();

		exprCtx.addProperty(root, "pageContext", exprCtx.resolveClass("javax.servlet.jsp.PageContext"));
		for (int i = 0; i < ATTRIBUTE_SCOPES.length; i++)
		{
			ExpressionObject scope = (ExpressionObject) exprCtx.createObject();
			exprCtx.addProperty(root, ATTRIBUTE_SCOPES[i], scope);
			// The scopes are looked through in the order of ATTRIBUTE_SCOPES, so a plain name is
			// found in pageScope before requestScope, sessionScope and applicationScope.
			root._lookThrough.add(scope);
		}
		for (int i = 0; i < REQUEST_MAPS.length; i++)
			exprCtx.addProperty(root, REQUEST_MAPS[i], exprCtx.createObject());

		// The root scope is set before the context is published as a cookie, so no element hook
		// can see a context without one.
		exprCtx.setRootScope(root, (IJspNode) ctx.getAst().getRoot());
		ctx.setCheckResultCookie(COOKIE_EXPRESSION_CONTEXT, exprCtx);
	}

	/**
	 * Closes the root scope opened by createRootScope.
	 */
	public static void afterCheck(IJspCheckContext ctx)
	{
		// After this, getExpressionContext returns null, so element hooks that run later do
		// nothing.
		ctx.setCheckResultCookie(COOKIE_EXPRESSION_CONTEXT, null);
	}

	/**
	 * Returns the page's context while the page is checked, otherwise null.
	 */
	public static ExpressionContext getExpressionContext(IJspCheckContext ctx)
	{
		return (ExpressionContext) ctx.getCheckResultCookie(COOKIE_EXPRESSION_CONTEXT);
	}

	/**
	 * Enters the node's scope (after the expressions in its own attributes were
	 * checked) and declares what becomes visible there: the attribute of an
	 * attribute directive, and a tag's NESTED and AT_BEGIN variables.
	 */
	public static void checkElement(IJspCheckContext ctx, IJspNode node, ICPL cpl)
	{
		ExpressionContext exprCtx = getExpressionContext(ctx);
		if (exprCtx == null)
			return;

		// A scope is pushed for every node, also one that declares nothing, so that the popScope
		// in afterCheckElement always has a match.
		exprCtx.pushScope(node);
		if (node instanceof Directive)
		{
			if ("attribute".equals(((Directive) node).getTagName()))
				new AttributeInfo().declareProperties(ctx, exprCtx, (Directive) node);
		}
		else if (node instanceof TagElement)
			declareVariables(ctx, exprCtx, (TagElement) node, false);
	}

	/**
	 * Leaves the node's scope, so its nested variables go out of sight, and
	 * declares the tag's AT_END variables.
	 */
	public static void afterCheckElement(IJspCheckContext ctx, IJspNode node)
	{
		ExpressionContext exprCtx = getExpressionContext(ctx);
		if (exprCtx == null)
			return;

		// The tag's scope is left first, so the AT_END variables are declared after it and not
		// inside it.
		exprCtx.popScope();
		// Directives are left out here as in checkElement, where the Directive branch comes before
		// the TagElement one.
		if (node instanceof TagElement && !(node instanceof Directive))
			declareVariables(ctx, exprCtx, (TagElement) node, true);
	}

	/**
	 * Adds the tag's scripting variables to pageScope: at the end of the tag the
	 * AT_END ones, otherwise the NESTED ones (inside the tag only) and the AT_BEGIN ones.
	 */
	private static void declareVariables(IJspCheckContext ctx, ExpressionContext exprCtx, TagElement tag, boolean atEnd)
	{
		// All scripting variables go into the one pageScope object of the globals; none opens a
		// scope of its own.
		IExpressionObject pageScope = exprCtx.getProperty(exprCtx.getGlobals(), "pageScope");
		VariableInfo[] variables = tag.getVariableInfo((IJspLocator) ctx.getLocator());
		for (int i = 0; i < variables.length; i++)
		{
			VariableInfo variable = variables[i];
			IExpressionObject type = exprCtx.resolveClass(variable.getClassName());
			if (atEnd)
			{
				// At the end only AT_END variables count; NESTED and AT_BEGIN ones were declared
				// when the element was entered.
				if (variable.getScope() == VariableInfo.AT_END)
					exprCtx.addProperty(pageScope, variable.getVarName(), type);
			}
			else if (variable.getScope() == VariableInfo.NESTED)
				exprCtx.addNestedProperty(tag, pageScope, variable.getVarName(), type);
			else if (variable.getScope() == VariableInfo.AT_BEGIN)
				exprCtx.addProperty(pageScope, variable.getVarName(), type);
		}
	}
}
