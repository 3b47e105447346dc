/*
 * Parses and checks JSP attribute values that may contain EL expressions, as a language that only
 * runs nested inside another. The analyzer's parse scans the attribute text for ${...} runs,
 * splits the text into literal and expression tokens, has a JspExpressionLanguage parse each
 * expression region, and sets an AttributeExpression root holding StringExpression and
 * AttributeExpressionWrapper nodes. check then walks that root and runs the nested language check
 * on each node that carries a nested AST, storing the results in an ELAttributeLocator. check
 * reads the root that parse set, so parse must run first. Most other analyzer hooks return null or
 * do nothing.
 */
package javelin.jsp.el;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.languages.jsp.nestedlang.IOuterCheckContext;
import com.bea.languages.jsp.nestedlang.OuterCheckContext;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ELAttributeLanguage extends Language {
    /**
     * Matches "${", then any run of single-quoted strings, double-quoted strings or single
     * characters other than '}', then "}". A '}' inside quotes therefore does not end the match:
     * in "${m['a}b']}x" the match runs to the brace after "]" and leaves "x" as literal text.
     */
    private static final Pattern elAttrPattern = Pattern.compile("\\$\\{((\\'[^\\']*\\')|(\\\"[^\\\"]*\\\")|[^\\}])*\\}");
    // Token constants
    public int TOKEN_LITERAL    = 0;
    public int TOKEN_EXPRESSION = 1;

    public ELAttributeLanguage(IJavelin envJvn) {
        super("ELAttribute", envJvn);
    }
	
    @Override
    public ILanguage.LanguageType getLanguageType() {
        return ILanguage.LanguageType.NESTED_ONLY;
    }

    @Override
    public IAnalyzer createAnalyzer(ICPL env, IFile file) {
        return new ELAttributeAnalyzer();
    }
    
	@Override
    public String getTokenClass(int type) {
        return "jsp.attributevalue";
    }

	@Override
    public String[] getTokenClasses() {
		return new String[] {"jsp.attributevalue"} ;
	}

    /**
     * @see IAnalyzer 
     */
    class ELAttributeAnalyzer implements IAnalyzer {

		@Override
        public AnalyzerType getAnalyzerType() {
			return AnalyzerType.PARSE_ONLY;
		}

        /**
         * Returns null when parse set no root. Otherwise it returns a locator that maps each
         * checked nested AST to the locator its own check produced.
         */
        private ILocator check(IOuterCheckContext outctx, IAst ast, ILanguageEnvironment env) {
            ELNode.AttributeExpression root = (ELNode.AttributeExpression)ast.getRoot();
            if (root == null) {
                return null;
            }
            
            ELAttributeLocator ret = new ELAttributeLocator(ast);
            OuterCheckContext ctx = new OuterCheckContext(outctx, env.getCPL(), env.getIFile(), ret);

            // now check the nested parts
            Iterator it = root.expressions.iterator();
            // Nodes with no nested AST are skipped, so they get no nested locator.
            while(it.hasNext()) {
                IAstNode n = (IAstNode) it.next();
                // If the Ast is null don't bother
                if (n.getNestedAst() == null)
                    continue;
                
                // One context is reused for every node, so it must be pointed at the current node
                // before the nested check runs.
                ctx.setAstNode(n);
                ILocator nestedLocator = ctx.checkNestedLanguage(env, n.getNestedAst());
                if (nestedLocator != null)
                    ret.setNestedLocator(n.getNestedAst(), nestedLocator);
            }
            return ret;
        }

        /**
         * Parse a given AST and return an AST for a compilable Expression.
         */
        public IAst parse(IAst newAst, ILanguageParseEnvironment parseEnv, IOuterLangParseArgument outerArg) {
            // Returns null, leaving no AST, when the text holds no ${...} match. Otherwise every
            // character of the text ends up in exactly one token, in order, so the new stream
            // covers the whole buffer.
            ITokenStream oldStream = newAst.getTokenStream();
            String content         = oldStream.getTextBuffer().getText();

            //Parse the attribute content to make a list of all nested expressions.
            //We do this by scanning the text with a java.util.regex.Pattern matcher.
            ITokenStreamBuilder sbuilder = parseEnv.getTokenStreamBuilder(newAst.getTokenStream());

            // A single expression language instance parses every expression region found below.
            ILanguage lang = new JspExpressionLanguage("", getJavelin());
            Matcher mat = elAttrPattern.matcher(content);

            // Find the first expression within the el attribute Literal
            boolean found = mat.find();

            // If no expressions found return immediately
            if(!found) 
                return null;

            // Loop over all expressions found in attribute
            List nodes = new ArrayList();
            // lastPosition is the end of the text already turned into tokens, and each new token
            // starts there.
            int firstPosition  = 0;
            int lastPosition   = 0;
            int bufferlen      = content.length();
            // As long as we find expresions add them to the tokenStreamBuilder
            while(found) {
                // For "a${x}b", the first match starts at 1 and ends at 5. That yields a literal
                // "a" of length 1 and an expression token of length 4, and after the loop a
                // trailing literal "b" of length 1, for 6 characters in all.
                firstPosition = mat.start();
                boolean fEscaped = false;
                
                // First tackle literals (if present)
                if((firstPosition)>lastPosition) {
                    // More text detected before our current expression
                    // This is a Literal
                    String text = content.substring(lastPosition,firstPosition);
                    
                    // detect escaped EL
                    IToken t = null;
                    // A backslash just before "${" escapes it. For "a\${x}", the text is "a\",
                    // firstPosition is 2 and the match ends at 6, so one literal token of length 2
                    // + 4 = 6 covers both, and no expression token is made.
                    if (text.endsWith("\\")){
                        fEscaped = true;
                        // The escaped expression becomes part of the literal
                        lastPosition = mat.end();
                        t = sbuilder.addNextToken(TOKEN_LITERAL, text.length()+(lastPosition-firstPosition));
                    } else {
                        t = sbuilder.addNextToken(TOKEN_LITERAL, (firstPosition)-lastPosition);
                    }
                    
                    ELNode.StringExpression se = new ELNode.StringExpression(t.getLexeme());
                    se.setFirstToken(t);
                    se.setLastToken(t);
                    nodes.add(se);
                }
                
                // The escape is only detected when literal text precedes the match, since the
                // backslash has to sit in that text.
                if(!fEscaped) {
                    // Now process the newfound el expression
                    lastPosition = mat.end();
                    IToken exprtok = sbuilder.addNextToken(TOKEN_EXPRESSION, (lastPosition)-firstPosition);
                    // The nested region spans the whole expression token, from its offset 0 to its
                    // length, with no text transform.
                    ILanguageParseEnvironment.NestedRegion nestedReg = parseEnv.setNestedRegion(
                                lang, exprtok,oldStream,0,(lastPosition - firstPosition),ILanguageParseEnvironment.NO_TRANSFORM, outerArg);
    
                    // When the nested parse yields no root, the expression token stays in the
                    // stream but no node is added for it.
                    if (nestedReg._ast.getRoot() != null) {
                        ELNode.AttributeExpressionWrapper en = new ELNode.AttributeExpressionWrapper((ELNode.Expression)nestedReg._ast.getRoot(), exprtok.getLexeme());
                        en.nestedAst = nestedReg._ast;
                        en.setFirstToken(exprtok);
                        en.setLastToken(exprtok);
                        // Add the parsed expression regardless if the expression itself is marked as unterminated
                        nodes.add(en);
                    }
                }
                
                // find(int) resets the matcher and searches from lastPosition, so after an escaped
                // expression the search resumes past its closing brace.
                found = mat.find(lastPosition);
            }
            // Text after the last match becomes a final literal token and node.
            if (lastPosition < bufferlen) {
                IToken t = sbuilder.addNextToken(TOKEN_LITERAL, bufferlen - lastPosition);

                ELNode.StringExpression se = new ELNode.StringExpression(t.getLexeme());
                se.setFirstToken(t);
                se.setLastToken(t);
                nodes.add(se);
            }

            // The root's node list keeps source order, with literals and expressions interleaved.
            AstNode expr = new ELNode.AttributeExpression(nodes);
            newAst.setRoot(expr);
            return newAst;
        }

        public ITokenStream incLex(ITokenStream oldTokenStream, ITokenStreamBuilder newTokenStreamBuilder, int start, int sz, int delta) {
            return null;
        }
        
        public ILocator codeGen(IAst ast, ILocator locator, ILanguageEnvironment env) {
            return null;
        }        

		@Override
        public ITokenStream lex(ITokenStreamBuilder sbuilder, IOuterLangParseArgument outerArg) {
			// Adds no tokens and returns the builder's current stream; the literal and expression
			// tokens are built in parse.
			return sbuilder.getTokenStream();
		}

        /**
         * Checks the nested expressions and returns a locator for the attribute.
         */
		@Override
        public ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument arg) {
            // arg must be an IOuterCheckContext, or the cast throws ClassCastException.
            return check((IOuterCheckContext)arg, ast, env);
		}

		@Override
        public void fileToBeDeleted() {
			;
		}

		@Override
        public StructureHelper createStructureHelper(IAst ast) {
			return null;
		}

		@Override
        public Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object key, Object[] data) {
			return null;
		}

		@Override
        public Reader getReader(InputStream is) throws IOException {
			return null;
		}
    }
}
