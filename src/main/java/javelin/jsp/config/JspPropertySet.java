package javelin.jsp.config;

import com.bea.compiler.jsp.IJspConfigFeature;

import java.util.List;

/**
 * JspPropertySet represents a collection of page properties relating to JSP.
 * Items in the page properties can be read by accessor methods of the class.
 */
public class JspPropertySet implements IJspConfigFeature.IJspConfigPropertySet {
	
  private Boolean _ignoreEL;
  private Boolean _scriptingInvalid;
  private String  _pageEncoding;
  private List    _preludes;
  private List    _codas;
  private Boolean _isXml;
  private Boolean _deferredSyntaxAllowedAsLiteral;
  private Boolean _trimDirectiveWhitespaces;
  
  /**
   * Create a JspPropertySet with the specified property values.
   *
   * @param ignoreEL Value to be used for the el-ignored page
   *                 property. If the property is undefined
   *                 in this property set, a value of null can
   *                 be specified.
   * @param scriptingInvalidValue Value to be used for the scripting-invalid page
   *                 property. If the property is undefined
   *                 in this property set, a value of null can
   *                 be specified.
   * @param pageEncoding Value to be used for the page-encoding page 
   *                     property. If the property is undefined
   *                     in this property set, a value of null can
   *                     be specified.
   * @param preludes List of Strings representing the values to be 
   *                 used for the page
   *                 property include-prelude If the property is undefined
   *                 in this property set, a value of null can
   *                 be specified.
   * @param codas List of Strings representing the values to be used
   *              for the page
   *              property include-coda.  If the property is undefined
   *              in this property set, a value of null can
   *              be specified.
   * @param isXml Value of the property to be used for is-xml. If
   *              the property is undefined
   *              in this property set, a value of null can
   *              be specified
   * @param deferredSyntaxAllowedAsLiteral Value of the property to be used 
   * for deferred-syntax-allowed-as-literal. If the property is undefined in
   * this property set, a value of null can be specified.
   * @param trimDirectiveWhitespaces Value of the property to be used for 
   * trim-directive-whitespaces. If the property is undefined in this property 
   * set, a value of null can be specified.
   */
  public JspPropertySet(Boolean ignoreEL, Boolean scriptingInvalidValue,
                        String pageEncoding, List preludes, List codas, 
                        Boolean isXml, Boolean deferredSyntaxAllowedAsLiteral,
                        Boolean trimDirectiveWhitespaces) {
    // Values are stored as given, including the prelude and coda list references, so the caller
    // and this set share those lists.
    _ignoreEL                       = ignoreEL;
    _scriptingInvalid               = scriptingInvalidValue;
    _pageEncoding                   = pageEncoding;
    _preludes                       = preludes;
    _codas                          = codas;
    _isXml                          = isXml;
    _deferredSyntaxAllowedAsLiteral = deferredSyntaxAllowedAsLiteral;
    _trimDirectiveWhitespaces       = trimDirectiveWhitespaces;
  }
   
  /**
   * Get the value of the el-ignored property for this JspPropertySet.
   *
   * @return Value of the el-ignored property for this JspPropertySet.
   */
  public Boolean getIgnoreEL() {
     return _ignoreEL;
  }

  /**
   * Get the value of the scripting-invalid property for this JspPropertySet.
   * 
   * @return Value of the scripting-invalid property for this JspPropertySet.
   */
  public Boolean getScriptingInvalid() {
      return _scriptingInvalid;
   }
  /**
   * Get the value of the page-encoding property for this JspPropertySet.
   *
   * @return Value of the page-encoding property for this JspPropertySet.
   */
  public String getPageEncoding() {
     return _pageEncoding;
  }

  /**
   * Get the value of the include-prelude property for this JspPropertySet.
   *
   * @return Values of the include-prelude property for this JspPropertySet.
   */
  public List getPreludes() {
     // Returns null rather than an empty list when no include-prelude is defined.
     return _preludes;
  }

  /**
   * Get the value of the include-coda property for this JspPropertySet.
   *
   * @return Values of the include-coda property for this JspPropertySet.
   */
  public List getCodas() {
     // Returns null rather than an empty list when no include-coda is defined.
     return _codas;
  }

  /**
   * Get the value of the isXml property for this JspPropertySet.
   *
   * @return Value of the isXml property for this JspPropertySet.
   */
  public Boolean getIsXml() {
     // Null means is-xml was not specified, which is also the configuration default.
     return _isXml;
  } 
  
  /**
   * Get the value of the deferred-syntax-allowed-as-literal property for this 
   * JspPropertySet.
   *
   * @return Value of the deferred-syntax-allowed-as-literal property for this 
   * JspPropertySet.
   */
  public Boolean getDeferredSyntaxAllowedAsLiteral() {
     return _deferredSyntaxAllowedAsLiteral;
  } 
  
  /**
   * Get the value of the trim-directive-whitespaces property for this 
   * JspPropertySet.
   *
   * @return Value of the trim-directive-whitespaces property for this 
   * JspPropertySet.
   */
  public Boolean getTrimDirectiveWhitespaces() {
     return _trimDirectiveWhitespaces;
  }
}
