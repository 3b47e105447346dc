package javelin.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.JspStructureX;
import com.bea.compiler.jsp.ast.IJspAttribute;
import com.bea.compiler.jsp.taginfo.IAttribute;
import com.bea.compiler.jsp.taginfo.ITag;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.IdentifierInfoBase;
import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IFileReferences;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javelin.jsp.ast.Action;
import javelin.jsp.ast.ELExpression;
import javelin.jsp.ast.JspNode;
import javelin.jsp.ast.Page;
import javelin.jsp.ast.TagElement;
import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagInfoEx;
import javelin.jsp.tag.TagLibInfoEx;
import javelin.jsp.tag.TagNode;
import javelin.jsp.tag.TagScanner;

import workshop.util.filesystem.FS;

/**
 * Editor support for a JSP page. Scriptlet offsets go to the Java helper, template text to the
 * template helper, and EL or attribute values with a nested AST to that AST's helper. Tag names,
 * attribute names and plain attribute values are handled here.
 */
public class JspCodeHelper extends CodeHelper {
  private JspAnalyzer _analyzer;

  public JspCodeHelper(ILocator locator, JspAnalyzer analyzer, IHelperEnvironment env) {
    super(locator,env);
    _analyzer = analyzer;
  }

  /**
   * The locator given to the constructor must be a JspLocator.
   */
  protected JspLocator getLocator() {
    return (JspLocator) _locator;
  }
  
  protected Page getPage() {
    return getLocator().getPage();
  }
  
  /**
   * A negative offset yields char 0, which lets callers look one or two characters before r.start
   * without bounds checks.
   */
  char getCharAt(int offset) {
    if (offset<0) return (char) 0;
    return _locator.getAst().getTokenStream().getTextBuffer().getChar(offset);
  }
  
  String getText(int offset, int length) {
    ITextBuffer buffer = _locator.getAst().getTokenStream().getTextBuffer();
    // Returns "" unless the whole range lies within the buffer. With size 10, offset 5 and length 5
    // the result is the last five characters.
    if (length<0 || offset<0 || offset+length>buffer.getSize()) return "";
    return buffer.getText(offset,length);
  }
  
  IToken getToken(int offset) {
    return _locator.getAst().getTokenStream().getTokenAtOffset(offset,false);
  }
  
  IToken getTokenBeforeOffset(int offset) {
    // Offset 0 has no preceding token.
    if (offset==0) return null;
    return getToken(offset-1);
  }
  
  public Object getDeclaredEntity(IStructureNode node) { return null; }
  
  protected CodeHelper getScriptCodeHelper() {
    if (getLocator()._locatorScript==null) return null;
    return getLocator()._locatorScript.createCodeHelper(_env);
  }
  
  List getTagCompletions(TagElement element, StructureHelper.Range r) {
    Iterator it = getTagPositionTokens(element,r.end-1);
    if (!it.hasNext()) return null;
    IToken tk = (IToken)it.next();
    TagNode.Tag tag = element.getTag();
    switch (tk.getType()) {
    case TagScanner.TAG_NAME:
      // Tag name; node type 3 is a directive
      if (element.getNodeType()==3) return getDirectiveNameCompletions();
      return getTagNameCompletions(r.start,new ArrayList());
    case TagScanner.WHITESPACE:
    case TagScanner.ATTR_NAME:
      return getTagAttrNameCompletions(tag,tk);
    case TagScanner.ATTR_VALUE:
      {
        AttributeInfo attr = getTagAttribute(tag,tk);
        if (attr==null) return null;
        return getAttrValueCompletions(attr,r,new ArrayList());
      }
    default:
      return null;
    }
  }
  
  /**
   * The directive library is the one registered under the empty prefix. A null parent excludes
   * every directive that has a "requiredparent".
   */
  private List getDirectiveNameCompletions() {
    TagLibInfoEx taglib = (TagLibInfoEx) getPage().taglibs.get("");
    if (taglib==null) return null;
    List completions = new ArrayList();
    addTagCompletions(taglib,"",null,completions);
    return completions;
  }
  
  /**
   * Only the innermost action at offset is checked. An action with unknown tag info allows
   * template text.
   */
  boolean isTemplateAllowed(int offset) {
    // Determine whether template text is allowed here
    Action action = (Action)((JspNode)_locator.getAst().getRoot()).findNode(offset,JspStructureX.Action);
    if (action==null) return true;
    TagNode.Tag tag = action.getTag();
    if (tag.info==null) return true;
    String strBodyContent = tag.info.getBodyContent();
    return (strBodyContent==null || !strBodyContent.equals("body-content-no-template"));
  }
  
  List getTemplateCompletions(int offset, char ch, StructureHelper.Range r) {
    // Try to get template completions
    if (isTemplateAllowed(offset) && getLocator()._locatorTemplate!=null) {
      CodeHelper codeHelperTemplate = getLocator()._locatorTemplate.createCodeHelper(_env);
      if (codeHelperTemplate!=null) {
        List lst = codeHelperTemplate.getCompletions(offset,ch);
        if (lst!=null) {
          if ('<' == getCharAt(r.start-1)) {
            // Add tag names to any completions returned
            getTagNameCompletions(offset,lst);
          } else if ('/' == getCharAt(r.start-1) && '<' == getCharAt(r.start-2)) {
            // Add open tag names to any completions returned
            getTagEndCompletions(offset,lst);
          }
        }
        // A non-null template helper always decides the result, so when it returns null no
        // tag-name fallback below is tried. The fallback runs only when template text is
        // disallowed or no template helper exists.
        return lst;
      }
    }
    if (getCharAt(r.start-1)=='<') return getTagNameCompletions(offset,new ArrayList());
    if (getCharAt(r.start-1)=='/'&&getCharAt(r.start-2)=='<') return getTagEndCompletions(offset,new ArrayList());
    return null;
  }
  
  private boolean isTagNameChar(char ch) {
    return Character.isJavaIdentifierPart(ch);
  }
  
  /**
   * Returns the name after "<" or "</" around offset. For "<table" with '<' at 10 and offset 14,
   * the range is 11..16. Any other character, ':' included, stops the backward scan with null, so
   * prefixed names get no range here.
   */
  private StructureHelper.Range getTagNameRangeInTemplate(int offset) {
    // If inline completions are requested in template text,
    // we determine the tag name in progress.  This will be
    // okay even if template isn't allowed at this location
    // because we ignore the template completions in such
    // cases, but still need to provide tag name completion.
    int start;
    for (start = offset-1; start>0; start--) {
      char ch = getCharAt(start);
      if (ch=='/') {
        // Tag name starts after < or </
        if (getCharAt(start-1)!='<') return null;
        break;
      }
      if (ch=='<') break;
      if (!isTagNameChar(ch)) return null;
    }
    int end = offset;
    while (true) {
      char ch = getCharAt(end);
      if (!isTagNameChar(ch)) return new StructureHelper.Range(start+1,end);
      end++;
    }
  }
  
  protected boolean isInScriptNode(int offset) {
    if (getLocator()._locatorScript==null) return false;
    
    // Map offset to Java file offset
    int offsetInJava = getLocator()._locatorScript.getMappedSourceFile().mapOffset(offset);
    // A negative mapped offset means the position has no counterpart in the generated Java.
    return (offsetInJava>=0);
  }

  protected StructureHelper.Range getNestedCompletionRange(IAst nestedAst, int offset) {
    if (nestedAst==null) return null;
    ILocator locator = getLocator().getLocator(nestedAst);
    if (locator==null) return null;

    // Create a code helper for the nested AST
    CodeHelper codeHelper = locator.createCodeHelper(_env);
    if (codeHelper==null) return null;
    
    // Obtain the range from the nested AST
    return codeHelper.getCompletionRange(offset);
  }

  /**
   * The character passed along is the one before offset, not the typed one. Attribute values pass
   * the start of their range as offset.
   */
  protected List getNestedCompletions(IAst nestedAst, int offset) {
    if (nestedAst==null) return null;
    ILocator locator = getLocator().getLocator(nestedAst);
    if (locator==null) return null;

    // Create a code helper for the nested AST
    CodeHelper codeHelper = locator.createCodeHelper(_env);
    if (codeHelper==null) return null;
    
    // Obtain completions from the nested AST
    return codeHelper.getCompletions(offset,getCharAt(offset-1));
  }
  
  protected IdentifierInfo getNestedIdentifierInfo(IAst nestedAst, int offset) {
    if (nestedAst==null) return null;
    ILocator locator = getLocator().getLocator(nestedAst);
    if (locator==null) return null;

    // Create a code helper for the nested AST
    CodeHelper codeHelper = locator.createCodeHelper(_env);
    if (codeHelper==null) return null;
    
    // Obtain finer-grained IdentifierInfo from the nested AST
    try {
      return codeHelper.getIdentifierInfo(offset);
    } catch (UnsupportedOperationException uoe) {
      // getIdentifierInfo is not supported for all languages
      return null;
    }
  }
  
  /** returns the range of text to be replaced in completions
   * when they are being generated
   */
  public StructureHelper.Range getCompletionRange(int offset) {
        
    // If we have an invalid AST (probably due to a syntax error)
    // we can't do any smart work here
    Page page = getPage();
    if (page==null) return null;
    
    // Check if we are in a scriplet or expression
    if (isInScriptNode(offset)) {
      // We are in a script node, so dispatch to the Java helper
      CodeHelper codeHelperScript = getScriptCodeHelper();
      if (codeHelperScript!=null) return codeHelperScript.getCompletionRange(offset);
      return null;
    }
    
    // Get token for completion range that ends before offset
    IToken token = getTokenBeforeOffset(offset);
    if (token==null) return null;
    
    // The script check comes first because scriptlet offsets are answered only by the Java helper.
    switch (token.getType()) {
    case JspSymbol.ACTION_START:
    case JspSymbol.ACTION_EMPTY:
    case JspSymbol.DIRECTIVE:
      // Tag text: tag name, attributes or attribute values
      {
        TagElement element = getPage().findTag(token.getStartingOffset());
        if (!isInElement(element,offset-1)) return null;
        if (!(element instanceof TagElement)) return null;
        Iterator it = getTagPositionTokens(element,offset-1);
        if (!it.hasNext()) return null;
        IToken tk = (IToken)it.next();
        switch (tk.getType()) {
        // Empty range: the attribute name is inserted at offset without replacing text.
        case TagScanner.WHITESPACE:
          // Tag attribute on tag whose name is in progress
          return new StructureHelper.Range(offset,offset);
        case TagScanner.ATTR_NAME:
          // Attribute value on an attribute
          return new StructureHelper.Range(tk.getStartingOffset(),tk.getEndingOffset());
        case TagScanner.TAG_NAME:
          return new StructureHelper.Range(tk.getStartingOffset(),tk.getEndingOffset());
        case TagScanner.ATTR_VALUE:
          {
            // Completion range being in an attribute value
            // TBD: Handle AttrAssign being the last token here due to partial tag text?
            AttributeInfo attr = getTagAttribute(element.getTag(),tk);
            if (attr==null) return null;
            StructureHelper.Range r = new StructureHelper.Range(attr.ichValueStart,offset);
            if (attr.attr.getNestedAst()!=null) {
              // TBD: Handle needing more characters here due to prefix?
              return getNestedCompletionRange(attr.attr.getNestedAst(),offset);
            } else {
              // Use the reftype attribute to determine how to get the prefix
              IFileReferences.IFileReferenceTransform transform = FileReferences.get().getTransform(attr.info.getPropertyEx("reftype"));
              if (transform!=null) {
                String strText = getText(r.start,r.end-r.start);
                // Only the last path segment is replaced: for "images/icons/a" the range starts
                // after "icons/". With no slash, lastIndexOf gives -1 and the range keeps r.start.
                int ichLastSlash = strText.lastIndexOf("/");
                return new StructureHelper.Range(r.start+ichLastSlash+1,r.end);
              }
              return r; // We already know what the prefix is
            }
          }
        default:
          return null;
        }
      }
    // The template helper's range wins, and the tag-name range is used only when it gives none.
    case JspSymbol.TEMPLATE:
      // Template text
      if (isTemplateAllowed(offset)&&getLocator()._locatorTemplate!=null) {
        CodeHelper helperTemplate = getLocator()._locatorTemplate.createCodeHelper(_env);
        StructureHelper.Range r = helperTemplate.getCompletionRange(offset);
        if (r!=null) return r;
      }
      return getTagNameRangeInTemplate(offset);
    case JspSymbol.EL:
      // EL expressions
      {
        ELExpression node = (ELExpression) page.findNode(token.getStartingOffset(),JspStructureX.ELExpression);
        if (node==null) return null;
        return getNestedCompletionRange(node.getNestedAst(),offset);
      }
    default:
      return null;
    }
  }
  
  /** returns a list for completion ( either strings or instances of Structure for example)
   * given a location in a source file
   * @param ch is the actual character that was given
   */
  public List getCompletions(int offset, char ch) {
    
    // If we have an invalid AST (probably due to a syntax error)
    // we can't do any smart work here
    Page page = getPage();
    if (page==null) return null;
    
    // Check if we are in a scriplet or expression
    if (isInScriptNode(offset)) {
      // We are in a script node, so dispatch to the Java helper
      CodeHelper codeHelperScript = getScriptCodeHelper();
      if (codeHelperScript!=null) return codeHelperScript.getCompletions(offset,ch);
      return null;
    }
    
    // Obtain the completion range
    StructureHelper.Range r = getCompletionRange(offset);
    if (r==null) return null;
    
    // Get token for completion range that ends before offset
    IToken token = getTokenBeforeOffset(r.start==r.end?r.start:r.start+1);
    // The token is taken before r.start for an empty range and before r.start+1 otherwise, so it
    // is the token that holds the range's first character.
    switch (token.getType()) {
    case JspSymbol.ACTION_START:
    case JspSymbol.ACTION_EMPTY:
    case JspSymbol.DIRECTIVE:
      // Tag text
      {
        TagElement element = getPage().findTag(offset);
        if (!(element instanceof TagElement)) return null;
        TagNode.Tag tag = element.getTag();
        if (tag==null) return null;
        return getTagCompletions(element,r);
      }
    case JspSymbol.TEMPLATE:
      // Template text, if allowed
      return getTemplateCompletions(offset,ch,r);
    case JspSymbol.EL:
      // EL expressions
      {
        ELExpression node = (ELExpression) getPage().findNode(offset,JspStructureX.ELExpression);
        if (node==null) return null;
        return getNestedCompletions(node.getNestedAst(),offset);
      }
    default:
      return null;
    }
  }
  
  /**
   * <p> From a synthetic offset position, the enclosing context will be
   * retrieved. The enclosing context is an ordered list of parents such that
   * 'parents.get(0)' will contain the nearest enclosing context of the most
   * specific type. Parents of a general type will be approached only after
   * parents of more specific types have been exhausted. </p>
   */
  public List getEnclosingContext(int offset) {
    return null;
  }
  
  /**
   * The end offset is exclusive. An unterminated tag counts only up to the end of its first token.
   */
  private boolean isInElement(JspNode element, int offset) {
    if (element==null) return false;
    if (element instanceof TagElement) {
      TagNode.Tag tag = ((TagElement)element).getTag();
      if (tag==null) {
        // An unterminated tag
        return (element.getStartingOffset()<=offset&&offset<element.getFirstToken().getEndingOffset());
      }
      // Uses the tag's own span, not the element's, so offsets in the body are outside.
      return (tag.getStartingOffset()<=offset&&offset<tag.getEndingOffset());
    }
    assert element instanceof TagElement;
    TagElement tagElement = (TagElement)element;
    if (tagElement.getTagTokenStream()==null) {
      // An unterminated tag
      return (element.getStartingOffset()<=offset&&offset<element.getFirstToken().getEndingOffset());
    }
    return (tagElement.getTagTokenStream().getStartingOffset()<=offset&&
            offset<(tagElement.getTagTokenStream().getStartingOffset()+tagElement.getTagTokenStream().getSize()));
  }
  
  private boolean isTemplate(IToken token) {
    // If we haven't already determined that this is a full template token,
    // it means the current offset is in an attribute value or an unterminated
    // tag, and therefore we are not in template text.
    return token.getType()==JspSymbol.TEMPLATE;
  }
  
  /** returns info on the identifier found at the offset specified
   * @param offset to get decl info for
   * @return identifier info, or null if not found
   */
  public IdentifierInfo getIdentifierInfo(int offset) {
    
    // If we have an invalid AST (probably due to a syntax error)
    // we can't do any smart work here
    Page page = getPage();
    if (page==null) return null;
    
    // See if we are in a script node
    if (isInScriptNode(offset)) {
      // We are in a script node, so dispatch to the Java helper
      CodeHelper codeHelperScript = getScriptCodeHelper();
      if (codeHelperScript!=null) return codeHelperScript.getIdentifierInfo(offset);
      return null;
    }
    
    // Get token for this offset
    IToken tokenJsp = getToken(offset);
    if (tokenJsp==null) return null;
    
    // Check whether we are within the element the token is found in
    TagElement element = page.findTag(tokenJsp.getStartingOffset());
    // Offsets in a tag's body are rejected before the token type is checked.
    if (!isInElement(element,offset)) return null;
    
    if (isTemplate(tokenJsp)) {
      return null;
    }
    
    switch (tokenJsp.getType()) {
    case JspSymbol.ACTION_START:
    case JspSymbol.ACTION_EMPTY:
    case JspSymbol.DIRECTIVE:
      return getTagIdentifierInfo(tokenJsp,element,offset);
    default:
      return null;
    }
  }

  /**
   * Callers use only the first token, the one at or after offset. The element must have a tag
   * token stream.
   */
  private ITokenStream.Iterator getTagPositionTokens(TagElement tag, int offset) {
    return tag.getTagTokenStream().getIterator(offset, false);
  }

  private IdentifierInfo getTagNameIdentifierInfo(TagNode.Tag tag) {
    ITagLibraryFeature.ITagInfoEx info = tag.info;
    if (info==null) return null;
    return getIdentifierInfo(info);
  }
  
  private IdentifierInfo getTagIdentifierInfo(IToken tokenJsp, TagElement element, int offset) {
    TagNode.Tag tag = element.getTag();
    if (tag==null) return null;

    Iterator it = getTagPositionTokens(element,offset);
    if (!it.hasNext()) return null;
    IToken token = (IToken)it.next();
    switch (token.getType()) {
    case TagScanner.TAG_NAME:
      return getTagNameIdentifierInfo(tag);
    case TagScanner.ATTR_VALUE:
      {
        AttributeInfo attr = getTagAttribute(tag,token);
        if (attr==null) return null;
        return getTagAttrValueIdentifierInfo(attr,offset);
      }
    default:
      return null;
    }
  }
  
  /**
   * Always delegates to the script helper, whatever the identifier.
   */
  public UseInfo getUses(IdentifierInfo identifierInfo) {
    CodeHelper codeHelperScript = getScriptCodeHelper();
    if (codeHelperScript!=null) return codeHelperScript.getUses(identifierInfo);
    return null;
  }
  
  //
  //  Tag name completion
  //
  
  private static class TagCompletionItem implements ITag {
    private ITagLibraryFeature.ITagLibInfoEx _taglib;
    private ITagLibraryFeature.ITagInfoEx    _tag;
    
    public TagCompletionItem(ITagLibraryFeature.ITagLibInfoEx taglib, ITagLibraryFeature.ITagInfoEx tag) {
      _taglib = taglib;
      _tag = tag;
    }
    
    public String getPrefixString() {
      String prefix = _taglib.getPrefixString();
      return prefix==null?"":prefix;
    }
    public String getTagName() {
      return _tag.getTagName();
    }
    /**
     * Directive tags get no closing text. Tags from the HTML library always get ">". Every other
     * tag gets " />" when its body-content or "bodycontent-pref" is "empty", ignoring case. The
     * library URI must be non-null.
     */
    public String getTagEnd() {
      boolean empty = false;
      // The following check is ugly but we don't have a better
      // way of determining which taglibs always end with a space.
      String taglibUri = _taglib.getURI();
      if (taglibUri.equals("http://www.bea.com/workshop/jsp-directives-1.0")) return "";
      if (!taglibUri.equals("http://www.bea.com/workshop/jsp-tags-html-1.0")) {
        String prop = "bodycontent-pref";
        String bodyContent = _tag.getBodyContent();
        String bodyContentPref = _tag.getPropertyEx(prop);
        if (bodyContent!=null&&bodyContent.equalsIgnoreCase("empty")) empty = true;
        else if (bodyContentPref!=null&&bodyContentPref.equalsIgnoreCase("empty")) empty = true;
      }
      return empty?" />":">";
    }
    public IAttribute[] getIAttributes() {
      return ((TagInfoEx) _tag).getIAttributes();
    }
  }
  
  private List getTagEndCompletions(int offset, List completions) {
    List nodes = getPage().getNodesAtOffset(offset);
    // Entries passed in from the template helper do not count. The unterminated actions are added
    // from the innermost outward, up to the first terminated one after an end tag was added.
    int n = completions.size();
    for (int i=nodes.size()-1; i>=0; i--) {
      JspNode node = (JspNode)nodes.get(i);
      if (!(node instanceof Action)) continue;
      Action action = (Action)node;
      if (!node.isUnterminated()) {
        if (completions.size()!=n) break;
        continue;
      }
      String name = action.getTag().nameString;
      completions.add(new TagEndCompletion(name));
    }
    return completions;
  }
  
  private static class TagEndCompletion implements ITag {
    private String _prefix;
    private String _name;
    
    /**
     * Splits at the first ':': "c:forEach" gives prefix "c" and name "forEach". A name with no
     * colon gets prefix "".
     */
    public TagEndCompletion(String tagName) {
      int i = tagName.indexOf(':');
      if (i<0) {
        _prefix = "";
        _name = tagName;
      } else {
        _prefix = tagName.substring(0,i);
        _name = tagName.substring(i+1);
      }
    }
    
    public String getPrefixString() {
      return _prefix;
    }
    public String getTagName() {
      return _name;
    }
    public String getTagEnd() {
      return ">";
    }
    public IAttribute[] getIAttributes() {
      return null;
    }
  }
  
  private List getTagNameCompletions(int offset, List completions) {
    // Get containing tag element
    TagElement parent = null;
    List nodes = getPage().getNodesAtOffset(offset);
    int len = nodes.size();
    int skip = 0;
    // Starts at len-2 so the innermost node, the tag being typed, is not taken as its own parent.
    for (int i=len-2; i>=0; i--) {
      JspNode node = (JspNode)nodes.get(i);
      if (node.getStructureCode().equals(JspStructureX.Action)) {
        if (skip-->0) continue;
        parent = (TagElement)node;
        break;
      }
    }

    // Add any completions from requiredchild properties of the parent tag,
    // and just return those if there are any.
    if (parent!=null) {
      int n = completions.size();
      getRequiredTagNameCompletions(parent,completions);
      // Compares against the size before the call, so entries passed in from the template helper
      // do not count. Children listed in "requiredchild" replace all other tag names.
      if (completions.size()!=n) return completions;
    }
    
    // Find taglib and tag prefix
    Map taglibs = getPage().taglibs;
    Iterator it = taglibs.keySet().iterator();
    while (it.hasNext()) {
      String prefix = (String)it.next();
      // Skip the taglib registered under the empty prefix
      if (prefix.length()==0) continue;
      // The empty prefix holds the directive library. Directive names are offered only through
      // getDirectiveNameCompletions.
      TagLibInfoEx taglib = (TagLibInfoEx) taglibs.get(prefix);
      if (taglib==null) continue;
      addTagCompletions(taglib,prefix,parent,completions);
    }
    return completions;
  }
  
  private void addTagCompletions(TagLibInfoEx taglib,
                                 String prefix,
                                 TagElement parent,
                                 List completions) {
    ITagLibraryFeature.ITagInfoEx[] infoTags = taglib.getTagsEx();
    for (int i=0; i<infoTags.length; i++) {
      ITagLibraryFeature.ITagInfoEx tag = infoTags[i];
      if (tag.isHidden()) continue;
      if (!canContain(parent,prefix,tag)) continue;
      completions.add(new TagCompletionItem(taglib,tag));
    }
  }
  
  /**
   * Get required tag completions for the given tag.
   * This supports the "requiredchild" tag property.
   * 
   * @param parent The parent tag
   * @param completions All current completions
   * @return All current completions with additional completions appended
   */
  private List getRequiredTagNameCompletions(TagElement parent, List completions) {
    if (parent==null) return completions;
    TagLibInfoEx taglib = (TagLibInfoEx)getPage().taglibs.get(getTagPrefix(parent.getTag().nameString));
    if (taglib==null) return completions;
    String parentName = getTagName(parent.getTag().nameString);
    ITagLibraryFeature.ITagInfoEx parentTag = taglib.getTagEx(parentName);
    if (parentTag==null) return completions;
    String strChildren = parentTag.getPropertyEx("requiredchild");
    if (strChildren==null) return completions;
    // "requiredchild" is a space-separated list of names, each optionally prefix:name.
    String[] arrChildren = strChildren.trim().split(" ");
    for (int i=0; i<arrChildren.length; i++) {
      TagCompletionItem item = getRequiredTagNameCompletion(arrChildren[i],taglib);
      if (item!=null) {
        completions.add(item);
      }
    }
    return completions;
  }
  
  /**
   * Return a TagCompletionItem object for the TagInfo
   * represented by <code>qName</code>.
   * 
   * @param qName A qualified tag name (i.e. prefix:tagname)
   * @param infoParent TagLibInfo that provides parent context
   * @return Object representing qualified name or null
   */
  private TagCompletionItem getRequiredTagNameCompletion(String qName, TagLibInfoEx infoParent) {
    // If there is not prefix associated with qName, look in this taglib
    int prefixEnd = qName.indexOf(':');
    if (prefixEnd==-1) {
      TagInfoEx tag = (TagInfoEx)infoParent.getTagEx(qName);
      if (tag==null) return null;
      if (tag.isHidden()) return null;
      return new TagCompletionItem(infoParent,tag);
    }
    // Get the prefix
    String prefix = getTagPrefix(qName);
    // Get the URI
    String uri = infoParent.getLink(prefix);
    if (uri==null) return null;
    // Find the taglib and tag
    Iterator it = getPage().taglibs.values().iterator();
    while (it.hasNext()) {
      TagLibInfoEx info = (TagLibInfoEx)it.next();
      if (uri.equals(info.getReliableURN())) {
        TagInfoEx tag = (TagInfoEx)info.getTagEx(getTagName(qName));
        if (tag==null) return null;
        if (tag.isHidden()) return null;
        return new TagCompletionItem(info,tag);
      }
    }
    return null;
  }
  
  /**
   * A tag with no "requiredparent" property may go anywhere, but a tag that has one is never
   * offered at top level. The property is a space-separated list of names, each optionally written
   * as prefix:name. A prefixed entry matches only if the tag's own library links that prefix to
   * the same URN as the parent's library.
   */
  private boolean canContain(TagElement parent, String tagPrefix, ITagLibraryFeature.ITagInfoEx tag) {
    String strParents = tag.getPropertyEx("requiredparent");
    // Can always contain if no requiredparent property was specified
    if (strParents==null||strParents.length()==0) return true;
    // Must contain requiredparent attribute value if top-level
    if (parent==null) return false;
    
    // Get tag info
    String parentPrefix = getTagPrefix(parent.getTag().nameString);
    String parentName = getTagName(parent.getTag().nameString);
    boolean local = tagPrefix.equals(parentPrefix);
    // Short-cut if this is a local tag and requiredparent is local
    if (local&&strParents.equals(parentName)) return true;
    // The parent name we are looking for
    int i = strParents.indexOf(parentName);
    if (i==-1) return false;
    
    // Make sure we have a prefix match or no prefix
    if (i==0) {
      if (!local) return false;
    } else {
      char ch = strParents.charAt(i-1);
      if (local&&!Character.isWhitespace(ch)) return false;
      if (!local&&ch!=':') return false;
    }
    // Make sure we have a requiredparent name match
    if (i+parentName.length()<strParents.length()&&!Character.isWhitespace(strParents.charAt(i+parentName.length()))) return false;
    
    // Short-cut if parent is understood to be local
    if (local) return true;
    
    // Make sure we have a matching URI for our requiredparent prefix
    int start;
    for (start=i; start>0; start--) {
      if (Character.isWhitespace(strParents.charAt(start-1))) break;
    }
    // Worked example: strParents "form x:panel" and parent "y:panel", not local. Here i=7, the
    // scan stops at start=5 and the prefix is "x". The tag's library must link "x" to the URN of
    // the library registered under "y".
    String prefix = strParents.substring(start,i-1);
    String uri = tag.getTagLibraryEx().getLink(prefix);
    if (uri==null) return false;
    TagLibInfoEx taglibParent = (TagLibInfoEx)getPage().taglibs.get(parentPrefix);
    if (taglibParent==null) return false;
    return uri.equals(taglibParent.getReliableURN());
  }
  
  /**
   * "c:out" gives "c"; "out" gives "".
   */
  private static String getTagPrefix(String name) {
    if (name.indexOf(':')==-1) return "";
    return name.substring(0,name.indexOf(':'));
  }
  
  /**
   * "c:out" gives "out". With no colon, indexOf is -1, so the whole name is returned.
   */
  private static String getTagName(String name) {
    return name.substring(name.indexOf(':')+1);
  }
  
  //
  // Attribute name completion
  //

  private List getTagAttrNameCompletions(TagNode.Tag tag, IToken token) {
    TagInfoEx tagInfo = (TagInfoEx) tag.info;
    if (tagInfo==null) return null;
    
    IAttribute[] attrs = tagInfo.getIAttributes();
    if (attrs==null) return null;
    
    List completions = new ArrayList();
    
    // Skip attributes already present, except the one at the token being edited
    nextAttr:
    for (int i=0; i<attrs.length; i++) {
      TagNode.Attribute attr = tag.attrs;
      for (; attr!=null; attr=attr.next) {
        // Names already on the tag are left out, compared ignoring case. The exception is the
        // attribute whose name token is the one being edited, so retyping a name still offers it.
        if (attrs[i].getName().equalsIgnoreCase(attr.getName())) {
          if (token==null||attr.name.getStartingOffset()!=token.getStartingOffset()) {
            continue nextAttr;
          }
        }
      }
      completions.add(attrs[i]);
    }
    
    return completions;
  }
  
  //
  // Attribute value completion
  //
  
  private static class AttributeInfo {
    TagNode.Attribute attr;
    ITagLibraryFeature.ITagAttrInfoEx info;
    /**
     * Offset of the first character of the value, after any opening quote.
     */
    int ichValueStart;
  }
  
  private AttributeInfo getTagAttribute(TagNode.Tag tag, IToken token) {
    TagNode.Attribute attrFound = null;
    
    // Attributes are in source order: the last attribute whose name starts at or before the token
    // owns it.
    for (TagNode.Attribute attr=tag.attrs; attr!=null; attr=attr.next) {
      if (attr.name==null) continue;
      if (attr.name.getStartingOffset()>token.getStartingOffset()) break;
      attrFound = attr;
    }
    if (attrFound==null) return null;
    if (attrFound.getName()==null) return null;
    
    ITagLibraryFeature.ITagInfoEx info = tag.info;
    if (info==null) return null;
    
    ITagLibraryFeature.ITagAttrInfoEx attrInfo = info.getAttributeEx(attrFound.getName());
    if (attrInfo==null) return null;
    
    if (attrFound.value==null) return null;
    
    AttributeInfo ret = new AttributeInfo();
    ret.info = attrInfo;
    ret.attr = attrFound;
    ret.ichValueStart = attrFound.value.getStartingOffset();
    char chFirst = getCharAt(ret.ichValueStart);
    // Skips an opening quote so the value prefix excludes it.
    if (chFirst=='"'||chFirst=='\'') ret.ichValueStart++;
    
    return ret;
  }

  private String stripQuotes(String s) {
    if (s==null||s.length()<2) return s;
    if (s.charAt(0)!='"'&&s.charAt(0)!='\'') return s;
    if (s.charAt(0)!=s.charAt(s.length()-1)) return s.substring(1);
    return s.substring(1,s.length()-1);
  }
  
  /**
   * True only for lists such as "left|right|center": at least one '|' and nothing but letters,
   * digits and '|'. "a-b|c" is false. Empty segments pass, and StringTokenizer drops them when
   * listing.
   */
  private boolean isEnumRule(String rule) {
    if (rule==null||rule.indexOf('|')==-1) return false;
    int len = rule.length();
    for (int i=0; i<len; i++) {
      char ch = rule.charAt(i);
      if (ch!='|'&&!Character.isLetterOrDigit(ch)) return false;
    }
    return true;
  }
  
  /**
   * Checked in a fixed order: nested AST, "reftype" file references, boolean type, then enumerated
   * "validationrule". The first that applies wins, and other values get null.
   */
  private List getAttrValueCompletions(AttributeInfo attr, StructureHelper.Range r, List completions) {
    if (attr.attr.getNestedAst()!=null) {
      return getNestedCompletions(attr.attr.getNestedAst(),r.start);
    }
    String reftype = attr.info.getPropertyEx("reftype");
    IFileReferences.IFileReferenceTransform transform = FileReferences.get().getTransform(reftype);
    if (transform!=null) {
      IFileReferences.IFileReferenceContext context = FileReferences.get().createFileReferenceContext(_analyzer.getCPL(),null,_env,getLocator()._checkResultMap,_analyzer.getFile());
      // The whole value typed so far, directories included, is the transform's prefix, even though
      // the replace range covers only the last segment.
      transform.addCompletions(context,getText(attr.ichValueStart,r.end-attr.ichValueStart),completions);
      return completions;
    }
    String type = attr.info.getTypeName();
    if (type.equals("boolean")||type.equals("java.lang.Boolean")) {
      completions.add("false");
      completions.add("true");
      return completions;
    }
    String rule = attr.info.getPropertyEx("validationrule");
    if (isEnumRule(rule)) {
      StringTokenizer tok = new StringTokenizer(rule,"|");
      while (tok.hasMoreTokens()) completions.add(tok.nextToken());
      return completions;
    }
    return null;
  }
  
  //
  // Identifier info
  //

  private IdentifierInfo getIdentifierInfo(TagLibInfoEx tlix) {
    // Points at the library descriptor with offset -1.
    IFile file = FS.getIFile(tlix.getFullResourceURI());
    return new IdentifierInfoBase(file,file,null,-1,InfoType.OTHER,false);
  }
  
  /**
   * Tag files open their implementation file at offset 0. Other tags resolve to their tag class.
   */
  private IdentifierInfo getIdentifierInfo(ITagLibraryFeature.ITagInfoEx info) {
    if (info instanceof TagFileTagInfo) {
      URI uri = ((TagFileTagInfo)info).getTagFileImpl();
      if (uri!=null) {
        IFile file = FS.getIFile(uri);
        return new IdentifierInfoBase(file,file,null,0,InfoType.OTHER,false);
      }
    }
    // TagInfo by default just looks up the tag class
    if (info.getTagClassName()==null) return null;
    TypeDeclaration decl = _env.getTypeDeclaration(info.getTagClassName());
    if (decl==null) return null;
    return new IdentifierInfoBase(null,decl,null,-1,InfoType.TYPE,true);
  }
  
  private IdentifierInfo getTagAttrValueIdentifierInfo(AttributeInfo attr, int offset) {
    if (attr.attr.getNestedAst()!=null) {
      return getNestedIdentifierInfo(attr.attr.getNestedAst(),offset);
    }
    // Handle special case where this is the uri attribute
    // of a taglib directive (node type 3)
    TagElement el = ((TagNode.Tag)attr.attr.getParent()).element;
    // A taglib directive's uri attribute is resolved through its "prefix" attribute to the
    // library's descriptor file.
    if (el.getNodeType()==3&&"taglib".equals(el.getTagName())&&"uri".equals(attr.attr.getName())) {
      // Find the attribute named "prefix"
      IJspAttribute attrPrefix = el.getAttribute("prefix");
      // Get the prefix
      String strPrefix = null;
      if (attrPrefix!=null) {
        strPrefix = attrPrefix.getValue();
      }
      if (strPrefix!=null) {
        // From the prefix, obtain the taglib info, find the URI, and get the URL
        TagLibInfoEx tlix = (TagLibInfoEx) getPage().directives.getTagLibraries().get(strPrefix);
        if (tlix!=null) {
          return getIdentifierInfo(tlix);
        }
      }
    }
    return null;
  }
  
}
