package javelin.jsp.el;

/**
 * Visitors for visiting the ELParse Tree 
 *
 */
public interface IELParseTreeVisitor 
{


    /**
     * Visit the binary expressions for arithmetic's calculation 
     * Here the nodes can be .+., .-., ./., .*.,
     *
     * @param expr The binary expression 
     */

    void visit( ELNode.BinaryExpression expr);
    
    /**
     * Visit the relational expression
     * The relational expression are present 
     * Here the nodes can be .eq.,.neq., .lt., .gt., .le., .ge., .==., .!=., .<., .>., .<=., .>=.
     *
     * @param expr The relational expression 
     */
    
    void visit( ELNode.RelationalExpression expr);
    
    /**
     * Visit the logical expression
     * The logical expression are present 
     * Here the nodes can be .and.,.or.,.&&.,.||.
     *
     * @param expr The logical expression  
     */
    void visit( ELNode.LogicalExpression expr);
    
    /**
     * Visit the literal.
     * The literal can be of type boolean, string, integral, or floating.
     *
     * @param expr The literal  
     */
    void visit(ELNode.Literal expr);
    
    /**
     * Visit the unary Expression
     * The unary expression are formed by .!., .not., .-.
     *
     * @param expr The unary expression  
     */
    void visit( ELNode.UnaryExpression expr);
    
    /**
     * Visit the ternary expression
     * the ternary expression are of the type.?:
     *
     * @param expr The ternary expression 
     */
    void visit(ELNode.TernaryExpression expr);
    
    /**
     * Visit the reference expressions
     * The reference expression are formed by .(typeName)expr., .expr.expr.  ,  .expr[expr]
     *
     * @param expr The reference expression 
     */
    void visit( ELNode.RefExpression expr);
    /**
     * Visit an indexed access expr[expr].
     */
    void visit( ELNode.ArrayExpression expr);
    /**
     * Visit the function call
     *
     * @param expr The Function  
     */
    void visit(ELNode.Function expr);
    /**
     * Visit the Name in the expression 
     *
     * @param expr The name  
     */
    void visit(ELNode.Name expr);
    /**
     * Visit the Function arguments
     *
     * @param expr The argument to the method call  
     */
    void visit(ELNode.FunctionArgument expr);
    
    // attribute expressions used by NetUI
    void visit( ELNode.AttributeExpression expr);
    /**
     * Visit a wrapper that holds a single parsed expression along with its original text.
     */
    void visit(ELNode.AttributeExpressionWrapper expr);
    
    /**
     * Visit the String Expression
     * These nodes are basically strings or static text
     *
     * @param expr The String Node
     */
    void visit(ELNode.StringExpression expr);
}
