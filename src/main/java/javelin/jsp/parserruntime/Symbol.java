package javelin.jsp.parserruntime;

import com.bea.compiler.IToken;

/**
 * Defines the Symbol class, which is used to represent all terminals
 * and nonterminals while parsing.  The lexer must pass Symbols
 * to the parser.
 * 
 */
public  class Symbol
{

  public int sym;   /* the symbol */
  public Object value;

  public IToken first;
  public IToken last;

  public int parse_state;


  /**
   * A parse_state of -1 means no parser state has been assigned yet.
   */
  public Symbol(int id, Object val, IToken first, IToken last)
  {
	    sym = id;
	    value = val;
	    this.first = first;
	    this.last = last;
	    parse_state = -1;
  }

  public Symbol(int id, Object val)
  {
	  sym = id;
	  value = val;
	  parse_state = -1;
  }

  public Symbol(int id)
  {
    sym = id;
    parse_state = -1;
  }
  /**
   * Used for symbols created with a known parser state and no value or tokens.
   */
  public Symbol(int id, int state)
  {
    sym = id;
    parse_state = state;
  }


  /* present contents in String form */
  public String toString() { return "#"+sym; }

  /* equal when symbol, value and tokens are the same */
  public boolean equals(Object o) { 
	  if (!(o instanceof Symbol))
	  {
		  return false;
	  }
	  Symbol s = (Symbol) o;
	  // value and the tokens are compared by reference, not with equals. hashCode is still
	  // consistent, since identical references give equal hashes.
	  return (this.sym == s.sym) && (this.value == s.value) && (this.first == s.first) && (this.last == s.last);
	  }

  public int hashCode()
  {
	  return this.sym ^ this.hash(this.value) ^ this.hash(this.first) ^ this.hash(this.last);
  }

  private int hash(Object value)
  {
	  return value == null ? 0 : value.hashCode();
  }

  public IToken getFirstToken()
  {
	  return this.first;
  }

  public void setFirstToken(IToken token)
  {
	  this.first = token;
  }

  public IToken getLastToken()
  {
	  return this.last;
  }

  public void setLastToken(IToken token)
  {
	  this.last = token;
  }
}
