/*
 * Turns a JSP request URI into a fully qualified generated Java class name. Each directory segment
 * becomes a lowercased package part prefixed with "_", and the last segment becomes a class name
 * prefixed with "__". Characters that Java identifiers cannot hold are written as their char code
 * between underscores. System properties read once at class load decide whether the class name
 * keeps its case.
 */
package javelin.jsp.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JavaTransformUtils {
	
	private static boolean isCaseSensitive=false;
	static{
		// If either property is "true" in any letter case, case sensitivity is on; any failure
		// while reading leaves it off.
		try {
			String cs=System.getProperty("weblogic.jsp.windows.caseSensitive");
			String csa=System.getProperty("weblogic.jsp.caseSensitive");		
			if("true".equalsIgnoreCase(cs) 
					|| "true".equalsIgnoreCase(csa))
				isCaseSensitive=true;
		} catch (Throwable ignore) { }
	}

	public static String getFullClassName(String uri,
			boolean decoded, String packagePrefix) {
		
		StringBuilder ret = new StringBuilder(packagePrefix);
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		String[] arrPath = uri.split("/"); //$NON-NLS-1$
		// Every segment but the last becomes a package part. For example, "/a b/x.jsp" with prefix
		// "jsp" gives "jsp._a_32_b.__x".
		for (int i = 0; i < arrPath.length - 1; i++) {
			if (!decoded)
				arrPath[i] = decodeURIPart(arrPath[i]);

			ret.append('.');
			ret.append('_');
			ret.append(JavaTransformUtils.toJavaName(arrPath[i].toLowerCase()));
		}
		ret.append(".");
		ret.append(JavaTransformUtils.getClassName(arrPath[arrPath.length - 1],
				decoded));

		return ret.toString();
		
	}
	
	private static String decodeURIPart(String uriPart) {
		// decode the URI part
		try {
			uriPart = URLDecoder.decode(uriPart, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException ignore) {
		}
		return uriPart;
	}

	public static String getClassName(String uri) {
		return getClassName(uri, false);
	}
	
	public static String getClassName(String uri, boolean decoded) {
		  String className;

		  // strip off the subdirectory part
		  int iSep = uri.lastIndexOf('/');  // encoded '/' are allowed (and ignored)
		  if (iSep != -1) {
		    uri = uri.substring(iSep+1);
		  }

		  if (!decoded){
			uri = decodeURIPart(uri);
		  }
	      className = uri;
	      String ext = "";
	      int iDot = className.lastIndexOf('.');
	      if (iDot != -1) {
	        ext = className.substring(iDot+1);
	        className = className.substring(0, iDot);
	      }
	      // Only the "jsp" extension is dropped. "page.jspx" becomes "__page_jspx", and a name
	      // without a dot gets a trailing "_" because its extension is empty.
	      if( ext.equals("jsp") ){
	    	  className = "__" + JavaTransformUtils.toJavaName(className);
	      }
	      else{
	    	  className = "__" + JavaTransformUtils.toJavaName(className) + "_" + JavaTransformUtils.toJavaName(ext);

	      }
	    

		if (isCaseSensitive) { 
			return className;
		} else {
			return className.toLowerCase();
		}
		
	}
	
	public static String toJavaName(String className) {
		return toJavaName(className, false);
	}
	public static String toJavaName(String className,boolean decode) {
		if(decode)
			className=decodeURIPart(className);
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < className.length(); ++i) {
			char c = className.charAt(i);
			// A '-' (code 45) becomes "_45_", so different names still map to different
			// identifiers.
			if (Character.isJavaIdentifierPart(c)) {
				buff.append(c);
			} else {
				buff.append('_');
				buff.append(Integer.toString(c));
				buff.append('_');
			}
		}
		return buff.toString();
	}


}
