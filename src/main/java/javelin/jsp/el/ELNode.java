package javelin.jsp.el;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAst;
import com.bea.compiler.IToken;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.FunctionMapper;

abstract public class ELNode extends AstNode {

    //type of Node
    public static final int EXPRESSION = 0;
    public static final int LITERAL = 1;
    public static final int NAME = 2;
    public static final int UNARYEXPRESSION = 3;
    public static final int BINARYEXPRESSION = 4;
    public static final int RELATIONALEXPRESSION = 5;
    public static final int LOGICALEXPRESSION = 6;
    public static final int TERNARYEXPRESSION = 7;
    public static final int REFEXPRESSION = 8;
    public static final int ARRAYEXPRESSION = 9;
    public static final int OPERATOR = 10; 
    public static final int TYPES = 11;
    public static final int FUNCTION = 12;
    public static final int FUNCTIONARGUMENT = 13;
    public static final int STRINGEXPRESSION = 14;
    public static final int ATTRIBUTEEXPRESSION = 15;
    public static final int ATTRIBUTEEXPRESSIONWRAPPER = 16;


    public void setFirstToken(IToken ft) { this._first=ft; }
    public void setLastToken(IToken lt) { this._last=lt; }
    public List   getChildren()              { return Collections.EMPTY_LIST; }

    abstract public int getNodeType() ;

    public static class Expression extends ELNode {
	public int getNodeType(){ return EXPRESSION;}

	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluatore method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(EXPRESSION);

	Expression left;
	Expression right;

	int typeInfo = Types.UNDEFINED;
	boolean isUnterminated = false;
	private Set functions;

	public Expression(Expression a,Expression b){
	    left = a;
	    right = b;
	}
	public Expression(Expression a){
	    left = a;
	    right = null;
	}
	public Expression(){
	}

	public Expression left (){return left;}
	public Expression right(){return right;}

	public Object evaluate(IResolver resolver )throws ELException {
	    return evaluator.evaluate(this,resolver);
	}

	/**
	 * Only reference and array nodes support update; every other expression refuses it.
	 */
	public void update(IResolver resolver, Object val) throws ELException {
	    throw new ELException
		(" An update cannot be performed on arbitrary EL expressions ");
	}
	
	public int getTypeInfo() { return typeInfo; }
	public void setIsUnterminated(boolean u) { 
	    isUnterminated=u; 
	}
	public boolean getIsUnterminated() {
	    return isUnterminated;
	}
	
	public void setFunctions(Set functions) {
	    this.functions = functions;
	}

	public Set getFunctions() {
	    return functions;
	}
	/**
	 * Each concrete subclass overrides visit, so reaching this line means a node type was left
	 * without its own visitor dispatch.
	 */
	public void visit(IELParseTreeVisitor visitor) {
	    throw new AssertionError();
	}
    }
    public static class Literal extends ELNode.Expression {

	//Literal types
	public static final int INTEGER=0;
	public static final int FLOAT=1;
	public static final int BOOLEAN=2;
	public static final int STRING=3;
	public static final int CHARACTER=4;
	public static final int NULL = 5;

	public int getNodeType(){ return LITERAL;}

	int type;
	String value;

	public Literal(int type,String value){
	    this.type = type;
	    // The stored value is already unescaped and unquoted, so evaluate and toString never see
	    // the source quotes.
	    this.value = unescape(value);
	}

	public int    getType()  { return type; }
	public Object value()  { return value;  }

	/**
	 * A NULL type or a null value yields null before any conversion. An unknown type code also
	 * falls through to null.
	 */
	public Object evaluate(IResolver ar) throws ELException{
	    if ((type == NULL) || (value == null)) {
			    return null;
	    } else if ( type == FLOAT){
		return ConversionUtils.getDouble(value);
	    } else if (type == INTEGER){
		// Only the INTEGER branch records typeInfo; every other literal type leaves it at
		// UNDEFINED.
		typeInfo=Types.INTEGER;
		return ConversionUtils.getInteger(value);
	    } else if (type == BOOLEAN ){
		// Any text other than exactly "true" is read as false, so "TRUE" becomes false.
		return ("true".equals(value)) ? Boolean.TRUE : Boolean.FALSE ;
	    }else if ( type == STRING){
		return value;
	    } else if ( type == CHARACTER){
		// Only the first character is used; an empty value throws here.
		return new Character(value.charAt(0));
	    } 
	    return null;
	}

	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	    //we will never require to visit the children
	    //since a Literal is at the end of any branch
	}
	
	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("<Literal type=\"").append(type)
	      .append("\" value=\"").append(value)
	      .append("\" />");
	    return sb.toString();
	}

	/**
	 * Strips backslash escapes first, then one pair of matching outer quotes. Only \\, \' and \"
	 * keep the escaped character alone; any other backslash pair is kept whole, so "a\nb" stays
	 * "a\nb". A lone trailing backslash is copied as is. For example the raw text 'it\'s' turns
	 * into it's.
	 */
	static String unescape(String val) {
	    if (val == null)
		return null;
	    int len = val.length();
	    // Strings shorter than two characters cannot hold an escape pair or a quote pair, so they
	    // are returned untouched; this also keeps charAt(0) below from running on an empty string.
	    if (len < 2)
		return val;
	    StringBuilder sb = new StringBuilder();
	    for(int i=0;i< len;) {
		char ch = val.charAt(i);
		if ((val.charAt(i) == '\\') && ((i+1) < len)) {
		    char ch1 = val.charAt(i+1);
		    if (ch1 == '\\' || ch1 == '\'' || ch1 == '\"') {
			sb.append(ch1);
		    }
		    else {
			sb.append(ch).append(ch1);
		    }
		    i += 2;
		}
		else if (ch == '\'' || ch == '\"') {
		    sb.append(ch);
		    i += 1;
		}
		else {
		    sb.append(ch);
		    i += 1;
		}
	    }
	    // Every escape pair leaves at least one character, so the result is not empty here.
	    val = sb.toString();
	    len = val.length();
	    // The quotes are stripped after unescaping, so an escaped closing quote such as "a\""
	    // still ends in a quote character and loses it here, giving a.
	    if (val.charAt(0) == '\"' && val.charAt(len-1) == '\"') {
		val = val.substring(1,len-1);
	    }
	    else if (val.charAt(0) == '\'' && val.charAt(len-1) == '\'') {
		val = val.substring(1,len-1);
	    }
	    return val;
	}

    }

    public static class Name extends ELNode.Expression{

	//Types of Name
	public static final int IDENTIFIER = 0;
	public static final int KEYWORD = 1;
	//this type is introduced to deal with the
	//case of function mappers where we want
	//to keep the whole string together
	public static final int DOTSUFFIX = 2;

	public int getNodeType(){ return NAME;}

	public String value;
	int type;

	public Name(int type,String id){
	    this.type = type;
	    this.value = id;
	}


	/**
	 * A DOTSUFFIX name is returned as its own text without going through the resolver, so a
	 * qualified function name stays whole. Every other name is looked up as a variable.
	 */
	public Object evaluate(IResolver ar) throws ELException{
	    if(type == DOTSUFFIX){
		return this.value;
	    }else{
		return ar.resolveVariable(value);
	    }
	}

	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	    //we will never require to visit the children
	    //since a Name is at the end of any branch
	}

	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("<Name type=\"").append(type)
	      .append("\" value=\"").append(value)
	      .append("\" />");
		return sb.toString();
	}
    }

    public static class UnaryExpression extends ELNode.Expression {
	public int getNodeType(){ return UNARYEXPRESSION;}
	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluatore method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(UNARYEXPRESSION);

	public int opcode;	


	public UnaryExpression(int opcode,ELNode.Expression first){
	    this.opcode = opcode;
	    left = first;
	}


	public int getOpcode(){return opcode;}

	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}

	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}

	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("<UnaryExpression type=\"").append(opcode).append("\">\r\n")
	      .append(left() == null ? "" : left().toString()).append("\r\n")
	      .append("</UnaryExpression>\r\n");
	    return sb.toString();
	}
    }
    public static class BinaryExpression extends ELNode.Expression {
	public int getNodeType(){ return BINARYEXPRESSION;}
	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluatore method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(BINARYEXPRESSION);

	public int opcode;	

	public BinaryExpression(int opcode,ELNode.Expression first, ELNode.Expression second){
	    // The super constructor already sets left and right; the two assignments below repeat it
	    // with the same values.
	    super(first,second);
	    this.opcode = opcode;
	    left = first;
	    right = second;
	}


	public int getOpcode(){return opcode;}


	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}

	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}

	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("<BinaryExpression type=\"").append(opcode).append("\" >\r\n")
	      .append(left() == null ? "" : left().toString()).append("\r\n")
	      .append(right() == null ? "" : right().toString()).append("\r\n")
	      .append("</BinaryExpression>\r\n");
	    return sb.toString();
	}	
    }
    //there is really not much a difference between a bianry
    //expression and a relational expression except for the different
    //result types. So a relational expression actually inherits from
    //a binary expression. 
    public static class RelationalExpression extends BinaryExpression{

	public int getNodeType(){ return RELATIONALEXPRESSION;}
	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluatore method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(RELATIONALEXPRESSION);


	public RelationalExpression(int opcode,ELNode.Expression first, ELNode.Expression second){
	    super(opcode,first,second);
	}

	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}
	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("<RelationalExpression type=\"").append(opcode).append("\" >\r\n")
	      .append(left == null ? "" : left.toString()).append("\r\n")
	      .append(right == null ? "" : right.toString()).append("\r\n")
	      .append("</RelationalExpression>\r\n");
	    return sb.toString();
	}
	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}
    }
    //similarly to a relational expression, the logical expression 
    //inherits from binary expression
    public static class LogicalExpression extends BinaryExpression {
	public int getNodeType(){ return LOGICALEXPRESSION;}
	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluatore method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(LOGICALEXPRESSION);

	public LogicalExpression(int opcode,ELNode.Expression first, ELNode.Expression second){
	    super(opcode,first,second);
	}

	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}
	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}

	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("<LogicalExpression type=\"").append(opcode).append("\" >\r\n")
	      .append(left() == null ? "" : left().toString()).append("\r\n")
	      .append(right() == null ? "" : right().toString()).append("\r\n")
	      .append("</LogicalExpression>\r\n");
	    return sb.toString();
	}
    }
    public static class TernaryExpression extends ELNode.Expression {

	public int getNodeType(){ return TERNARYEXPRESSION;}

	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluatore method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(TERNARYEXPRESSION);

	public ELNode.Expression first;
	public ELNode.Expression second;
	public ELNode.Expression third;

	/**
	 * The opcode is not stored; a ternary node is defined only by its three operands, which live
	 * in first, second and third, not in left and right.
	 */
	public TernaryExpression(int opcode,ELNode.Expression first,ELNode.Expression second,ELNode.Expression third){
	    this.first = first;
	    this.second = second;
	    this.third = third;
	}

	public ELNode.Expression getFirst(){ return first;}
	public ELNode.Expression getSecond(){ return second;}
	public ELNode.Expression getThird(){ return third;}

	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}

	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}
	
	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    // Once a ternary expression is marked unterminated, only a placeholder name is printed,
	    // because its operands may be incomplete.
	    if(!isUnterminated){
		sb.append("<TernaryExpression >\r\n")
		  .append(getFirst() == null ? "" : getFirst().toString()).append("\r\n")
		  .append(getSecond() == null ? "" : getSecond().toString()).append("\r\n")
		  .append(getThird() == null ? "" : getThird().toString()).append("\r\n")
		  .append("</TernaryExpression>\r\n");
		return sb.toString();
	    }else{
		return "TernaryExpression";
	    }
	}
    }
    public static class RefExpression extends ELNode.Expression {
	public int getNodeType(){ return REFEXPRESSION;}
	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluator method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(REFEXPRESSION);

	public RefExpression(ELNode.Expression left, ELNode.Expression right){
	    super(left,right);
	}
	public Object value(){return null;}
	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}

	public void update(IResolver resolver, Object val) throws ELException {
	    // Reference and array expressions both map to ArrayRefEvaluator in makeEvaluator, so the
	    // else branch is reached only if that mapping changes.
	    if (evaluator instanceof ArrayRefEvaluator) {
		((ArrayRefEvaluator)evaluator).update(this,resolver,val);
	    }
	    else {
		throw new ELException
		    (" unknown Evaluator " + evaluator.getClass().getName() + 
		     " for RefExpression ");
	    }
	}
	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}

	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("<RefExpression>\r\n")
	      .append(left() == null ? "" : left().toString()).append("\r\n")
	      .append(right() == null ? "" : right().toString()).append("\r\n")
	      .append("</RefExpression>");
	    return sb.toString();
	}	
    }
    
    public static class ArrayExpression extends ELNode.Expression {

	public int getNodeType(){ return ARRAYEXPRESSION;}

	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluator method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(ARRAYEXPRESSION);

	public ArrayExpression(ELNode.Expression left, ELNode.Expression right){
	    super(left,right);
	}

	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}

	public void update(IResolver resolver, Object val) throws ELException {
	    if (evaluator instanceof ArrayRefEvaluator) {
		((ArrayRefEvaluator)evaluator).update(this,resolver,val);
	    }
	    else {
		throw new ELException
		    (" unknown Evaluator " + evaluator.getClass().getName() + 
		     " for RefExpression ");
	    }
	}

	public Object value(){return null;}

	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}

	public String toString(){
	    return ("<ArrayExpression>\r\n"
		    +(left() == null ? "" : left().toString())+"\r\n"
                    +(right() == null ? "" : right().toString())+"\r\n"
		    +"</ArrayExpression>");
	}	    
    }

    //for simplicity, the operator types will coexist with the other types.
    public static class Operator extends ELNode {
	//assignment operator
	public static final int EQ = 0;
	//Logical Operators 
	// `||` or 'or'
	public static final int OR = 1;
	//`&&` or 'and' 
	public static final int AND = 2; 
	//relational
	// '==' or 'eq' 
	public static final int EQEQ = 3;
	// `!=` or 'ne' 
	public static final int NOTEQ = 4;
	// '<' or 'lt' 
	public static final int LT = 5;
	// '>' or 'gt' 
	public static final int GT = 6;
	// '<=' or 'le'
	public static final int LE = 7;
	// '>=' or 'ge'
	public static final int GE = 8;
	// Arithmetic operators
	// '+'
	public static final int PLUS = 9;
	// '-'
	public static final int MINUS = 10;
	// '*'
	public static final int MULT = 11;
	// '/' or 'div' 
	public static final int DIV =12;
	// '%' or 'mod' 
	public static final int MOD = 13;
	// unary negation
	public static final int NOT = 14;	
	
	//ternary operator ? :
	public static final int TERNARY = 15;
	
	public static final int INSTANCEOF = 16;
	// 'empty' for testing against a null or empty string
	public static final int EMPTY = 17;
	// grouping operator
	public static final int LPAREN = 18;

	public static final int RPAREN = 19;

	public static final int NO_EXP = 20;

	public int getNodeType(){ return OPERATOR;}


    }

    public static class Types extends ELNode { 
	public static final int PAGECONTEXT = 0;
	public static final int PAGE_SCOPE = 1;
	public static final int REQUEST_SCOPE = 2;
	public static final int SESSION_SCOPE=3;
	public static final int APPLICATION_SCOPE=4;
	public static final int PARAM=5;
	public static final int PARAM_VALUES=6;
	public static final int HEADER = 7;
	public static final int HEADER_VALUES=8;
	public static final int COOKIE=9;
	public static final int INIT_PARAM=10;
	public static final int FLOAT = 11;
	public static final int DOUBLE = 12;
	public static final int STRING=13;
	public static final int LONG=14;
	public static final int INTEGER = 15;
	public static final int NULL = 16;
	public static final int BOOLEAN = 17;
	public static final int BIGDECIMAL=18;
	public static final int BIGINTEGER=19;
	public static final int CHARACTER=20;
	public static final int UNDEFINED = 21;
	public int getNodeType(){  return TYPES;}
    }

    public static class Function extends ELNode.Expression {
	public int getNodeType(){ return FUNCTION;}
	//each expression should have an evaluator that can be 
	//queried for its evaluation. The makeEvaluator method 
	//needs to be extended for each new concrete subclass
	private static final Evaluator evaluator = Evaluator.makeEvaluator(FUNCTION);

	public static final int DEFAULT = 0;

	String namespace;
	String method;
	ELNode.Expression args;

	Method toInvoke;
	FunctionMapper mapper;
	int type=DEFAULT;

	/**
	 * A non-null namespace sets type to 1, which toString uses to decide whether to print the
	 * namespace. The two-argument constructor leaves the namespace null and the type DEFAULT.
	 */
	public Function(String ns,String method,ELNode.Expression args,FunctionMapper mapper){
	    super(null);
	    namespace=ns;
	    if (this.namespace != null)
		this.type = 1;
	    this.method=method;
	    this.args=args;
	    this.mapper = mapper;
	}
	public Function(String method,ELNode.Expression args,FunctionMapper mapper){
	    super(null);
	    this.method=method;
	    this.args=args;
	    this.mapper = mapper;
	}



	public String getNamespace(){ return namespace;}
	public String getMethod(){ return method;}
	public ELNode.Expression getArgs(){return args;}

	public Object evaluate(IResolver ar) throws ELException {
	    return evaluator.evaluate(this,ar) ;
	}
	public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
	}

	public String toString(){
	    StringBuilder sb = new StringBuilder("<Function type=\""+type+"\">\r\n");
	    sb.append(method);sb.append("\r\n");
	    // The namespace is read only when type is not DEFAULT, and the constructor sets that only
	    // for a non-null namespace.
	    if(type != DEFAULT) { sb.append(namespace.toString());sb.append("\r\n");}
	    if(args != null) {
		sb.append(args.toString());
		sb.append("\r\n");
	    }

	    sb.append("</Function>\r\n");
	    return(sb.toString());
	}
    }
	public static class FunctionArgument extends ELNode.Expression {
		public int getNodeType(){ return FUNCTIONARGUMENT;}

		public FunctionArgument(ELNode.Expression primary) {
			left = primary;
		}

		public void visit(IELParseTreeVisitor visitor){
			visitor.visit(this);
		}

	}

    public static class StringExpression extends ELNode.Expression {
		public String val;
		public int getNodeType(){ return STRINGEXPRESSION;}
		public StringExpression(String value){
			super(null);
			val = value;
			// An escaped "\${" is turned back into a plain "${" so that it is kept as text and is
			// not read as an expression start.
			if(val.indexOf("\\${") > -1){
				val = val.replace("\\${", "${");
			}
		}
		public Object evaluate(IResolver ar) throws ELException{

			// The result is wrapped in double quotes, so callers get the string as a quoted
			// literal, not the raw text.
			return "\"" + val + "\"";
		}
		public String toString(){return "StringExpression : " + val;}

		public void visit(IELParseTreeVisitor visitor){
	    	visitor.visit(this);
		}
    }
	public static class AttributeExpression extends ELNode.Expression {
		public List expressions;
		public int getNodeType(){ return ATTRIBUTEEXPRESSION;}
		public AttributeExpression(List exp) {
			expressions = exp;
		}

		/**
		 * Joins the text of each StringExpression and the value of each wrapped expression
		 * coerced to String; a null value adds nothing.
		 */
		public Object evaluate(IResolver ar) throws ELException{
			StringBuilder sb = new StringBuilder();
			for (Object exp : expressions) {
				if (exp instanceof StringExpression)
					sb.append(((StringExpression) exp).val);
				else if (exp instanceof AttributeExpressionWrapper) {
					Object result = ((AttributeExpressionWrapper) exp).expression.evaluate(ar);
					if (result != null)
						sb.append(ConversionUtils.coerce(result, String.class));
				}
			}
			return sb.toString();
		}
		public String toString(){return "AttributeExpression : " + expressions;}

		public void visit(IELParseTreeVisitor visitor){
	    visitor.visit(this);
		}
    }
	public static class AttributeExpressionWrapper extends ELNode.Expression {
		public String exprValue;
		public ELNode.Expression expression;
		public IAst nestedAst;
		public IAst getNestedAst() {
			return nestedAst;
		}
		public int getNodeType(){ return ATTRIBUTEEXPRESSIONWRAPPER;}
		public AttributeExpressionWrapper(ELNode.Expression exp, String exprVal) {
			super(null);
			this.exprValue = exprVal;
			this.expression = exp;
		}
		public void visit(IELParseTreeVisitor visitor){
			visitor.visit(this);
		}
    }

    /**
     * Maps a node type code to its constant name for debug output. Codes outside the known range
     * give a fixed marker and do not throw.
     */
    public static String debug_nodeToConstant(int type) {
	switch (type) {
	case EXPRESSION: return "EXPRESSION";
	case LITERAL: return "LITERAL";
	case NAME: return "NAME";
	case UNARYEXPRESSION: return "UNARYEXPRESSION";
	case BINARYEXPRESSION: return "BINARYEXPRESSION";
	case RELATIONALEXPRESSION: return "RELATIONALEXPRESSION";
	case LOGICALEXPRESSION: return "LOGICALEXPRESSION";
	case TERNARYEXPRESSION: return "TERNARYEXPRESSION";
	case REFEXPRESSION: return "REFEXPRESSION";
	case ARRAYEXPRESSION: return "ARRAYEXPRESSION";
	case OPERATOR: return "OPERATOR";
	case TYPES: return "TYPES";
	case FUNCTION: return "FUNCTION";
	case FUNCTIONARGUMENT: return "FUNCTIONARGUMENT";
	case STRINGEXPRESSION: return "STRINGEXPRESSION";
	case ATTRIBUTEEXPRESSION: return "ATTRIBUTEEXPRESSION";
	case ATTRIBUTEEXPRESSIONWRAPPER: return "ATTRIBUTEEXPRESSIONWRAPPER";
	default: return "<UNKNOWN NODE TYPE>";
    	} 
    }

 }
