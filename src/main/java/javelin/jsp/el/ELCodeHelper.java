/*
 * Offers code completion inside an EL expression, using the locator's token stream and scope
 * object. getCompletions finds the token before the caret and collects the dotted identifier chain
 * that leads up to it. It then follows that chain through the scope's properties and returns the
 * property names of the object it reaches. getCompletionRange gives the span a completion
 * replaces. Token lookups skip whitespace and return null outside the stream.
 */
package javelin.jsp.el;

import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.jsp.expressioninfo.IExpressionObject;
import com.bea.languages.IHelperEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Provide code helper capabilities for an EL ast
 */
public class ELCodeHelper 
         extends CodeHelper
{
    
    public ELCodeHelper(ELLocator locator, IHelperEnvironment env) {
        super(locator, env);
    }

    ELLocator getLocator() {
        return (ELLocator) _locator;
    }

    ITokenStream getTokenStream() {
        return _locator.getAst().getTokenStream();
    }

    /**
     * The end offset itself is accepted, so a caret just past the last token still finds a token.
     */
    IToken getTokenAt(int offset) {
        ITokenStream tokens = getTokenStream();
        if (offset < tokens.getStartingOffset() ||
            offset > tokens.getStartingOffset() + tokens.getSize())
        {
            return null;
        }
        return tokens.getTokenAtOffset(offset, false);
    }
        
    /**
     * Each pass steps back to the start of a whitespace token, so the loop ends at the first
     * non-whitespace token or at the stream start.
     */
    IToken getTokenBefore(int offset) {
        while(true)
        {
            IToken ret = getTokenAt(offset - 1);
            if (ret == null)
            {
                return null;
            }
            if (ret.getType() != ELSymbol.WHITESPACE)
            {
                return ret;
            }
        
            offset = ret.getStartingOffset();
        }
    }

    /**
     * With the caret right after "foo", the range covers "foo" so that the completion replaces it;
     * otherwise the range is empty at the caret.
     */
    public StructureHelper.Range getCompletionRange(int mark) {
        IToken tk = getTokenAt(mark - 1);
        if (tk != null &&
            isIdentifier(tk))
        {
            return new StructureHelper.Range
                        (tk.getStartingOffset(), tk.getEndingOffset());
        }
        
        return new StructureHelper.Range(mark, mark);
    }
    
    private boolean isIdentifier(IToken tk) {
        if (tk == null)
        {
            return false;
        }
        return (tk.getType() == ELSymbol.IDENTIFIER) ||
               (tk.getType() == ELSymbol.KEYWORD);
    }
    
    /**
     * Walks backward and stops at two identifiers in a row, two dots in a row, or any other token,
     * returning the names in source order. With the caret after "a.b.", the tokens read are DOT,
     * b, DOT, a, giving [a, b].
     */
    List getDottedIdentifiers(int offset) {
        List ret = new ArrayList();
        boolean fIdentifier = false, fDot = false;
        for (IToken tk = getTokenBefore(offset);
                    tk != null;
                    tk = getTokenBefore(tk.getStartingOffset()))
        {
            if (isIdentifier(tk))
            {
                if (fIdentifier)
                {
                    return ret;
                }
                ret.add(0, tk.getLexeme());
                fIdentifier = true;
                fDot = false;
            }
            else if (tk.getType() == ELSymbol.DOT)
            {
                if (fDot)
                {
                    return ret;
                }
                fDot = true;
                fIdentifier = false;
            }
            else
            {
                return ret;
            }
        }
        return ret;
    }


    
    /**
     * For "a.b.c" with the caret after c, the chain is read from the start of c and gives [a, b],
     * so the partial name c is completed against a.b. A lone identifier gives an empty chain, so
     * the scope's own names are offered. For "a.", the chain is [a].
     */
    public List getCompletions(int mark, char activationChar) {
        if (getLocator()._scope == null)
        {
            return null;
        }
    
        List names;
        
        IToken tk = getTokenBefore(mark);
        if (tk == null)
        {
            return null;
        }
        if (isIdentifier(tk))
        {
            IToken tkPrev = getTokenBefore(tk.getStartingOffset());
            if (tkPrev != null && tkPrev.getType() == ELSymbol.DOT)
            {
                names = getDottedIdentifiers(tk.getStartingOffset());
            }
            else 
            {
                names = Collections.EMPTY_LIST;
            }
        }
        else
        {
            names = getDottedIdentifiers(mark);            
        }
        
        if (names == null)
        {
            return null;
        }
        
        IExpressionObject object = getLocator()._scope;
        // Any name in the chain that has no property makes the whole completion null.
        for (Iterator it = names.iterator(); it.hasNext(); )
        {
            String name = (String) it.next();
            object = object.getProperty(_env, name);
            if (object == null)
            {
                break;
            }
        }
        if (object == null)
        {
            return null;
        }
        // The names are copied into a new list before they are returned.
        return new ArrayList(object.getPropertyNames(_env));
    }
}
