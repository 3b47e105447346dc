/*
 * Registers a nested-only language for JSP tags whose analyzer only parses. Its parse method runs
 * TagScanner and TagParser over the original stream's text buffer to build a TagNode.Tag root.
 * When parsing fails, it builds a placeholder tag that spans the whole stream. Each attribute
 * flagged as an expression is then handed to the page's nested script language as a nested region,
 * and the resulting AST is stored on that attribute. The JspParseContext passed in as the
 * outer-language argument supplies the XML-mode flag, the script language, the transducers and the
 * include info.
 */
package javelin.jsp.tag;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.languages.jsp.TokenUtil;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javelin.jsp.JspLangNode;
import javelin.jsp.JspLanguageX;
import javelin.jsp.JspParseContext;
import javelin.jsp.JspScriptParseContext;

public class TagLanguageX extends Language  
{
 public TagLanguageX( String langId, IJavelin jvlnEngine )
 {
   super( langId, jvlnEngine );
 }

 public ILanguage.LanguageType getLanguageType()
 {
   return ILanguage.LanguageType.NESTED_ONLY;
 }

 public String getTokenClass(int token) {
	 return TagTokenInfoFeature.getTokenName(token);
 }
	
 public String[] getTokenClasses() {
	 return TagTokenInfoFeature.s_getTokenNames();
 }
 
 public boolean isNameRestricted() {
    return false;
 }

 public boolean isPossibleCompletionChar(char ch) {
    // Completion trigger characters are the same as the JSP language's.
    return JspLanguageX.s_isPossibleCompletionChar(ch);
 }

 protected String getDiagnosticResourceBaseName() {
    return "com.bea.languages.jsp.DiagnosticMessages";
 }

 public IAnalyzer createAnalyzer(ICPL cpl, IFile file)
 {
   // Each call returns a new analyzer; neither cpl nor file is consulted.
   return new TagAnalyzer();
 }

 public class TagAnalyzer
    implements IAnalyzer
 {
  public ITokenStream lex( IAnalyzer.ITokenStreamBuilder tsb,
                           IAnalyzer.IOuterLangParseArgument outerLangArgs )
  {
    // No tag-specific lexing happens here; the builder's current stream is returned unchanged.
    return tsb.getTokenStream();
  }

  public ITokenStream incLex( ITokenStream originalTS,
                              IAnalyzer.ITokenStreamBuilder tsb,
                              int startOffset,
                              int deletedSize,
                              int insertedSize )
  {
    // Null here means no incremental relexing is offered for this language.
    return null;
  }

  public IAst parse(IAst ast,
		            IAnalyzer.ILanguageParseEnvironment env,
                    IAnalyzer.IOuterLangParseArgument outerLangArgs)
  {
	 // The cast is unchecked, so parse requires a JspParseContext as the outer argument; anything
	 // else fails with ClassCastException.
	 JspParseContext ctx  = (JspParseContext)outerLangArgs;
	 ITokenStream    tsOrig  = ast.getTokenStream();
   try {
	 TagNode.Tag tag = null;
	 // The scanner reads the original stream's text, and the last argument tells it whether the
	 // page is an XML document.
	 TagScanner scanner = new TagScanner(new TextBufferReader(tsOrig.getTextBuffer()), env.getTokenStreamBuilder(tsOrig), ctx.isXMLDocument());
	 TagParser  parser  = new TagParser();
     parser.setScanner(scanner);
     
     try {
    	 tag = (TagNode.Tag)parser.parse().value;
     } catch(Exception e) {
    	 if (e instanceof RuntimeException)
    		 e.printStackTrace(System.err);	 
    	// skip the remaining input up to end of file
    	while (scanner.next_token().sym != TagScanner.EOF) { };
     };
     
     // Fallback root so the AST always gets a tag: it spans from the stream's first token to its
     // last, and for an empty stream one token is appended and used as both ends.
     if (tag == null) {
        IToken firstToken, lastToken;
        if (tsOrig.getSize() == 0)
           firstToken = lastToken = tsOrig.appendAndGet(0, 2, "");
        else {
           firstToken = tsOrig.getTokenAtOffset(tsOrig.getStartingOffset(), false);
           lastToken = TokenUtil.getLastToken(tsOrig);
        };

        tag = new TagNode.Tag(firstToken, null);
        tag.setFirstToken(firstToken);
        tag.setLastToken(lastToken);    
     };

     // By this point tag is always set, so the attributes of either the parsed or the fallback tag
     // are walked.
     if (tag != null)
        parseAttributes(ctx, env, tsOrig, tag.attrs);
 
     ast.setRoot(tag);
   } catch (IOException ioe) { ioe.printStackTrace(); };
	 
     // Reached on every path; after an IOException, setRoot was skipped and the ast keeps whatever
     // root it had.
     return ast;
  }
  
  private void parseAttributes(JspParseContext ctx, IAnalyzer.ILanguageParseEnvironment env, ITokenStream ts, TagNode.Attribute attr) {
     // One script context serves all expression attributes, and its include info is read right
     // after each region is set.
     JspScriptParseContext sctx = new JspScriptParseContext(ctx, true);
     // Walks the singly linked attribute list; only attributes flagged isExpr get a nested region.
     for (; attr != null; attr = attr.next)
        if (attr.isExpr) {
           ILanguage nestedLang = ctx.getNestedScriptLanguage();
           if (ctx.isXMLDocument()) {
              // In XML documents the script starts 3 characters into the value and stops 2 before
              // its end; for example, a value of size 12 gives base 3 and size 7.
              int nBase   = 3;
              int nSize   = attr.value.getSize() - 3 - 2;
              IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg = env.setNestedRegion(nestedLang, 
                                                           attr.value,
                                                           ts, 
                                                           nBase, nSize, 
                                                           ctx.getAttributeTransducers(), 
                                                           sctx);
              attr.node = new JspLangNode(nestedReg._ast, sctx.getIncludeInfo());                                           
           } else {
              // Otherwise 4 leading and 3 trailing characters are skipped, so a value of size 12
              // gives base 4 and size 5.
              int nBase   = 4;
              int nSize   = attr.value.getSize() - 4 - 3;
              IAnalyzer.ILanguageParseEnvironment.NestedRegion nestedReg = env.setNestedRegion(nestedLang, 
                                                           attr.value,
                                                           ts, 
                                                           nBase, nSize, 
                                                           ctx.getAttributeTransducers(), 
                                                           sctx);  
              attr.node = new JspLangNode(nestedReg._ast, sctx.getIncludeInfo());
           };
        };
  }
  
  public ILocator check(IAst ast, IAnalyzer.ILanguageEnvironment env, IAnalyzer.IOuterLangCheckArgument arg)
  {
    // The check and codeGen methods both return null, in line with the PARSE_ONLY analyzer type.
    return null;
  }

  public ILocator codeGen(IAst ast, ILocator loc, IAnalyzer.ILanguageEnvironment env)
  {
    return null;
  }

  public Object getExtraInfo(IAnalyzer.IExtraInfoLanguageEnvironment env,
                             Object key,
                             Object[] params)
  {
    // The getExtraInfo and getReader methods are not supported and always throw.
    throw new UnsupportedOperationException();
  }

  public void fileToBeDeleted()
  {
    // do nothing
  }

  public IAnalyzer.AnalyzerType getAnalyzerType()
  {
    return IAnalyzer.AnalyzerType.PARSE_ONLY;
  }

  public StructureHelper createStructureHelper(IAst ast)
  {
    return null;
  }

  public Reader getReader(InputStream is) throws IOException
  {
    throw new UnsupportedOperationException();
  }
 }
}
