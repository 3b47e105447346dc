package javelin.jsp.el;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;

/**
 * Visitor that collects the functions used in an EL parse tree.
 *
 */
public class FunctionELParseTreeVisitor implements IELParseTreeVisitor 
{
    
    /**
     * Stays null until the first function node is visited, so a tree without function calls leaves
     * getFunctions() returning null, not an empty set.
     */
    private Set<Function> functions;
    
    public Set<Function> getFunctions(){
        return functions;
    }
    /**
     * Visit the binary expressions for arithmetic's calculation 
     * Here the nodes can be .+., .-., ./., .*.,
     *
     * @param expr The binary expression 
     */

    public void visit( ELNode.BinaryExpression expr) {
        expr.left().visit( this );
        expr.right().visit( this );
        
    }
    
    /**
     * Visit the relational expression
     * The relational expression are present 
     * Here the nodes can be .eq.,.neq., .lt., .gt., .le., .ge., .==., .!=., .<., .>., .<=., .>=.
     *
     * @param expr The relational expression 
     */
    
    public void visit( ELNode.RelationalExpression expr){
        expr.left().visit( this );
        expr.right().visit( this );
        
    }
    
    /**
     * Visit the logical expression
     * The logical expression are present 
     * Here the nodes can be .and.,.or.,.&&.,.||.
     *
     * @param expr The logical expression  
     */
    public void visit( ELNode.LogicalExpression expr){
        expr.left().visit( this );
        expr.right().visit( this );
        
    }
    
    /**
     * Visit the literal.
     * The literal can be of type boolean, string, integral, or floating.
     *
     * @param expr The literal  
     */
    public void visit(ELNode.Literal expr){
        
    }
    
    /**
     * Visit the unary Expression
     * The unary expression are formed by .!., .not., .-.
     *
     * @param expr The unary expression  
    */
    public void visit( ELNode.UnaryExpression expr){
        expr.left().visit( this );
        
    }
            
    
    /**
     * Visit the ternary expression
     * the ternary expression are of the type.?:
     *
     * @param expr The ternary expression 
     */
    public void visit(ELNode.TernaryExpression expr){
        expr.getFirst().visit( this );
        expr.getSecond().visit( this );
        expr.getThird().visit( this );
        
    }
       
    /**
     * Visit the reference expressions
     * The reference expression are formed by .(typeName)expr., .expr.expr.  ,  .expr[expr]
     *
     * @param expr The reference expression 
     */
    public void visit( ELNode.RefExpression expr){
        // Both sides of a reference are walked, because function calls may appear in either the
        // base or the property expression.
        expr.left.visit( this );
        expr.right.visit( this );
        
    }
    public void visit( ELNode.ArrayExpression expr){
        expr.left.visit( this );
        expr.right.visit( this );
        
    }

    /**
     * Visit the function call, record it and visit its arguments
     *
     * @param expr The Function  
     */
    public void visit(ELNode.Function expr){
        // The set is created lazily on the first function call found.
        if ( functions == null ) functions = new HashSet<Function>();
        String ns = expr.getNamespace();
        // A missing namespace is recorded as "", so unprefixed calls compare equal to each other
        // and hashCode never sees a null namespace.
        if ( ns == null ) ns = "";
        Function function = new Function( ns, expr.getMethod() );
        // Duplicate calls to the same namespace and method collapse into one entry, because info
        // is still null at this point.
        if ( function != null) functions.add( function );
        ELNode.Expression exp = expr.getArgs();
        if ( exp != null ) {
            // Arguments may themselves contain nested function calls, so they are visited as well.
            exp.visit( this );
        }
    }

    /**
     * Visit the Name in the expression 
     *
     * @param expr The name  
     */
    public void visit(ELNode.Name expr){
        
    }
            
    /**
     * Visit the Function arguments
     *
     * @param expr The argument to the method call  
     */
    public void visit(ELNode.FunctionArgument expr){
        if (expr != null){
            expr.left().visit( this );
            // Argument nodes form a linked list through right. Null marks the last argument.
            if ( expr.right!= null){
                expr.right.visit( this );
            }
        }
    }


    public void visit( ELNode.AttributeExpression expr){
        List exprs = expr.expressions;
        if ( exprs != null ){
            Iterator i = exprs.iterator();
            while( i.hasNext() ){
                ELNode.Expression expression = (ELNode.Expression)i.next();
                // Each element must be an ELNode.Expression, otherwise the cast fails.
                expression.visit( this );
            }
        }
    }

    public void visit(ELNode.AttributeExpressionWrapper expr){
        expr.expression.visit( this );
    }


    /**
     * Visit the String Expression
     * These nodes are basically strings or static text
     *
     * @param expr The String Node
     */
    public void visit(ELNode.StringExpression expr){
        
    }

    /**
     * Identity of a function call: namespace plus method name, optionally refined by the
     * FunctionInfo attached later through setInfo.
     */
    public static class Function {
        
        private String namespace;
        private String method;
        private FunctionInfo info;

        public Function( String namespace, String method){
            this.namespace = namespace;
            this.method = method;
        }
        
        public String getNamespace(){
            return namespace;
        }
        public String getMethod(){
            return method;
        }
        
        public FunctionInfo getInfo(){
            return this.info;
        }
        
        public void setInfo( FunctionInfo info){
            this.info = info;
        }
        
        public boolean equals(Object o){
            if (!( o instanceof Function)) return false;
            Function f = (Function)o;
            
            // Both namespace and method must be non-null, or this throws NullPointerException.
            boolean b = (this.namespace.equals( f.namespace) && this.method.equals( f.method));
            
            // The same info object, including both null, makes equality rest on namespace and
            // method alone.
            if ( this.info == f.info ) return b;
            
            if ( this.info == null || f.info == null ){
                // Exactly one side having info makes the two unequal, even with the same namespace
                // and method.
                return false;
            }
            else {
                // Two different info objects count as equal when their function class and name
                // match.
                return b && this.info.getFunctionClass().equals( f.info.getFunctionClass())
                    && this.info.getName().equals( f.info.getName());
            }
        }
        
        public int hashCode(){
            // Since ^ binds looser than *, this computes (17*ns.hashCode()) ^ method.hashCode().
            // It changes once info is set, so call setInfo before putting a Function into a hash
            // set, not after.
            int code = 17*this.namespace.hashCode()^this.method.hashCode();
            if ( this.info == null )
                return code;
            else
                return code ^ this.info.getFunctionClass().hashCode()
                    ^ this.info.getName().hashCode();
        }
        
    }
    

}
