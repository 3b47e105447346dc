package javelin.jsp.parserruntime;

/** This is the interface that a scanner for the 
  * CUP parser should implement to interface
  * properly
  */

public interface Scanner {

    /** returns the next token from the input
      */

  public Symbol next_token () throws Exception;

}
