/*
 * Detects the character encoding of a JSP page by scanning its header for a page directive and
 * falling back to a default encoding. EncodingHelper builds readers and writers and calls back
 * into this detector through the IEncoding methods. findDeclaredEncoding prefers pageEncoding over
 * a contentType charset unless the priority says the default already came from a page encoding.
 * getContextEncoding picks a per-file encoder from the matching JSP configuration property group
 * and the "jspEncoding" compiler option. For XML-syntax pages it returns JspxEncoder, which reads
 * the XML prolog and sniffs the first bytes instead.
 */
package javelin.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.IJspCompilerOptions;
import com.bea.compiler.jsp.IJspConfigFeature;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;
import com.bea.wlw.filesystem.spi.IEncodingDetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javelin.jsp.config.JspConfigFeatureX;

import workshop.util.encoding.EncodingHelper;

/**
 * A JSP encoding detector class.
 */
public class JspEncoder implements IEncoding, IEncodingDetector, IEncoding.ContextSensitive
{

   /**
    * Ranking of encoding sources by precedence.  A page encoding declaration
    * takes precedence over a contentType charset.
    */
   private enum EncodingPriority
   {
      /**
       * Only PRIORITY_PAGEENCODING changes detection: it stops findDeclaredEncoding from taking a
       * contentType charset, so a configured page encoding can be replaced only by a pageEncoding
       * attribute.
       */
      PRIORITY_DEFAULT, PRIORITY_CONTENTTYPE, PRIORITY_PAGEENCODING
   }

   /**
    * Replaced only by a constructor argument that EncodingHelper accepts for decoding.
    */
   private String _defaultEncoding = JSP_DEFAULT_ENCODING;
   // precedence of the source of the default encoding
   EncodingPriority _encodingPriority = EncodingPriority.PRIORITY_DEFAULT;

   protected static final String JSP_DEFAULT_ENCODING = "ISO-8859-1";

   /** the number of characters examined to find the encoding directives */
   private static final int JSP_TEST_LEN = 1024;

   protected static final String JSP_PATTERN_PREFIX = "<%@";


   public JspEncoder()
   {
      this(JSP_DEFAULT_ENCODING, EncodingPriority.PRIORITY_DEFAULT);
   }


   /**
    * When defaultEncoding is null or not decodable, both fields keep their initial values
    * (ISO-8859-1 and PRIORITY_DEFAULT), so the given priority is dropped as well.
    */
   protected JspEncoder(String defaultEncoding, EncodingPriority encodingPriority)
   {
      if (defaultEncoding != null && EncodingHelper.isValidForDecoding(defaultEncoding))
      {
         _defaultEncoding = defaultEncoding;
         _encodingPriority = encodingPriority;
      }
   }


   public Reader getVerifiedReader(InputStream in)
   throws IOException, UnsupportedCharsetException
   {
      // The verified flag is true, so an UnsupportedCharsetException reaches the caller instead of
      // falling back as getReader does.
      return EncodingHelper.getReader(this, in, true);
   }


   public Reader getReader(InputStream in) throws IOException
   {
      try
      {
         // Wraps streams without mark support, so the header can be read ahead and then
         // reset before decoding.
         if (!in.markSupported())
            in = new BufferedInputStream(in);
         return EncodingHelper.getReader(this, in, false);
      }
      catch (UnsupportedCharsetException uce)
      {
         // Falls back to the default encoding on the same stream, which may already be the
         // buffered wrapper.
         return new InputStreamReader(in, _defaultEncoding);
      }
   }


   public Writer getVerifiedWriter(OutputStream out,
                                   Reader content,
                                   byte[] discoveredBOM)
   throws IOException, UnsupportedCharsetException
   {
      // The verified flag is true, so an unsupported charset propagates instead of falling back as
      // getWriter does.
      return EncodingHelper.getWriter(this, content, out, true);
   }


   public Writer getWriter(OutputStream out,
                           Reader content,
                           byte[] discoveredBOM)
   throws IOException
   {
      try
      {
         return EncodingHelper.getWriter(this, content, out, false);
      }
      catch (UnsupportedCharsetException uce)
      {
         // An unsupported detected charset falls back to writing in the default encoding.
         return new OutputStreamWriter(out, _defaultEncoding);
      }

   }

   /**
    * Example: for the input <%@ page contentType="text/html; charset=UTF-8" %><%@ page
    * pageEncoding="Shift_JIS" %>, the first directive has no pageEncoding, so the charset pattern
    * sets encoding to UTF-8. The second directive then matches pageEncoding, sets Shift_JIS and
    * ends the loop, so the result is Shift_JIS.
    */
   public String findDeclaredEncoding(String strSnippet)
   {
      String encoding = null;

      //check that we have a page directive & bail early if we dont
      int start = strSnippet.indexOf(JSP_PATTERN_PREFIX);
      // Without any "<%@" there can be no directive, so the result is null and decideEncoding uses
      // the default.
      if (start < 0)
         return null;

      //check each page directive looking for one with an encoding
      Matcher page = JSP_PAGE.matcher(strSnippet.substring(start));
      boolean foundBest = false;
      // The loop stops at the first pageEncoding found. Before that, each directive with a charset
      // overwrites the previous one, so the last contentType charset seen wins.
      while (!foundBest && page.find())
      {
         String jspHeader = page.group(1);

         //look for pageEncoding (always wins)
         Matcher enc = JSP_PAGE_ENCODING.matcher(jspHeader);
         if (enc.find())
         {
            encoding = enc.group(1);
            foundBest = true;
         }
         else if (_encodingPriority != EncodingPriority.PRIORITY_PAGEENCODING)
         {
            //look for contentType charset
            enc = JSP_CHARSET.matcher(jspHeader);
            if (enc.find())
            {
               encoding = enc.group(1);
            }
         }
      }

      return encoding;
   }


   /**
    * Plain JSP gives no byte-level guess; the JSPX subclass overrides this.
    */
   public String guessEncodingFamily(byte[] abContent)
   {
      return null;
   }


   public String getDefaultEncoding()
   {
      return _defaultEncoding;
   }


   public boolean isBomPreferred()
   {
      return true;
   }


   /**
    * Tells callers how much of the header to supply; it matches the 1024-character scan length.
    */
   public int getPreferredHeaderSize()
   {
      return JSP_TEST_LEN;
   }


   //matches: <%@ page ... %> with everything inside captured
   private static final Pattern JSP_PAGE = Pattern.compile("<%@\\s*page\\s(.*?)%>",
                                                           Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

   //matches: pageEncoding="..." with quoted contents captured.  Either "
   //         or ' can be used for quoting
   protected static final Pattern JSP_PAGE_ENCODING = Pattern.compile("pageEncoding\\s*=\\s*['\"](\\S+?)['\"]",
                                                                      Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

   //matches: charset=... with a quote terminating the contents of charset
   private static final Pattern JSP_CHARSET = Pattern.compile("charset\\s*=\\s*(\\S+?)['\"]",
                                                                     Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

   /**
    * This pattern is not used.
    */
   private static final Pattern JSP_CHARSET_NOQUOTE = Pattern.compile("charset\\s*=\\s*(\\S*)",
                                                                     Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

   /**
    * Final, so subclasses change only detection, not the fallback. A null from
    * findDeclaredEncoding yields getDefaultEncoding(), for example ISO-8859-1 from the no-argument
    * constructor.
    */
   public final String decideEncoding(String strSnippet)
   {
      String strEncoding = findDeclaredEncoding(strSnippet);
      if (strEncoding != null)
         return strEncoding;

      //else  return the default value in this encoder
      return getDefaultEncoding();
   }

  /**
   * Returns this when the context is not an ICPL, when the file has no path relative to the CPL,
   * or when no configuration property set matches that path.
   */
  public IEncoding getContextEncoding( IFile file, Context context )
  {
     if( !(context instanceof ICPL) )
        return this;
     ICPL cpl = (ICPL) context;

     URI uri = file.getURI();
     uri = JspLanguageX.getRelativePath(uri, cpl);
     if (uri == null)
        return this;

     IJspConfigFeature config = JspConfigFeatureX.createFeature(cpl);
     IJspConfigFeature.IJspConfigPropertySet configSet = config.findPropertySet(uri.toString());

     IJspCompilerOptions compilerOptions = (IJspCompilerOptions) cpl.getFeature( IJspCompilerOptions.class );
     // The compiler option is used only when the property set declares no page encoding, and it
     // then keeps PRIORITY_DEFAULT, so contentType charsets can still override it.
     String encodingFromOption = compilerOptions == null ? null : compilerOptions.getCompilerOption("jspEncoding");
     if( configSet != null )
     {
        String encoding = configSet.getPageEncoding();
        // An explicit isXml in the property set wins; otherwise only a "jspx" extension selects
        // XML syntax. For example, a.jspx with no configured encoding gets a JspxEncoder
        // defaulting to UTF-8.
        boolean isXml = configSet.getIsXml()!=null ? configSet.getIsXml().booleanValue() : "jspx".equals( file.getNameExtension( false ));
        EncodingPriority priority = EncodingPriority.PRIORITY_DEFAULT;
        if( encoding != null )
           priority = EncodingPriority.PRIORITY_PAGEENCODING;
        else
           encoding = encodingFromOption;
        if( isXml )
        	return new JspxEncoder(encoding == null ? "UTF-8" : encoding, priority);
        else
        	return new JspEncoder(encoding == null ? JSP_DEFAULT_ENCODING : encoding, priority);
     }
     return this;
  }

   /**
    * Encoding detector for JSP documents in XML syntax (JSPX), which uses the
    * XML declaration.
    */
   public static class JspxEncoder extends JspEncoder
   {
      private static final String JSPX_PROLOG_PREFIX = "<?xml";
      /**
       * Unlike the JSP patterns, this one is case-sensitive, so only a lowercase "encoding"
       * attribute is found.
       */
      private static final Pattern XML_ENCODING = Pattern.compile("encoding\\s*=\\s*['\"](\\S+?)['\"]",
                                                                      Pattern.DOTALL);

      public JspxEncoder(String enc, EncodingPriority priority)
      {
         super(enc, priority);
      }


      public JspxEncoder()
      {
         this("UTF-8", EncodingPriority.PRIORITY_DEFAULT);
      }


      /**
       * Searches only between "<?xml" and the next "?>", so a prolog with no terminator yields
       * null. The encoding priority plays no part here.
       */
      public String findDeclaredEncoding(String strSnippet)
      {
         String encoding = null;
         int start = strSnippet.indexOf(JSPX_PROLOG_PREFIX);
         if (start < 0)
            return null;

         Matcher enc;

         int end = strSnippet.indexOf("?>", start);
         if (end < 0)
            return null;
         String search = strSnippet.substring(start, end);
         enc = XML_ENCODING.matcher(search);

         //if we found it use it
         if (enc.find())
         {
            encoding= enc.group(1);
         }

         return encoding;
      }


      public String guessEncodingFamily(byte[] abContent)
      {
         // Reads the first bytes for the start-of-document patterns listed below. Any first byte
         // or combination not handled falls through to the UTF-8 return.
         switch (abContent[0])
         {
            case 0:
               // see if prolog is <?xml in a multi-byte encoding
               if (abContent[1] == '<')
               {
                  if (abContent[2] == 0)
                  {
                     if (abContent[3] == '?')
                     {
                        return "UTF-16BE";
                     }
                     else if (abContent[3] == 0)
                     {
                        return "UTF-32";
                     }
                  }
               }
               else if (abContent[1] == 0)
               {
                  if ((abContent[2] == 0) && (abContent[3] == '<'))
                  {
                     return "UTF-32BE";
                  }
                  else if ((abContent[2] == '<') && (abContent[3] == 0))
                  {
                     return "UTF-32";
                  }
               }
               break;

            case '<':
               // A '<' followed by zero bytes indicates a little-endian multi-byte form, while
               // "<?xm" in single bytes indicates UTF-8.
               if (abContent[1] == 0)
               {
                  if ((abContent[2] == 0) && (abContent[3] == 0))
                  {
                     return "UTF-32LE";
                  }
                  else if ((abContent[2] == '?') && (abContent[3] == 0))
                  {
                     return "UTF-16LE";
                  }
               }
               else if ((abContent[1] == '?') && (abContent[2] == 'x') && (abContent[3] == 'm'))
               {
                  return "UTF-8";
               }
               break;

            case 'L':
               // "<?xm" in EBCDIC code page 37
               if ((abContent[1] == 'o') && ((abContent[2] & 0xFF) == 0xA7) && ((abContent[3] & 0xFF) == 0x94))
               {
                  return "IBM037";
               }
               break;
         } // end switch on 1st byte
         return "UTF-8";
      }


      public boolean isBomPreferred()
      {
         // XML-syntax pages do not prefer a byte-order mark, unlike plain JSP pages.
         return false;
      }
   }
}
