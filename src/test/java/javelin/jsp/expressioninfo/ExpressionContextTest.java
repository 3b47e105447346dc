/*
 * Checks ExpressionContext, which records properties of expression objects against positions in a
 * page's node numbering. A root object is registered with setRootScope, and pushScope and popScope
 * then walk the page tree, moving the current index. A property added with addNestedProperty is
 * visible only inside its node's range, while one added with addProperty inside a stays visible
 * after a is popped. getGlobals returns a view fixed at the position where it was taken, and later
 * pops or redeclarations do not change what it answers.
 */
package javelin.jsp.expressioninfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bea.compiler.jsp.expressioninfo.IExpressionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javelin.jsp.ast.Comment;
import javelin.jsp.ast.Page;

import org.junit.Test;

public class ExpressionContextTest {

    /**
     * Every call in these tests passes null as getPropertyNames' argument.
     */
    private static Collection names(IExpressionObject object) {
        return object.getPropertyNames(null);
    }

    /**
     * A page with two children is numbered page 0, a 1..2, b 3..4, page end 5.
     */
    @Test
    public void propertiesAreVisibleFromTheirIndexToTheEndOfTheirScope() {
        Page page = new Page();
        Comment a = new Comment(null);
        Comment b = new Comment(null);
        page.appendChild(a);
        page.appendChild(b);

        ExpressionContext ctx = new ExpressionContext(null, null);
        ExpressionObject root = (ExpressionObject) ctx.createObject();
        IExpressionObject pageScope = ctx.createObject();
        ctx.addProperty(root, "pageScope", pageScope);
        // The page-scope object is reached through the root's "pageScope" property once the root
        // is tied to the page.
        ctx.setRootScope(root, page);

        ctx.pushScope(page);
        // Pushing page and then a moves the index to a's number, 1.
        ctx.pushScope(a);
        assertEquals(1, ctx.getIndex());
        IExpressionObject value = ctx.createObject();
        // inner is limited to a's range. outer, although added while inside a, outlives a's pop.
        ctx.addNestedProperty(a, pageScope, "inner", value);
        ctx.addProperty(pageScope, "outer", value);
        IExpressionObject globalsInA = ctx.getGlobals();
        // Names come back in the order they were declared.
        assertEquals(Arrays.asList("inner", "outer"),
                new ArrayList(names(globalsInA.getProperty(null, "pageScope"))));
        assertSame(value, ctx.getProperty(pageScope, "inner"));
        ctx.popScope();

        // past a's end only the page-wide property is left
        assertEquals(2, ctx.getIndex());
        assertNull(ctx.getProperty(pageScope, "inner"));
        assertSame(value, ctx.getProperty(pageScope, "outer"));
        // getGlobals(b) answers for b's position, where only outer remains.
        assertEquals(1, names(ctx.getGlobals(b).getProperty(null, "pageScope")).size());

        // a view taken inside a still answers for a's position
        assertEquals(2, names(globalsInA.getProperty(null, "pageScope")).size());

        // a later declaration of the same name hides the earlier one
        IExpressionObject other = ctx.createObject();
        // Redeclaring outer replaces it for the current position.
        ctx.addProperty(pageScope, "outer", other);
        assertSame(other, ctx.getProperty(pageScope, "outer"));
        // The view taken inside a still gives the earlier value.
        assertSame(value, globalsInA.getProperty(null, "pageScope").getProperty(null, "outer"));
    }

    @Test
    public void theRootScopeLooksThroughTheAttributeScopes() {
        Page page = new Page();
        ExpressionContext ctx = new ExpressionContext(null, null);
        ExpressionObject root = (ExpressionObject) ctx.createObject();
        ExpressionObject requestScope = (ExpressionObject) ctx.createObject();
        ctx.addProperty(root, "requestScope", requestScope);
        // With requestScope in the root's _lookThrough list, a name the root lacks is looked up in
        // requestScope.
        root._lookThrough.add(requestScope);
        ctx.setRootScope(root, page);

        IExpressionObject bean = ctx.createObject();
        ctx.addProperty(requestScope, "bean", bean);
        assertSame(bean, ctx.getGlobals().getProperty(null, "bean"));
        // The root's own property names come first, followed by those of the looked-through scope.
        assertEquals(Arrays.asList("requestScope", "bean"), new ArrayList(names(ctx.getGlobals())));
    }
}
