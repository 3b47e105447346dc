/*
 * Turns text with embedded ${...} blocks into a NetUIExpression whose tokens alternate between
 * literal text and wrapped parse trees, and answers whether text is a single expression or
 * contains one. parseExpression hands each matched block to NetUIELProcessor, which parses it
 * through the inherited cached parseEL and keeps the raw block text beside the tree. isExpression
 * and containsExpression parse with Object.class and no mapper, and report false for text with no
 * usable block or a parse error.
 */
package javelin.jsp.el;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.Expression;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

public class NetUIExpressionEvaluator extends ExpressionEvaluatorImpl
{
    /**
     * We override parseExpression et. al. as we need a way to evaluate the tokens
     * and keep track of which ones are EL Expressions.  We store this information
     * in an NetUIExpression.
     *
     */
    public Expression  parseExpression(String expression,
                                       Class expectedType,
                                       FunctionMapper mapper)
    throws ELException
    {
        NetUIELProcessor processor = new NetUIELProcessor( expectedType , mapper );
        // Start and end offsets of zero are passed because the tokens are not placed inside a
        // larger buffer; text with no ${...} match yields null. Blocks whose parse fails come back
        // null from the processor and are left out, so text made only of such blocks yields an
        // empty list.
        List tokens = JspExpressionLanguage.getELAttributeTokens( processor, expression, 0, 0);
        if ( tokens != null && !tokens.isEmpty() )
        {
            ELNode.AttributeExpression attr = new ELNode.AttributeExpression( tokens );
            // For example "foo=${Bean.foo}" gives a StringExpression for "foo=" and one wrapper,
            // so containsExpression is true but isExpression is false.
            return new NetUIExpression( attr, mapper );
        }
        // Callers must handle null here; isExpression and containsExpression treat it as false.
        return null;
    }
    
    /**
     * Check whether the text is entirely one expression
     *
     * @param exp The text to check
     * @return true if the text is a single expression, otherwise false.
     */
    public boolean isExpression(String exp)
    {
        try
        {
            NetUIExpression expression = (NetUIExpression) parseExpression(exp, Object.class, null );
            
            if ( expression == null ) return false;
            return expression.isExpression();
        }
        catch ( ELException ele )
        {
            return false;
        }
    }
    
    private class NetUIELProcessor implements JspExpressionLanguage.IELAttributeProcessor
    {
        private Class _type;
        private FunctionMapper _mapper;
        
        private NetUIELProcessor( Class type, FunctionMapper mapper )
        {
            this._type = type;
            this._mapper = mapper;
        }
        
        public ELNode.Expression createParseTree(String el, int skipStart, int skipEnd){
            try
            {
                // Parse errors become null rather than an exception, which makes the caller skip
                // this block instead of failing the whole text.
                ELNode.Expression exp = parseEL(el, _type, _mapper);
                if ( exp == null ) return null;
                return new ELNode.AttributeExpressionWrapper(exp, el ); // the expression value is the el text
            }
            catch ( ELException ele )
            {
                return null;
            }
        }
    }
    
    /**
     * Check whether the text contains an expression
     *
     * @param exp The text to check
     * @return true if the text contains an expression, otherwise false.
     */
    public boolean containsExpression(String exp)
    {
        try {
            NetUIExpression expression = (NetUIExpression)parseExpression( exp, Object.class , null);
            if ( expression == null ) return false;
            return expression.containsExpression();
        }
        catch( ELException ele ){
            return false;
        }
    }
    
    
    /**
     * Command-line harness: args[0] is the text to parse and args[1] the string passed to update,
     * against a map-backed resolver offering fooBean, listType and mapType; results print to
     * standard error before and after the update.
     */
    public static void main( String[] args) throws Exception
    {
        NetUIExpressionEvaluator eval = new NetUIExpressionEvaluator();
        Expression el = eval.parseExpression(args[0], Object.class, null );
        
        NetUIExpression exp = (NetUIExpression)el;
        
        HashMap map = new HashMap();
        
        map.put("fooBean", new Foo() );
        
        ArrayList listType = new ArrayList();
        
        map.put( "listType", listType );
        map.put( "mapType", new HashMap() );
        
        final Map m = map;
        
        VariableResolver resolver = new VariableResolver()
        {
            public Object resolveVariable(String var)
            throws ELException
            {
                return m.get( var );
            }
        };
        
        System.err.println( " isExpression " + exp.isExpression() );
        System.err.println( " Before update :" + exp.evaluate( resolver ));
        System.err.println( " containsExpression " + exp.containsExpression() );
        
        try
        {
            exp.update( args[1], resolver );
        }
        catch ( ELException ele )
        {
            ele.printStackTrace();
        }
        
        System.err.println( " After update : "+ exp.evaluate( resolver ) );
    }
    
    /**
     * Sample bean whose constructor sets bar to a new Bar, so a chain like fooBean.bar.name
     * resolves to NameForBar without setup.
     */
    public static class Foo
    {
        private Bar bar;
        private int zipCode;
        
        public Foo()
        {
            this.bar = new Bar();
        }
        
        public void setBar( Bar b ){
            bar = b;
        }
        
        public Bar getBar()
        {
            return bar;
        }
        
        public void setZipCode( int  code )
        {
            zipCode = code;
        }
        
        public int getZipCode(){
            return zipCode;
        }
    }
    
    public static class Bar
    {
        private java.lang.String name;
        
        public Bar()
        {
            name = "NameForBar";
        }
        
        public void setName( java.lang.String name )
        {
            this.name = name;
        }
        
        public java.lang.String getName()
        {
            return name;
        }
    }
}
