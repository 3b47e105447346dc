package javelin.jsp.el;

import com.bea.compiler.ITokenStream;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.lang.SimpleTokenStreamBuilder;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.ELParseException;
import javax.servlet.jsp.el.Expression;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

public class ExpressionEvaluatorImpl extends ExpressionEvaluator{
    /**
     * Upper bound on cached parse trees. It can be overridden by a system property that is read
     * once when the class loads; a value that is not an integer leaves it at 1024.
     */
    private static int MAX_CACHE_ITEMS = 1024;
    static {
        String prop = System.getProperty( "javelin.jsp.el.cache.maxItems" );
        if ( prop != null ) {
            try {
                MAX_CACHE_ITEMS = Integer.parseInt( prop );
            } catch( NumberFormatException nfe ) {
                // keep the default cache size
            }
        }
    
    }
    private static final int INITIAL_CACHE_SIZE = 256;
    /**
     * Access-ordered LinkedHashMap wrapped in a synchronized map, so it evicts the least recently
     * used entry. Every get reorders entries, so every access needs the lock the wrapper provides.
     */
    private static final Map elCache = Collections.synchronizedMap(new LinkedHashMap( INITIAL_CACHE_SIZE, 0.75F, true )  {

        // maintain a cache of soft references to ELNode.Expressions..don't want
        // to hold on to these indefinitely.
        public Object put(Object key, Object value) {
            // Values are stored wrapped in SoftReferences, so the GC can reclaim parse trees under
            // memory pressure. The key and its map entry stay until get() sees the cleared
            // reference or eviction removes it.
            SoftReference ref = new SoftReference(value);
            SoftReference ret = (SoftReference) super.put(key, ref);
            if (ret == null) return null;
            // Returns the previous parse tree, or null if that tree has already been collected.
            return (ELNode.Expression) ret.get();
        }
      
        public Object get(Object key) {

            SoftReference ref = (SoftReference) super.get(key);
            // A cleared reference counts as a miss. The stale entry is dropped, so the caller
            // re-parses and puts the tree back.
            if (ref != null && ref.get() == null) {
                // expired, return null
                remove(key);
                return null;
            }

            return ref == null? null: (ELNode.Expression) ref.get();
        }
      
      protected boolean removeEldestEntry( Map.Entry entry ) {
          // Runs after every put. It keeps at most MAX_CACHE_ITEMS entries, e.g. the 1025th
          // distinct expression evicts the least recently used one. A zero or negative setting
          // evicts each entry right after it is inserted.
          return size() > MAX_CACHE_ITEMS;
      }
    });

  
  /**
   * This public static method will evaluate the expression , coerce the evaluted value to the 
   * expected type and return. 
   *
   */ 
    public static Object evaluate(String expression, 
                                  Class expectedType, 
                                  JspContext context, 
                                  FunctionMapper functionMapper)
        throws ELException
    {
    // Create a new evaluator and resolve variables against the page context
        if ( context != null){
            ExpressionEvaluator evaluator = new ExpressionEvaluatorImpl();
            if (evaluator != null){
                try{
                    // The cast means a non-PageContext JspContext fails with ClassCastException,
                    // which the catch below wraps in an ELException.
                    return evaluator.evaluate(expression, expectedType, new VariableResolverImpl( (PageContext)context), functionMapper);
                }
                catch( javax.servlet.jsp.el.ELException elx){
                    // ELExceptions are rethrown as they are, so their message is not wrapped
                    // twice.
                    throw elx;
                }
                catch(Throwable t){
                    throw new javax.servlet.jsp.el.ELException("Exception occured while evaluating EL ",t);
                }
            }
            
        }
        // A null context yields null rather than an exception.
        return null;
    
    }
    /**
     *  Evaluate the expression and return the result after converting it
     * to the expected type
     * @param expression The expression to be evaluated
     * @param expectedType The expected result type
     * @param vresolver The VariableResolver to be used at evaluation
     * @param mapper The function mapper to be used at evaluation
     * @return The result of the evaluation
     * @throws ELException Thrown if parsing errors are encountered
     */
    public Object evaluate(String expression, 
                           Class expectedType, 
                           VariableResolver vresolver, 
                           FunctionMapper mapper)
        throws ELException
    {
       // Parsing goes through parseEL, so repeated evaluations of the same text reuse the cached
       // tree.
       Expression exp = parseExpression(expression ,expectedType, mapper );
       Object ret = exp.evaluate(vresolver);
       return ConversionUtils.coerce(ret, expectedType);
       
    }

    /**
     * Parse an expression into an Expression object for later evaluation.  Use
     * this method if the expression is to be parsed once and evaluated multiple
     * times.  If the expression is to be evaluated only once, use
     * <code>evaluate()</code>.
     *
     * @param expression The expression to be evaluated 
     * @param expectedType The expected result type
     * @param mapper The function mapper to be used at parse time
     * @return The ELExpression object encapsulating the expression, the
     *         function mapper, etc.  This object can be later used for
     *         evaluation. 
     * @throws ELException
     * @see PageContext#getExpressionEvaluator()
     */
    public Expression  parseExpression(String expression,
                                                  Class expectedType,
                                                  FunctionMapper mapper)
        throws ELException
    {
     ELNode.Expression parseTree = parseEL( expression, expectedType, mapper );
     // The mapper is bound here at parse time. The tree itself is cached per expression text,
     // regardless of mapper or expected type.
     return new ELExpression( parseTree, mapper);
    }
    
    /**
     * Parses the expression and adds its parse tree to a cache.
     * 
     */
    protected ELNode.Expression parseEL( String expression, 
                                                 Class expectedType ,
                                                 FunctionMapper mapper )
    throws ELException 
    {


        if ( expression == null ){
            throw new ELException("null expression");
        }
        try {
            ELNode.Expression parseTree = null;
            // The token stream is built even on a cache hit, because the scanner and checker below
            // need its text buffer and diagnostic list.
            SimpleTokenStreamBuilder tsBuilder = new SimpleTokenStreamBuilder( null, expression );
            ITokenStream tokenStream = tsBuilder.getTokenStream();
            // The cache key is only the raw expression string. expectedType and mapper do not
            // affect the lookup.
            parseTree = (ELNode.Expression)elCache.get( expression );
            if ( parseTree == null ){
                ELScanner scanner = new ELScanner( new TextBufferReader( tokenStream.getTextBuffer()), tsBuilder );
                ELParser parser = new ELParser();
                parser.setScanner( scanner );
                parser.setDiagnosticList( tokenStream.getDiagnosticList());
                parseTree = (ELNode.Expression)parser.parse().value;                
                


                ELChecker elChecker = new ELChecker( parseTree,
                                                     tokenStream.getDiagnosticList());
                // Only trees that pass the check reach the cache. Any failure before the put
                // leaves the cache unchanged.
                elChecker.check();
        
                elCache.put( expression, parseTree );
            }
            return parseTree;
            
        }
        catch( Exception ex ){
            // Every parse or check failure, including runtime exceptions, becomes an
            // ELParseException. The cause is not attached.
            throw new ELParseException("Error occured while trying to parse '"+ expression + "'");
        }
        


    }
    
    public static class ELExpression extends Expression
    {
        protected ELNode.Expression expression;
        protected FunctionMapper mapper;
        ELExpression( ELNode.Expression exp, FunctionMapper mapp  ) {
            this.expression = exp;
            this.mapper = mapp;
        }

        /**
         * Evaluate the expression
         *
         * @param resolver The VariableResolver to be used for the evaluation of this expression
         * @return The result after evaluation
         * @throws ELException Exceptions thrown during evaluation of this expression
         */
        public Object evaluate (VariableResolver resolver) throws ELException{
            // A fresh ResolverImpl is built for each evaluation, combining the caller's variable
            // resolver with the mapper captured at parse time.
            return  expression.evaluate( new ResolverImpl( resolver, mapper ));
        }
    }
    
}
