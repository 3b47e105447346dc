/*
 * Gives each kind of EL grammar symbol its own int code, numbered 0 through 35 with no gaps, where
 * EOF is 0 and error is 1.
 */
package javelin.jsp.el;

/**
 * Description:  the symbols serve as a way to reference the grammar 
 * used for ELParsing
 */

public class ELSymbol {

  /**
   * These codes don't match ELNode.Operator's opcodes: PLUS is 5 here but 9 there, and OR is 7
   * here but 1 there, so a symbol code cannot be used where an opcode is expected.
   */
  public static final int EOF                 =   0;
  public static final int error     =           1;
  public static final int MULT                =   2;
  public static final int DIV                 =   3;
  public static final int MOD                 =   4;
  public static final int PLUS                =   5;
  public static final int MINUS               =   6;
  public static final int OR                  =   7;
  public static final int AND                 =   8;
  public static final int GE                  =   9;
  public static final int GT                  =  10;
  public static final int LE                  =  11;
  public static final int LT                  =  12;
  public static final int EQ                  =  13;
  public static final int NOTEQ               =  14;
  public static final int LPAREN              =  15;
  public static final int RPAREN              =  16;
  public static final int LCURLY              =  17;
  public static final int RCURLY              =  18;
  public static final int LBRAC               =  19;
  public static final int RBRAC               =  20;
  public static final int DOLLAR              =  21;
  public static final int COMMA               =  22;
  public static final int COLON               =  23;
  /**
   * IDENTIFIER and KEYWORD have separate codes here, just as ELNode.Name keeps its own IDENTIFIER
   * (0) and KEYWORD (1).
   */
  public static final int IDENTIFIER          =  24;
  public static final int KEYWORD             =  25;
  public static final int QUESTION            =  26;
  public static final int NOT                 =  27;
  public static final int EMPTY               =  28;
  public static final int DOT                 =  29;  
  /**
   * The literal symbols 30 to 34 are numbered apart from ELNode.Literal's type codes, where
   * INTEGER is 0, not 31.
   */
  public static final int FLOATING_POINT_LITERAL = 30;
  public static final int INTEGER_LITERAL     =  31;
  public static final int BOOLEAN_LITERAL     =  32;
  public static final int STRING_LITERAL      =  33;
  public static final int NULL_LITERAL        =  34;
  public static final int WHITESPACE          =  35;
 }
