package javelin.css;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.IToken;
import com.bea.compiler.css.CSSStructure;
import com.bea.compiler.css.ICSSInfoFeature;
import com.bea.compiler.css.ast.ICSSDeclaration;
import com.bea.languages.jsp.TokenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javelin.css.info.CSSClassSelector;
import javelin.css.info.CSSIDSelector;
import javelin.css.info.CSSInfo;
import javelin.css.info.CSSInfoFeature;
import javelin.css.nested.CSSNestedParser;

/**
 * Recursive-descent CSS parser over a token list iterator; each process method consumes tokens up
 * to the end of its construct and reports problems as warnings instead of stopping.
 */
public class CSSParser extends CSSNestedParser
{
	private boolean _charsetSeen;
	private boolean _rulesetSeen;
	private CSSInfo _info;


	public CSSParser(IAst ast, CSSAnalyzer analyzer)
	{
		super(ast, analyzer);
		_info = new CSSInfo(analyzer.getFile().getURI().toString());
	}
	
	/**
	 * Builds the document node, walks every top-level token, then collects class and ID selector
	 * info from the finished tree and registers it for this file's URI.
	 */
	public IAst parse()
	{
		CSSAstNode root = createNode(new CSSDocument(),
				_tokenStream.getTokenAtOffset(_tokenStream.getStartingOffset(), false));
		root.setLastToken(TokenUtil.getLastToken(_ast.getTokenStream()));
		startScope(root);

		// Parse a stylesheet, which is
		// : [ COMM ]? ^OCO CHARSET choice* ^CC [ statement ]*
		// ;
		while (_li.hasNext()) {
			processToken((IToken)_li.next());
		}
		
		// The scope is closed at the last token read; this assumes at least one token was
		// consumed, since previous() on an empty list would fail.
		endNode(topNode(), (IToken)_li.previous());
		// Must run after the tree is complete, because it reads selector types and declarations
		// from the ruleset children.
		parseCSSInfo(root);

		CSSInfoFeature.addCSSInfo(_analyzer.getCPL(), _info);

		// Set the ast root node and return
		_ast.setRoot(root);
		return _ast;
	} // end parse()

	/**
	 * Dispatches one top-level token; the tokens that can start a selector begin a ruleset, and a
	 * few separator kinds are skipped silently.
	 */
	protected void processToken(IToken token)
	{
		switch (token.getType()) {
		case IDENT:
		case HASH:
		case COLON:
		case LBRACKET:
		case DOT:
		case STAR:
			// A selector start inside an open ruleset is reported rather than starting a nested
			// ruleset.
			if (!inRulesetScope()) {
				processRuleset(token);
			}
			else {
				addDiagnostic("css.illegal-property-ident", token, token, null, Diagnostic.Severity.WARNING);
			}
			break;
		case CHARSET_SYM:
			// A well-formed charset is accepted only once; a second one gets the same warning as a
			// malformed one.
			if (!processCharset(token)) {
				addDiagnostic("css.invalid.charset", token, token, null, Diagnostic.Severity.WARNING);
			}
			else if (!_charsetSeen) {
				_charsetSeen = true;
			}
			else {
				addDiagnostic("css.invalid.charset", token, token, null, Diagnostic.Severity.WARNING);
			}
			break;
		case IMPORT_SYM:
			if (!processImport(token)) {
				addDiagnostic("css.import.invalid", token, token, null, Diagnostic.Severity.WARNING);
			}
			break;
		case MEDIA_SYM:
			if (!processMedia(token)) {
				addDiagnostic("css.media.invalid", token, token, null, Diagnostic.Severity.WARNING);
			}
			break;
		case PAGE_SYM:
			if (!processPage(token)) {
				addDiagnostic("css.page.invalid", token, token, null, Diagnostic.Severity.WARNING);
			}
			break;
		case S:
		case COMMENT:
		case SEMICOLON:
		case CDO:
		case CDC:
			break;
		default:
			addDiagnostic("css.illegal.token", token, token, new Object[] { token.getLexeme() }, 
					      Diagnostic.Severity.WARNING);
			break;
		}
	} // end processToken(IToken)

	/**
	 * Checks the charset rule shape only; the string is not validated and no tree node is built.
	 */
	private boolean processCharset(IToken token)
	{
		// Parse a charset rule, which is
		// : ATCHARSET (WS)* STRING (WS)* SEMICOLON
		// ;
		if (token.getType() == CHARSET_SYM) {
			token = consumeWhitespace();
			if (isType(token, STRING)) {
				token = consumeWhitespace();
				// TODO Consider adding a test for the charset string
				return isType(token, SEMICOLON);
			}
		}
		return false;
	} // end processCharset(IToken)

	private boolean processPage(IToken token)
	{
		// Parse a page rule, which is
		// : page_selector pseudo_page
		// | pseudo_page
		// ;
		//
		// page_selector: COLON "page" [ WS* ^ident WS* ]?
		if (token.getType() == PAGE_SYM) {
			token = consumeWhitespace();
			if (isType(token, COLON)) {
				// After the page pseudo marker the next token must be the name, with no whitespace
				// skipped between them.
				token = getNextToken();
				if (!isType(token, IDENT)) {
					return false;
				}
				token = consumeWhitespace();
			}
			
			if (isType(token, LBRACE)) {
				boolean decls = false;
				token = consumeWhitespace();
				// consumeWhitespace reads one token past the whitespace, so stepping back lets the
				// loop below see that token again.
				if (token != null) {
					_li.previous();
				}
				while ((token = getNextToken()) != null) {
					switch (token.getType()) {
					// The block is valid only if at least one declaration was seen before the
					// closing token.
					case RBRACE:
						// TODO Handle conformance check for CSS 2.0
						return decls; // TODO Create CSSStructure
	
					case IDENT:
						if (!processDeclaration(token)) {
							return false;
						}
						decls = true;
						break;
	
					case SEMICOLON:
						token = consumeWhitespace();
						if (token != null) {
							_li.previous();
						}
						break;
	
					default:
						return false;
					}
				} // end while
			}
		}
		return false;
	} // end processPage(IToken)
	
	/**
	 * Medium names must come before a comma or the opening block; a comma or block with no medium
	 * seen is an error.
	 */
	private boolean processMedia(IToken token)
	{
		// Parse a media rule, which is
		// : MEDIA (WS)* (IDENT | COMMA WS* ^IDENT )+ (WS)*
		// ^LBRACE (WS)* [ ruleset | MEDIA (WS)* ^IDENT(WS*) ]*
		// ^RBRACE
		// ;
		boolean rval = true;
		if (token.getType() == MEDIA_SYM) {
			token = consumeWhitespace();
			if (token != null) {
				_li.previous();
			}
			boolean seenMedium = false;
			while ((token = getNextToken()) != null) {
				switch (token.getType()) {
				case RBRACE:
					// Consume following whitespace (if any) and return
					if (consumeWhitespace() != null) {
						_li.previous();
					}
					// TODO Create CSSStructure for the media info
					return rval;
					
				case COMMA:
					if (seenMedium) {
						if (consumeWhitespace() != null) {
							_li.previous();
						}
					}
					else {
						rval = false;
						addDiagnostic("css.media.no-medium", token, token, null, Diagnostic.Severity.WARNING);
					}
					break;
					
				case IDENT:
					// Consume whitespace (if any) and keep going
					if (consumeWhitespace() != null) {
						_li.previous();
					}
					seenMedium = true;
					break;
					
				case LBRACE:
					if (seenMedium) {
						token = consumeWhitespace();
						
						// Nested rulesets are parsed with the first token after the opening brace
						// and whitespace, one after another up to the closing brace.
						while (token != null && token.getType() != RBRACE) {
							if (!processRuleset(token)) {
								rval = false;
							}
							token = consumeWhitespace();
						}
						if (token != null) {
							_li.previous();
						}
					}
					else {
						rval = false;
						addDiagnostic("css.media.no-medium", token, token, null, Diagnostic.Severity.WARNING);
					}
					break;
					
				default:
					addDiagnostic("css.media.illegal.token", token, token, new Object[] { token.getLexeme() }, 
							Diagnostic.Severity.WARNING);
					rval = false;
				}
			}
		}
		// Both ends of the loop return false here, so the result is always false unless the
		// closing token returns rval earlier.
		return false;
	} // end processMedia(IToken)

	/**
	 * Sets _rulesetSeen so a later import is flagged, and opens a ruleset scope that is closed on
	 * the closing token or at end of input.
	 */
	private boolean processRuleset(IToken token)
	{
		// Parse a public ruleset, which is
		// : selector (WS* (COMMA WS*)? selector (WS*)? )* (WS)* LCURLY
		// (declaration)? (WS)* RCURLY
		// ;
		_rulesetSeen = true;
		CSSAstNode node = createNode(new CSSRuleset(), token);
		startScope(node);

		boolean rval = processSelector(token);
		
		while ((token = getNextToken()) != null) {
			switch (token.getType()) {
			case RBRACE:
				// Consume following whitespace (if any) and return
				if (consumeWhitespace() != null) {
					_li.previous();
				}
				// TODO Create CSSStructure for the ruleset
				endNode(node, token);
				endScope();
				return rval;
				
			case S:
			case COMMENT:
			case SEMICOLON:
				continue;
			
			case COMMA:
				token = consumeWhitespace();
				if (!processSelector(token)) {
					rval = false;
				}
				break;
				
			// The opening brace only ends the selector list; declarations follow in the same loop.
			case LBRACE:
				// Consume whitespace (if any) and keep going
				if (consumeWhitespace() != null) {
					_li.previous();
				}
				break;
				
			case IDENT:
				if (!processDeclaration(token)) {
					rval = false;
				}
				break;
				
			default:
				addDiagnostic("css.ruleset.illegal.token", token, token, new Object[] { token.getLexeme() }, 
						Diagnostic.Severity.WARNING);
				rval = false;
			}
		}
		
		//Still here
		endNode(node, token);
		endScope();
		return rval;
	} // end processRuleset(IToken)
	
	private boolean processImport(IToken token)
	{
		// Parse an import element, which is
		// : IMPORT (WS)* ( STRING | URI ) (WS*)? (COMMA (WS)* ^STRING WS* )* ^SEMICOLON
		// ;
		if (token.getType() == IMPORT_SYM) {
			CSSAstNode node = createNode(new CSSImport(), token);
			if (_rulesetSeen) {
				addDiagnostic("css.import.ruleset.seen", token, token, null, Diagnostic.Severity.WARNING);
			}
			boolean rval = true;
			token = consumeWhitespace();

			// TODO Add a test for the charset of the string
			if (isType(token, STRING) || isType(token, URI)) {
				// Tokens up to the terminating semicolon must be separators, names or commas;
				// anything else marks the import invalid but parsing continues.
				while ((token = getNextToken()) != null) {
					switch (token.getType()) {
					case SEMICOLON:
						endNode(node, token);
						return rval;

					case S:
					case IDENT:
					case COMMA:
						break;

					default:
						rval = false;
						addDiagnostic("css.import.illegal.token", token, token, new Object[] { token.getLexeme() }, 
								Diagnostic.Severity.WARNING);
					}
				}
			}
			// Reached when the target is not a string or URI or input ends first; the import node
			// is closed and reported invalid.
			endNode(node, token);
		}
		return false;
	} // end processImport(IToken)

	private boolean processSelector(IToken token)
	{
		// Parse a construct, which consists of one or more simple selectors, separated by combinators
		// : simple_selector (WS* (Combinator)? simple_selector (WS*)? )* (WS)*
		// ;
		if (token == null) {
			return false;
		}

		CSSAstNode node = createNode(new CSSSelector(), token);
		// Tokens that open a simple selector by themselves are pushed back so
		// processSimpleSelector reads them as its first token.
		if (token.getType() == DOT || token.getType() == COLON || 
			token.getType() == LBRACKET) {
			_li.previous();
		}

		boolean rval = processSimpleSelector(token);
		boolean combinatorSeen = false;
		while ((token = getNextToken()) != null) {
			switch (token.getType()) {
			case LBRACE:
			case COMMA:
				// The brace or comma belongs to the ruleset, so the node ends before it and the
				// token is pushed back.
				endNodeBefore(node, token);
				_li.previous();
				return rval;
				
			case COMMENT:
				continue;

			case COLON:
			case LBRACKET:
			case DOT:
				_li.previous();
				break;

			case IDENT:
			case HASH:
			case STAR:
				break;
			
			default:
				addDiagnostic("css.selector.illegal.token", token, token, new Object[] { token.getLexeme() }, 
						Diagnostic.Severity.WARNING);
				rval = false;
				continue;
			}
			if (!processSimpleSelector(token)) {
				rval = false;
			}
		}
		
		//Still here
		endNode(node, token);
		return rval;
	} // end processSelector(IToken)
	
	/**
	 * A simple selector is valid if it starts with an element name or contains a valid hash,
	 * class, attribute or pseudo part.
	 */
	private boolean processSimpleSelector(IToken token)
	{
		// Parse a simple selector, which is composed of one of
		// : element_name (hash | class | attrib | pseudo)*
		// | (hash | class | attrib | pseudo)+
		// ;
		boolean rval = false;
		boolean seenHCAP = token.getType() == HASH;

		boolean hasElementName = token.getType() == IDENT || token.getType() == STAR;
		while ((token = getNextToken()) != null) {
			switch (token.getType()) {
			case LBRACE:
			case COMMA:
				// TODO Create CSSStructure for the simple selector
				_li.previous();
				return hasElementName || seenHCAP;

			case S:
			case PLUS:
			case GREATER:
				// A combinator ends this simple selector; the token after the combinators is
				// pushed back for the enclosing selector loop.
				consumeCombinator();
				_li.previous();
				return hasElementName || seenHCAP;
				
			case COMMENT:
				continue;

			case HASH:
				seenHCAP = true;
				break;

			case DOT:
				// TODO Consider adding conformance check
				if (!isClass(token)) {
					addDiagnostic("css.selector.invalid-class", token, token, null, Diagnostic.Severity.WARNING);
				}
				else {
					seenHCAP = true;
				}
				break;

			case LBRACKET:
				// TODO Consider adding conformance check
				if (!isAttribute(token)) {
					addDiagnostic("css.selector.invalid-attribute", token, token, null, Diagnostic.Severity.WARNING);
				}
				else {
					seenHCAP = true;
				}
				break;

			case COLON:
				// TODO Consider adding conformance check
				if (!isPseudo(token)) {
					addDiagnostic("css.selector.invalid-pseudo-class", token, token, null, Diagnostic.Severity.WARNING);
				}
				else {
					seenHCAP = true;
				}
				break;

			default:
				addDiagnostic("css.selector.illegal.token", token, token, new Object[] { token.getLexeme() }, 
						Diagnostic.Severity.WARNING);
				rval = false;
				continue;
			}
		}
		// Reached only at end of input, where the result is always false.
		return rval;
	} // end processSimpleSelector(IToken)

	/**
	 * Consumes the token after the class marker, which must be a name.
	 */
	private boolean isClass(IToken token)
	{
		// Tests for an element which is a class. Examples:
		// : CLASS IDENT
		// ;
		if (token.getType() == DOT) {
			token = getNextToken();
			return token != null && token.getType() == IDENT;
		}
		return false;
	} // end isClass(IToken)

	private boolean isAttribute(IToken token)
	{
		// Tests for an attribute selector. Examples:
		// : ATTRIB WS* IDENT WS* INCLUDES WS* STRING WS* RPAREN
		// ;
		if (token.getType() == LBRACKET) {
			token = consumeWhitespace();
			if (isType(token, IDENT)) {
				token = consumeWhitespace();
				if (token == null) {
					return false;
				}
				// Either a match operator followed by a value, or the closing token straight away
				// for a bare attribute name.
				switch (token.getType()) {
				case EQUALS:
				case INCLUDES:
				case DASHMATCH:
					return isAttributeValue(token);

				case RBRACKET:
					return true;

				default:
					return false;
				}
			}
		}
		return false;
	} // end isAttribute(IToken)

	private boolean isAttributeValue(IToken token)
	{
		// Tests for an attribute selector value. Examples:
		// : WS* ( IDENT | STRING ) WS* RPAREN
		// ;
		token = consumeWhitespace();
		if (token != null && (token.getType() == IDENT || token.getType() == STRING)) {
			token = consumeWhitespace();
			return token != null && token.getType() == RBRACKET;
		}
		return false;
	} // end isAttributeValue(IToken)

	private boolean isPseudo(IToken token)
	{
		// Tests for an pseudo selector. Examples:
		// : PSEUDOCLASS WS* ( IDENT WS* | ^FUNCTION WS* IDENT WS* ) ^RPAREN
		// ;
		if (token.getType() == COLON) {
			if ((token = getNextToken()) != null) {
				switch (token.getType()) {
				case IDENT:
					return true;
	
				// For a function form any single argument is accepted before the closing token,
				// not only a name.
				case FUNCTION:
					token = consumeWhitespace();
					if (token != null) {
						if (token.getType() == IDENT) {
							token = consumeWhitespace();
							return token != null && token.getType() == RPAREN;
						}
						else {
							token = consumeWhitespace();
							return token != null && token.getType() == RPAREN;
						}
					}
				default:
					return false;
				}
			}
		}
		return false;
	} // end isPseudo(IToken)

	/**
	 * Returns the first non-combinator token, already consumed, or null at end of input.
	 */
	private IToken consumeCombinator()
	{
		// Consume combinator tokens and return the first token after them
		IToken token = null;
		while ((token = getNextToken()) != null) {
			if ((token.getType() == S || token.getType() == PLUS ||
				 token.getType() == GREATER)) {
				continue;
			}
			break;
		}
		return token;
	} // end consumeCombinator()

	private void printInfo()
	{
		ICSSInfoFeature feature = (ICSSInfoFeature)_analyzer.getCPL().getFeature(ICSSInfoFeature.class);
		ICSSInfoFeature.ICSSInfo info;
		if (feature != null) {
		    info = feature.getCSSInfo(new String [] {_analyzer.getFile().getURI().toString()});
		    if (info != null) {
		        ICSSInfoFeature.ICSSClassSelector [] classes = info.getClasses();
		        for (int i=0; i<classes.length; i++) {
		            System.err.println("CLASS: "+classes[i].toString());
		            
		            ICSSDeclaration [] decls = classes[i].getDeclarations();
		            for (int j=0; j<decls.length; j++) {
		                System.err.println("    "+decls[j].getNodeValue());
		            }
		        }
		        ICSSInfoFeature.ICSSIDSelector [] ids = info.getIDs();
                for (int i=0; i<ids.length; i++) {
                    System.err.println("IDS: "+ids[i].toString());
                    
                    ICSSDeclaration [] decls = ids[i].getDeclarations();
                    for (int j=0; j<decls.length; j++) {
                        System.err.println("    "+decls[j].getNodeValue());
                    }
                }
		    }
		}
	}
	
	private boolean inRulesetScope()
	{
		return topNode() != null && topNode().getStructureCode().equals(CSSStructure.Ruleset);
	}
	
	/**
	 * Walks the tree depth-first; ruleset children are collected by the overload and then visited
	 * like any other node.
	 */
	private void parseCSSInfo(CSSAstNode root)
	{
	    Iterator it = root.getChildren().iterator();
	    while (it.hasNext()) {
	        CSSAstNode child = (CSSAstNode)it.next();
	        if (child.getStructureCode().equals(CSSStructure.Ruleset)) {
	            parseCSSInfo((CSSRuleset)child);
	        }
	        parseCSSInfo(child);
	    }
	}
	
	/**
	 * Only the last class or ID selector in a ruleset gets its declarations; existing entries are
	 * reused so repeated selectors add to one record.
	 */
	private void parseCSSInfo(CSSRuleset ruleset)
	{
	    Iterator it = ruleset.getChildren().iterator();
	    CSSClassSelector seln = null;
	    List decls = new ArrayList();
	    while (it.hasNext()) {
	        CSSAstNode child = (CSSAstNode)it.next();
	        if (child.getStructureCode().equals(CSSStructure.Selector)) {
	            switch (((CSSSelector)child).getType()) {
	                case 2: // ClassSelector
                        // TODO Bug here where last one wins, should use all classes in scope without dupes
	                    seln = _info.getClass(child.getNodeValue());
	                    if (seln == null) {
	                        seln = new CSSClassSelector(child.getNodeValue());
	                    }
	                    break;
		            case 4: // IDSelector
                        // TODO Bug here where last one wins, should use all IDs in scope
	                    seln = _info.getID(child.getNodeValue());
	                    if (seln == null) {
                            seln = new CSSIDSelector(child.getNodeValue());
	                    }
	                    break;
	                default:
	            }
	        }
	        else if (child.getStructureCode().equals(CSSStructure.Declaration)) {
	            decls.add(child);
	        }
	    }
        
        // A selector with no declarations is not recorded.
        if (seln != null && decls.size()>0) {
            for (int i=0; i<decls.size(); i++) {
                seln.addDeclaration((ICSSDeclaration)decls.get(i));
            }
            if (seln instanceof CSSIDSelector) {
                _info.addID((CSSIDSelector)seln);
            }
            else {
                _info.addClass(seln);
            }
        }
	}
}
