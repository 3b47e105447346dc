package javelin.jsp.el;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JspExpressionLanguage extends Language 
{
    // matches a ${...} EL block, allowing quoted strings inside
    private static final Pattern elAttrPattern = Pattern.compile( 
      "\\$\\{((\\'[^\\']*\\')|(\\\"[^\\\"]*\\\")|[^\\}])*\\}" );

    public JspExpressionLanguage( String name, IJavelin javelin )
    {
        super( name, javelin );
    }
    
    /**
     * @return	Returns the type of language this is.
     */
    public ILanguage.LanguageType getLanguageType()
    {
        // EL appears only nested inside another language, never as a standalone file.
        return ILanguage.LanguageType.NESTED_ONLY;
    }
    
    /**
     * Get the base name of the resource bundle containing the language's diagnostic
     * messages.
     * 
     * @return	The resource bundle's base name.
     */
    protected String getDiagnosticResourceBaseName()
    {
        return "com.bea.languages.jsp.el.DiagnosticMessages";
    }
    
    /**
     * Convert a token to its class identifier.
     * 
     * @param token
     *            The token.
     * @return The token class identifier.
     * @see #getTokenClasses
     */
    public String getTokenClass( int token )
    {
        // Every token maps to the single class listed by getTokenClasses.
        return "jsp.attributevalue";
    }
    
    /**
     * If the given character is a possible completion character.
     * 
     * @param ch
     *            The character.
     * @return True if it is a possible completion character.
     */
    public boolean isPossibleCompletionChar( char ch )
    {
        if ( ch == '.' )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Get the possible token classes for the language.
     * 
     * @return The possible token classes.
     * @see #getTokenClass
     */
    public String [] getTokenClasses()
    {
        return new String [] { "jsp.attributevalue" };
    }
    
    
    /**
     * Create an analyzer for analyzing a source file.
     * 
     * @param sourceFile
     *            The source file.
     * @param cpl
     *            The CPL.
     * @return An analyzer.
     */
    public IAnalyzer createAnalyzer( ICPL cpl,
                                     IFile sourceFile )
    {
        return new ELAnalyzer();
    }


    public static List getELAttributeTokens( IELAttributeProcessor processor, 
                                        String value ,
                                        int startIdx, int endIdx){
        
        // Splits an attribute value into alternating static-text and EL nodes. Without any ${...}
        // block it returns null, not a list.
        Matcher matcher = elAttrPattern.matcher( value );
        boolean result = matcher.find();

        if ( result == false ) return null;
        List list = new ArrayList();
        int start = 0;
        int end = 0;// right end of the el
        int length = value.length();
        // Offsets are counted relative to the enclosing text. E.g. length 10, endIdx 2, a match
        // ending at 6 gives endx 6, the characters from the match end to the outer end.
        int lenplusend = length + endIdx;
        while( result ){
            String match = matcher.group();
            start = matcher.start();
            // Text between the previous match and this one becomes a static node. Adjacent blocks
            // produce no empty text node.
            if ( start > end ){
                String prev = value.substring( end, start );
                list.add( new ELNode.StringExpression( prev ) );
            } 
            int idx = startIdx + start;  
            end = matcher.end();
            int endx = lenplusend - end;
            ELNode.Expression expression = processor.createParseTree( match, idx, endx);
            // A block the processor fails to parse is dropped, together with its text.
            if ( expression != null ) list.add( expression );
            // The search resumes at the end of the previous match, so matches never overlap.
            result = matcher.find( end );
        }

        // Trailing text after the last block is kept as a static node.
        if ( end < value.length() ){
            list.add( new ELNode.StringExpression( value.substring( end ) ) );
        }
        return list;
    }

    /**
     * This method will process the parse tree for an expression 
     * and return a string that can be used to evaluate the expression at runtime.
     * @param exp The parse tree
     * @param value The original expression String
     * @param type The expected type of the expression
     * @return A string that can be used to evaluate this expression at runtime.
     */
    public static String processParseTree( ELNode.Expression exp, String value, String type ){
        String expectedType = type;
       
        if ( exp.getNodeType() != ELNode.ATTRIBUTEEXPRESSION){
            String code = 
                "pageContext.getExpressionEvaluator().evaluate("
                + value + ", " +expectedType + ", "
                + " pageContext.getVariableResolver(), "
                + " pageContext.getFunctionMapper() "
                + "); "; 
            return code;
        }
        else {// tokens in the Expression
            StringBuilder buf = new StringBuilder();
            ELNode.AttributeExpression expr = (ELNode.AttributeExpression)exp;
            List list = expr.expressions;
            Iterator i = list.iterator();
            // Only the first token is turned into code; later tokens are ignored. An empty list
            // returns null.
            if ( i.hasNext()){
                ELNode.Expression subexpr = (ELNode.Expression)i.next();
                if ( subexpr.getNodeType() == ELNode.STRINGEXPRESSION){
                    // The text is inserted between quotes without escaping, so a quote in it
                    // breaks the generated source.
                    String textValue = "\"" + ((ELNode.StringExpression)subexpr).val + "\"";
                    buf.append( textValue );
                }
                else if ( subexpr.getNodeType() == ELNode.ATTRIBUTEEXPRESSIONWRAPPER){
                    String exprValue = ((ELNode.AttributeExpressionWrapper)subexpr).exprValue;
                    exprValue = "\"" + exprValue + "\"";
                    String code = 
                        "pageContext.getExpressionEvaluator().evaluate("
                        + exprValue + ", " +expectedType + ", "
                        + " pageContext.getVariableResolver(), "
                        + " getFunctionMapper() "
                        + "); "; 
                    buf.append( code );
                }
                return buf.toString();
            }
                return null;
        }
    }
    public interface IELAttributeProcessor {
        public ELNode.Expression createParseTree( String text, 
                                                   int startIndex, 
                                                   int endIndex );
    }
}
