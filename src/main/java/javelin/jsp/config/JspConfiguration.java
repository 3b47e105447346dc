package javelin.jsp.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import javelin.jsp.JspTagLibraryParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents the JSP related configuration data contained
 * in the web.xml file for a web app. This class is used to
 * find page properties for JSP files in the web app that
 * contains the web.xml file.
 */
public class JspConfiguration {

    /**
     * Create a JspConfiguration where the property values are to be
     * drawn from the provided web.xml reader.
     *
     * @param webXmlReader Reader to the web.xml file to be parsed.
     */
    public JspConfiguration(Reader webXmlReader) 
                       throws IllegalArgumentException {
        // The assert only fires with assertions enabled. The explicit check below enforces the
        // rule either way.
        assert webXmlReader != null : "web.xml Reader must not be null.";
        if (webXmlReader == null) {
          throw new IllegalArgumentException("web.xml Reader must not be " +
                                             "null.");
        }
        _webXmlReader = webXmlReader;
    }

    /**
     * Create a JspConfiguration where the property group list passed 
     * in is to be used (see method findPropertySet below).
     *
     * @param propertyGroupList List of JspPropertyGroup objects.
     * @param is2dot4WebApp Indicates if the web app being 
     *                      compiled is a 2.4 spec app or not.
     */
    public JspConfiguration(List propertyGroupList, 
                            boolean is2dot4WebApp) {
        // This constructor skips web.xml parsing entirely. It marks itself initialized so that
        // initialize never touches the absent reader.
        if(!is2dot4WebApp) {
            //
            // For 2.3 spec web apps, the default EL ignored
            // setting is always set to true.
            //
            _defaultIgnoreEL = Boolean.TRUE;
        }
        // The list is used as passed. Its elements must be JspPropertyGroup, or the casts in
        // findPropertySet and populatePatternSet fail.
        _propertyGroups = propertyGroupList;
        _defaultPropertySet =  new JspPropertySet(_defaultIgnoreEL,
                                                  _defaultScriptingInvalid,
                                                  null,
                                                  null, null,
                                                  _defaultIsXml, 
                                                  _defaultDeferredSyntaxAllowedAsLiteral, 
                                                  _defaultTrimDirectiveWhitespaces);
        populatePatternSet();
        _initialized = true;
    }

    /**
     * Initialize the JspConfiguration for use.
     */
    public void initialize() {
        // The reader is consumed by the single parse, so this guard keeps it from being read
        // twice.
        if(!_initialized) {
            parseWebXml();
            //
            // There is a set of default page properties that pertain
            // to all JSP
            //
            _defaultPropertySet = new JspPropertySet(_defaultIgnoreEL,
                                                     _defaultScriptingInvalid,
                                                     null, null, null,
                                                     _defaultIsXml,
                                                     _defaultDeferredSyntaxAllowedAsLiteral, 
                                                     _defaultTrimDirectiveWhitespaces);
            // The pattern set must be built after parsing, because isJspFile reads only
            // _groupURLPatterns.
            populatePatternSet();
            _initialized = true;
        }
    }


    /**
     * Find the JspPropertySet that pertains to the file represented
     * by the given request URI.
     *
     * @param path Path to a JSP file.
     *
     * @return JspPropertySet for the given path. Note that if "path" 
     *         does not represent a JSP file and no group matches were 
     *         found for the specified paths in the property groups, null 
     *         will be returned.
     */
    public JspPropertySet findPropertySet(String path) {
        // Parses web.xml lazily on first lookup. Later calls reuse the parsed groups, because
        // initialize does nothing once _initialized is set.
        initialize();

        // Exact url-patterns are compared with the slash-prefixed request path, so "foo.jsp" and
        // "/foo.jsp" look up the same way.
        if (path != null && !path.startsWith("/")) {
            path = "/" + path;
        }

        //
        // If the app does not have a jsp-config section in the
        // web.xml file, then any path ending with .jsp or .jspx
        // qualifies as a match and the default property set is
        // returned.
        //
        if(_propertyGroups == null) {
          if(path.endsWith(".jsp") ||
             path.endsWith(".jspx")) {
              return _defaultPropertySet;
          }
          else {
              return null;
          }
        }

        //
        // Cannot have a match for .tag and .tagx, return null.
        //
        if(path.endsWith(".tag") ||
           path.endsWith(".tagx")) {
              return null;
        }

        //
        // Do we have a match for path? 
        //
        URLPattern uriPattern = new URLPattern(path, false);
        JspPropertyGroup isXmlMatch = null;
        JspPropertyGroup elIgnoredMatch = null;
        JspPropertyGroup scriptingInvalidMatch = null;
        JspPropertyGroup pageEncodingMatch = null;
        JspPropertyGroup deferredSyntaxAllowedAsLiteralMatch = null;
        JspPropertyGroup trimDirectiveWhitespacesMatch = null;
        List preludes = new ArrayList();
        List codas = new ArrayList();
        // A group with several matching url-patterns gives its preludes and codas only once.
        Set appliedSets = new HashSet();

        // Tracks whether any property group matched path.
        boolean isMatch = false;

        for(Iterator it = _propertyGroups.iterator(); 
            it.hasNext();) {
            JspPropertyGroup jpg = (JspPropertyGroup) it.next();
            JspPropertySet jps = jpg.getPropertySet();
            URLPattern urlPattern = jpg.getUrlPattern();

            // A pattern without an extension matches only the identical path. Every exact match
            // overwrites the earlier winner for each property it defines, so the last exact group
            // with a value wins, whatever came before it.
            if(urlPattern.getExtension() == null) {                
                if (!path.equals(urlPattern.getPath()))
                    continue;
                isMatch = true;
                if (jps.getPreludes() != null && !appliedSets.contains(jps)) {
                    preludes.addAll(jps.getPreludes());
                }

                if (jps.getCodas() != null && !appliedSets.contains(jps)) {
                    codas.addAll(jps.getCodas());
                }
                appliedSets.add(jps);
                if (jps.getIsXml() != null) {
                    isXmlMatch = jpg;
                }
                if (jps.getIgnoreEL() != null) {
                    elIgnoredMatch = jpg;
                }
                if (jps.getScriptingInvalid() != null) {
                    scriptingInvalidMatch = jpg;
                }
                if (jps.getDeferredSyntaxAllowedAsLiteral() != null) {
                    deferredSyntaxAllowedAsLiteralMatch = jpg;
                }
                if (jps.getTrimDirectiveWhitespaces() != null) {
                    trimDirectiveWhitespacesMatch = jpg;
                }
                if (jps.getPageEncoding() != null) {
                    pageEncodingMatch = jpg;
                }
            } else {
                if (urlPattern.getPath() != null &&
                    !uriPattern.getPath().equals(urlPattern.getPath())) {
                    if (uriPattern.getPath().startsWith(urlPattern.getPath()) &&
                        (urlPattern.getExtension().equals("*") ||
                         urlPattern.getExtension().equals(uriPattern.getExtension()))) {
                        if (jps.getPreludes() != null && !appliedSets.contains(jps)) {
                            preludes.addAll(jps.getPreludes());
                        }
                        if (jps.getCodas() != null && !appliedSets.contains(jps)) {
                            codas.addAll(jps.getCodas());
                        }
                        appliedSets.add(jps);
                    }
                     
                    continue;
                }
                if (!urlPattern.getExtension().equals("*") &&
                    !urlPattern.getExtension().equals(uriPattern.getExtension())) 
                    continue;

                isMatch = true;
                if (jps.getPreludes() != null && !appliedSets.contains(jps)) {
                    preludes.addAll(jps.getPreludes());
                }
                if (jps.getCodas() != null && !appliedSets.contains(jps)) {
                    codas.addAll(jps.getCodas());
                }
                appliedSets.add(jps);
                // Extension and wildcard groups go through getMostSpecific. An earlier exact
                // match, or an earlier non-"*" extension match, is kept over this group.
                isXmlMatch = getMostSpecific(jps.getIsXml(), isXmlMatch, jpg);

                elIgnoredMatch = getMostSpecific(jps.getIgnoreEL(), 
                                                 elIgnoredMatch, jpg);

                scriptingInvalidMatch = getMostSpecific(jps.getScriptingInvalid(),
                                                        scriptingInvalidMatch, 
                                                        jpg);

                deferredSyntaxAllowedAsLiteralMatch = getMostSpecific(jps.getDeferredSyntaxAllowedAsLiteral(),
                                                                      deferredSyntaxAllowedAsLiteralMatch, 
                                                                      jpg);

                trimDirectiveWhitespacesMatch = getMostSpecific(jps.getTrimDirectiveWhitespaces(),
                                                                trimDirectiveWhitespacesMatch, 
                                                                jpg);

 
                pageEncodingMatch = getMostSpecific(jps.getPageEncoding(),
                                                    pageEncodingMatch, jpg);
            }
        } // for

        //  No matching property groups found for path; 
        //  return defaults if path qualifies to be a JSP 
        //  or null otherwise
        if (!isMatch) {
            if (path.endsWith(".jsp") ||
                path.endsWith(".jspx")) {
               return _defaultPropertySet;
            }
            return null;
        }

        //
        // Find the most specific property values for path
        // from the matched groups
        //

        
        Boolean elIgnored         = _defaultIgnoreEL;
        Boolean scriptingInvalid  = _defaultScriptingInvalid;
        String pageEncoding       = null;
        Boolean isXml             = _defaultIsXml;
        Boolean deferredSyntaxAllowedAsLiteral = _defaultDeferredSyntaxAllowedAsLiteral;
        Boolean trimDirectiveWhitespaces = _defaultTrimDirectiveWhitespaces;
      
        if (isXmlMatch != null) {
           isXml = isXmlMatch.getPropertySet().getIsXml();
        }
        if (elIgnoredMatch != null) {
           elIgnored = elIgnoredMatch.getPropertySet().getIgnoreEL();
        }

        if (scriptingInvalidMatch != null) {
           scriptingInvalid =
                        scriptingInvalidMatch.getPropertySet().getScriptingInvalid();
        }

        if (pageEncodingMatch != null) {
           pageEncoding = pageEncodingMatch.getPropertySet().getPageEncoding();
        }

        if (deferredSyntaxAllowedAsLiteralMatch != null) {
           deferredSyntaxAllowedAsLiteral = deferredSyntaxAllowedAsLiteralMatch.getPropertySet().getDeferredSyntaxAllowedAsLiteral();
        }

        if (trimDirectiveWhitespacesMatch != null) {
           trimDirectiveWhitespaces =
              trimDirectiveWhitespacesMatch.getPropertySet().getTrimDirectiveWhitespaces();
        }

        //
        // We have matched path to a <url-pattern> value from one
        // or more property groups. 
        //
        return new JspPropertySet(elIgnored, scriptingInvalid, pageEncoding, 
                                  preludes.size() == 0 ? null : preludes,
                                  codas.size() == 0 ? null : codas ,                                 
                                  isXml, deferredSyntaxAllowedAsLiteral, 
                                  trimDirectiveWhitespaces);        
    } 

    /**
     * Finds out if a given request path will be picked by the
     * web.xml jsp-property groups.
     *
     * <p> A leading slash is added to the path if it is missing.
     */
    public boolean isJspFile(String path) {

        // With no groups, every path is rejected, including .jsp and .jspx ones.
        if (path ==  null || _groupURLPatterns == null ||
            _groupURLPatterns.size() == 0) {
            return false;
        }

       // The extension check runs before the slash is added and before any pattern is consulted.
       if (path.endsWith(".jsp") ||
            path.endsWith(".jspx")) {
               return true;
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        URLPattern uriPattern = new URLPattern(path, false);

        for(Iterator i = _groupURLPatterns.iterator(); i.hasNext();) {

            URLPattern urlPattern = (URLPattern)i.next();

            if (urlPattern.getExtension() == null) {
                if (!path.equals(urlPattern.getPath()))
                    continue;
                return true;
            } else {
                // Here an extension pattern matches only when it has no directory or the directory
                // is equal. A prefix directory does not count.
                if (urlPattern.getPath() == null ||
                    urlPattern.getPath().equals(uriPattern.getPath())) {
                    if (urlPattern.getExtension().equals("*") ||
                        urlPattern.getExtension().equals(uriPattern.getExtension())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks which group supplies one property. A group with a null value for it never wins. The
     * current winner is replaced only when there is none yet, or when its pattern's extension is
     * the wildcard "*". So a later "*.jsp" beats an earlier "*", but a later "*" never beats an
     * earlier "*.jsp". An exact-path winner has no extension and is never replaced here.
     */
    private JspPropertyGroup getMostSpecific(Object testVal, 
                                             JspPropertyGroup curJpg,
                                             JspPropertyGroup newJpg)
    {
        //
        // A new JspPropertyGroup with a non-null value should replace
        // a prior one if the prior one is null or its <url-pattern>
        // has the wildcard extension "*".
        //
        if (testVal != null && 
            (curJpg == null || 
             (curJpg.getUrlPattern().getExtension() != null &&
              curJpg.getUrlPattern().getExtension().equals("*"))))
        {
            return newJpg;
        }
        return curJpg;
    }

    private void parseWebXml() {
       //
       // Load the web.xml into a DOM Document.
       //
       Document doc = loadWebXml();

       //
       // Determine if we have a 2.4 or later web app. For 2.4
       // apps, the page property groups are in the <jsp-config>
       // section of web.xml. For older apps, the default
       // ELIgnored is always true.
       //
       boolean is2dot4WebApp = is2dot4WebApp(doc);
       // Pre-2.4 apps return before jsp-config is read, so their property groups are ignored and
       // only the EL default changes.
       if (!is2dot4WebApp) {
          //
          // EL ignored is set to true for 2.3 apps.
          //
          _defaultIgnoreEL = Boolean.TRUE;
          return;
       }

       //
       // No parsed web.xml; the defaults apply.
       //
       if (doc == null) {
          return;
       }

      //
      // Look for the <jsp-config> element
      //
      NodeList nl = doc.getElementsByTagName("jsp-config");
      // Only the first jsp-config element is used. Further ones are ignored.
      Element jspConfig = (Element) nl.item(0);
      if(jspConfig != null) {
        //
        // Look for any <jsp-property-group> sections under
        // <jsp-config>
        //
        NodeList propertyGroupNodes = 
                     jspConfig.getElementsByTagName("jsp-property-group");
        parsePropertyGroups(propertyGroupNodes);
      }
    }

    /**
     * Create a List of JspPropertyGroups from the NodeList passed in and
     * save it in _propertyGroups.
     *
     * @param propertyGroups A NodeList containing zero or more
     *                       <jsp-property-group> sections.
     */
    private void parsePropertyGroups(NodeList propertyGroups) {
        for (int i = 0; i < propertyGroups.getLength(); i++) {
          Element jpg = (Element) propertyGroups.item(i);
          //
          // In addition to the page properties being saved in
          // the JspPropertySet parsed, save the url-pattern entries
          // so that matching can be done later.
          //
          List urlPatternList = new ArrayList();
          // The result is null when the group has no url-pattern, and that case is skipped just
          // below.
          JspPropertySet jps = parsePropertyGroup(jpg.getChildNodes(), 
                                                  urlPatternList);
          //
          // Build the JspPropertyGroups
          //
          if (urlPatternList.size() == 0) {
             //
             // There will be no matches for the properties
             // in this property group as there are no 
             // url-patterns in this property group...
             // ...but continue processing
             //
             continue;
          }

          // Each url-pattern becomes its own JspPropertyGroup sharing the same JspPropertySet.
          // Patterns keep document order, and that order decides ties in findPropertySet.
          for(Iterator it = urlPatternList.iterator(); it.hasNext();) {
              try {
                  // The URLPattern constructor signals a malformed pattern with
                  // IllegalArgumentException. Only that pattern is dropped; its siblings are still
                  // added.
                  URLPattern urlPattern = new URLPattern((String)it.next(), true);
                  if (urlPattern != null) {
                      // The list stays null until a first valid pattern exists, and
                      // findPropertySet relies on null to mean "no groups".
                      if(_propertyGroups == null) {
                        _propertyGroups = new ArrayList();
                      }
                      _propertyGroups.add(new JspPropertyGroup(urlPattern, jps));
                  }
              }catch (IllegalArgumentException iae) {
                  //
                  // An invalid url-pattern is skipped.
                  //
              }
          }
      }

    }

    /**
     * Parse the children of a <jsp-property-group> section. If
     * the property group defines any of the page property
     * fields known about, save the values in a JspPropertySet.
     *
     * @param jgChildren NodeList of all of the children of
     *                   a <jsp-property-group> section in the web.xml.
     * @param urlPatternList List that the <url-pattern> values for
     *                           this property group shall be placed
     *                           into.
     *
     * @return JspPropertySet built from the property group section, or
     *                        null if no <url-pattern> elements were found.
     */
    private JspPropertySet parsePropertyGroup(NodeList jgChildren,
                                                   List urlPatternList) {
        String pageEncoding       = null;
        Boolean scriptingInvalid  = null;
        Boolean ignoreEL          = null;
        Boolean isXml             = null;
        Boolean deferredSyntaxAllowedAsLiteral = null;
        Boolean trimDirectiveWhitespaces = null;
        List includePrelude       = new ArrayList();
        List includeCoda          = new ArrayList();

        // Only element children are examined, so whitespace text and comments between elements are
        // skipped. Unknown tags are ignored.
        for(int kid = 0; kid < jgChildren.getLength(); kid++) {
          Node node = jgChildren.item(kid);
          if(!(node instanceof Element))
            continue;

          Element element = (Element) node;
          String tag = element.getTagName();
          // A url-pattern with no text body adds null to the list.
          if("url-pattern".equals(tag)) {
             //
             // <url-pattern> values are not stored in
             // the JspPropertySet
             //
             urlPatternList.add(getNodeBodyValue(element));
          }
          else if("el-ignored".equals(tag)) {
              ignoreEL = getNodeBooleanValue(element);
          }
          else if("scripting-invalid".equals(tag)) {
              scriptingInvalid = getNodeBooleanValue(element);
          }
          else if("page-encoding".equals(tag)) {
             pageEncoding = getNodeBodyValue(element);
          }
          else if("include-prelude".equals(tag)) {
              includePrelude.add(getNodeBodyValue(element));
          }
          else if("include-coda".equals(tag)) {
              includeCoda.add(getNodeBodyValue(element));
          }
          else if("is-xml".equals(tag)) {
              isXml = getNodeBooleanValue(element);
          }
          else if("deferred-syntax-allowed-as-literal".equals(tag)) {
             deferredSyntaxAllowedAsLiteral = getNodeBooleanValue(element);
          }
          else if("trim-directive-whitespaces".equals(tag)) {
              trimDirectiveWhitespaces = getNodeBooleanValue(element);
          }
        } // for.

        //
        // Did we find at least one <url-pattern> in the property
        // group section? If not, return null as there
        // will be no matches for these properties..
        //
        if(urlPatternList.size() == 0) {
            return null;
        }

        //
        // Save the values for the section in a JspPropertySet.
        // For single-valued properties, the last element of the
        // same name in the section is used.
        //
        return new JspPropertySet(ignoreEL, scriptingInvalid, 
                                  pageEncoding, 
                                  includePrelude.size() == 0 ? 
                                      null : includePrelude, 
                                  includeCoda.size() == 0 ? 
                                      null : includeCoda,
                                  isXml, 
                                  deferredSyntaxAllowedAsLiteral, 
                                  trimDirectiveWhitespaces);
    }

  /**
   * Parse the body of an element and return it as a String.
   * For example, in the XML snippet below, given a Node that
   * represents <el-ignored>, the value "true"
   * is returned (w/o the quotes).
   * <br><p><pre>
   *   <el-ignored>true</el-ignored>
   * </pre>
   *
   * @param parent Parent Node whose String value is to be returned.
   *
   * @return String value of the children of parent Node.
   */
   private static String getNodeBodyValue(Node parent) {
     // Only the first child is read. If the body begins with a comment, or the element is empty,
     // the result is null and the property counts as undefined.
     Node kid = parent.getChildNodes().item(0);
     if(kid != null && kid instanceof Text) {
       return kid.getNodeValue().trim();
     }

     return null;
   }

  /**
   * Parse the body of an element and return it as a boolean.
   * For example, in the XML snippet below, given a Node that
   * represents <el-ignored>, a Boolean value of TRUE
   * is returned:.
   * <br><p><pre>
   *   <el-ignored>true</el-ignored>
   * </pre>
   *
   * @param parent Parent Node whose Boolean value is to be
   *               computed from its children.
   *
   * @return Boolean value of the parent Node.
   */
   private static Boolean getNodeBooleanValue(Node parent) {
     String body = getNodeBodyValue(parent);
     if(body != null) {
        // Any text other than "true", in any letter case, becomes FALSE. "XYZ" yields FALSE, not
        // undefined.
        return Boolean.valueOf(body);
     }
     else {
       return null;
     }
   }

    /**
     * Is the web.xml file represented by doc a 2.4+ one or not.
     *
     * @param doc A DOM Document for the web.xml file.
     *
     * @return true if a servlet 2.4 or later spec compliant web.xml,
     *         otherwise false.
     */
    private static boolean is2dot4WebApp(Document doc) {
        //
        // If there is no web.xml, then the compilation will
        // be for a JSP without a web.xml; return true.
        //
        if(doc == null) {
            // A missing or unparsable web.xml is treated as 2.4 or later, so EL is not ignored by
            // default.
            return true;
        }
        Element webApp = doc.getDocumentElement();
        // Any root element other than web-app counts as pre-2.4.
        if(!"web-app".equals(webApp.getTagName())) {
            return false;
        }
        //
        // web-app element found; now look for the version attribute
        //
        float version = 0.0f;
        try {
          // A missing version attribute yields an empty string, which fails to parse and leaves
          // the version at 0.0.
          version = Float.parseFloat(webApp.getAttribute("version"));
        }
        catch(Exception e) {
          version = 0.0f;
        }

        // The float is widened to double before comparing. "2.4" parses to about 2.4000000953,
        // which is at least 2.4 and so passes. "2.3" fails.
        return (version >= 2.4);
    }

    /**
     * Loads the web.xml and returns a DOM Document.
     *
     * @return DOM Document for web.xml or null if the web.xml
     *         could not be read or parsed.
     */
   private Document loadWebXml() {
     Document doc = null;
     try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // External general and parameter entities are switched off where the parser supports
            // it. Where it does not, the parser keeps its own behaviour.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(ParserConfigurationException e) {
            //
            // Features not supported by this parser; keep its defaults
            //
        }
        DocumentBuilder builder = dbf.newDocumentBuilder();
        // Entity references such as DTDs are resolved through the JSP entity resolver.
        builder.setEntityResolver(new JspTagLibraryParser.JSPEntityResolver());

        // Any configuration, parse or read failure leaves doc null. The caller then treats the app
        // as 2.4 with no groups.
        doc = builder.parse(new InputSource(_webXmlReader));
     }
     catch(ParserConfigurationException e) {
       //
       // Ignore and doc is null
       //
     }
     catch (SAXException e) {
       //
       // Ignore and doc is null
       //
     }
     catch(IOException e) {
       //
       // Ignore and doc is null
       //
     }

     return doc;
   }

     /**
      * Builds the url-pattern set used by isJspFile. The set stays null when there are no groups,
      * and isJspFile then answers false.
      */
     private void populatePatternSet() {
         if (_propertyGroups == null || _propertyGroups.size() == 0) {
             return;
         }

         _groupURLPatterns = new HashSet();
         for(Iterator i = _propertyGroups.iterator(); i.hasNext();) {
             JspPropertyGroup group = (JspPropertyGroup)i.next();
             _groupURLPatterns.add(group.getUrlPattern());
         }
     }

  //
  // Has this JspConfiguration been initialized?
  //
  private boolean _initialized = false;

  //
  // Reader to the web.xml
  //
  private Reader _webXmlReader;

  //
  // List of JspPropertyGroups
  //
  private List _propertyGroups;

  //
  // Default values for JSP properties known about from
  // the web.xml.
  //
  private Boolean _defaultIgnoreEL         = Boolean.FALSE;
  private Boolean _defaultScriptingInvalid = Boolean.FALSE;
  /**
   * The is-xml default is null, meaning undefined, unlike the other Boolean defaults.
   */
  private Boolean _defaultIsXml            = null;
  private Boolean _defaultDeferredSyntaxAllowedAsLiteral =  Boolean.FALSE;
  private Boolean _defaultTrimDirectiveWhitespaces = Boolean.FALSE;

  //
  // Default JspPropertySet that pertains to all JSP
  //
  private JspPropertySet _defaultPropertySet;

  // The set of all url-patterns in the configuration.  This is required
  // to implement isJspFile(String), above.
  private Set _groupURLPatterns;

  /**
   * Self-checks. The asserts only take effect when run with assertions enabled.
   */
  public static void main(String[] args) {
      
      String xml = "<web-app></web-app>";

      JspConfiguration jc = new JspConfiguration(new StringReader(xml));
      JspPropertySet jps = jc.findPropertySet("foo.jsp");
      // No version attribute makes this a pre-2.4 app, so EL is ignored.
      assert jps.getIgnoreEL() == Boolean.TRUE;

      xml = "<web-app version=\"2.4\"></web-app>";
      jc = new JspConfiguration(new StringReader(xml));         
      jps = jc.findPropertySet("foo.jsp");
      assert jps.getIgnoreEL() == Boolean.FALSE;
        
      assert jc.findPropertySet("/src/foo.tag") == null;
      assert jc.findPropertySet("/src/foo.tagx") == null;
      assert(jc.findPropertySet("/src/foo.jsp") != null);
      assert(jc.findPropertySet("/src/foo.jspx") != null);

      xml = "<web-app version=\"2.4\"><jsp-config></jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));         
      jps = jc.findPropertySet("foo.jsp");
        
      xml = "<web-app version=\"2.4\"><jsp-config>" +
      "<jsp-property-group>" +
      "</jsp-property-group></jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));         
      jps = jc.findPropertySet("foo.jsp");
        
      xml = "<web-app version=\"2.4\"><jsp-config>" +
      "<jsp-property-group>" +
      "</jsp-property-group></jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));         
      jps = jc.findPropertySet("foo.jsp");
      assert jps.getIgnoreEL() == Boolean.FALSE;

      xml = "<web-app version=\"2.4\"><jsp-config>" +
      "<jsp-property-group>" +
      "<url-pattern>*</url-pattern>" +
      "<el-ignored>true</el-ignored>" +
      "<scripting-invalid>true</scripting-invalid>" +
      "<page-encoding>new-encoding</page-encoding>" +
      "<include-prelude>prelude.jspf</include-prelude>" +
      "<include-coda>coda.jspf</include-coda>" +
      "<is-xml>false</is-xml>" +
      "</jsp-property-group></jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));
        
      jps = jc.findPropertySet("foo.jsp");
      assert jps.getIgnoreEL() == Boolean.TRUE;
      assert jps.getScriptingInvalid() == Boolean.TRUE;
      assert "new-encoding".equals(jps.getPageEncoding());
      assert jps.getPreludes().size() == 1;
      assert "prelude.jspf".equals(jps.getPreludes().get(0));
      assert jps.getCodas().size() == 1;
      assert "coda.jspf".equals(jps.getCodas().get(0));
      assert jps.getIsXml() == Boolean.FALSE;
            
      assert jc.findPropertySet("/src/foo.tag") == null;
      assert jc.findPropertySet("/src/foo.tagx") == null;

      
      xml = "<web-app version=\"2.4\"><jsp-config>" +
      "<jsp-property-group>" +
      "<url-pattern>*</url-pattern>" +
      "<el-ignored>XYZ</el-ignored>" +
      "<scripting-invalid>XYZ</scripting-invalid>" +
      "<page-encoding>new-encoding</page-encoding>" +
      "<include-prelude>prelude.jspf</include-prelude>" +
      "<include-coda>coda.jspf</include-coda>" +
      "<is-xml>XYZ</is-xml>" +
      "</jsp-property-group></jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));
        
      jps = jc.findPropertySet("foo.jsp");
      // Unrecognised boolean text turns into FALSE, overriding the defaults.
      assert jps.getIgnoreEL() == Boolean.FALSE;
      assert jps.getScriptingInvalid() == Boolean.FALSE;
      assert "new-encoding".equals(jps.getPageEncoding());            
      assert jps.getIsXml() == Boolean.FALSE;
        

      xml = "<web-app version=\"2.4\"><jsp-config>" +
            "<jsp-property-group>" +
            "<url-pattern>*.jsp</url-pattern>" +
            "<el-ignored>true</el-ignored>" +
            "</jsp-property-group>" +
            "<jsp-property-group>" +
            "<url-pattern>foo.jsp</url-pattern>" +
            "<el-ignored>false</el-ignored>" +
            "</jsp-property-group>" +
            "<jsp-property-group>" +
            "<url-pattern>/svg/*.svg</url-pattern>" +
            "<is-xml>false</is-xml>" +
            "</jsp-property-group>" +
            "</jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));
        
      // The exact "foo.jsp" group beats "*.jsp" for foo.jsp, while bar.jsp gets the extension
      // group's value.
      jps = jc.findPropertySet("foo.jsp");
      JspPropertySet jps2 = jc.findPropertySet("bar.jsp");
      assert(jps.getPreludes() == null);
      assert(jps.getCodas() == null);
      assert(jps.getIgnoreEL() == Boolean.FALSE);
      assert(jps2.getIgnoreEL() == Boolean.TRUE);
      assert(jc.findPropertySet("/src/foo.java") == null);

      jps = jc.findPropertySet("/svg/foo.svg");
      assert jps != null;
      assert jps.getIsXml() == Boolean.FALSE;
            
      assert jc.findPropertySet("/src/foo.tag") == null;
      assert jc.findPropertySet("/src/foo.tagx") == null;
      

      xml = "<web-app version=\"2.4\"><jsp-config>" +
      "<jsp-property-group>" +
      "<url-pattern>*.jsp</url-pattern>" +
      "<url-pattern>/foo/*.jsp</url-pattern>" +
      "<include-prelude>prelude.jspf</include-prelude>" +
      "<include-coda>coda.jspf</include-coda>" +
      "</jsp-property-group></jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));
        
      jps = jc.findPropertySet("bar.jsp");
      jps2 = jc.findPropertySet("/foo/bar.jsp");
      assert jps != null;
      assert jps2 != null;
      assert jps.getPreludes().size() == 1;
      assert "prelude.jspf".equals(jps.getPreludes().get(0));
      assert jps.getCodas().size() == 1;
      assert "coda.jspf".equals(jps.getCodas().get(0));
      assert jps.getPreludes().equals(jps2.getPreludes());
      assert jps.getCodas().equals(jps2.getCodas());

      xml = "<web-app version=\"2.4\"><jsp-config>" +
      "<jsp-property-group>" +
      "<url-pattern>*.jsp</url-pattern>" +
      "<include-prelude>a.jspf</include-prelude>" +
      "<include-prelude>b.jspf</include-prelude>" +
      "</jsp-property-group>" +   
      "<jsp-property-group>" +
      "<url-pattern>/foo/*.jsp</url-pattern>" +
      "<include-prelude>a.jspf</include-prelude>" +
      "<include-prelude>c.jspf</include-prelude>" +
      "</jsp-property-group>" +
      "</jsp-config></web-app>";
      jc = new JspConfiguration(new StringReader(xml));

      jps = jc.findPropertySet("/foo/bar.jsp");
      jps2 = jc.findPropertySet("bar.jsp");
      // Duplicate preludes from overlapping groups are kept, in group order.
      assert jps.getPreludes().size() == 4;
      assert "a.jspf".equals(jps.getPreludes().get(0));
      assert "b.jspf".equals(jps.getPreludes().get(1));
      assert "a.jspf".equals(jps.getPreludes().get(2));
      assert "c.jspf".equals(jps.getPreludes().get(3));
      assert jps2.getPreludes().size() == 2;
      assert "a.jspf".equals(jps2.getPreludes().get(0));
      assert "b.jspf".equals(jps2.getPreludes().get(1));
  }

}
