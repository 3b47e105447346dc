/*
 * Maps qualified EL function names to reflected methods for both the javax.el and the
 * javax.servlet.jsp.el function-mapper APIs. mapFunction fills the map and resolveFunction reads
 * it, using keys of the form prefix:localName. Instances come only from getInstance, and each
 * starts with its own empty map.
 */
package javelin.jsp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.el.FunctionMapper;

/**
 * Function mapper for both the javax.el and the javax.servlet.jsp.el APIs,
 * mapping qualified function names to their methods.
 */
public class JspFunctionMapper extends FunctionMapper implements javax.servlet.jsp.el.FunctionMapper 
{
   private Map<String, Method> _fnmap = new HashMap<String, Method>();

   private JspFunctionMapper(){}

   static public JspFunctionMapper getInstance()
   {
      return new JspFunctionMapper();   
   }
   
   public Method resolveFunction(String prefix, String localName)
   {
      // The key is prefix + ":" + localName, so prefix "fn" and local name "length" look up
      // "fn:length". An unmapped name returns null.
      if( _fnmap != null )
        return _fnmap.get(prefix + ":" + localName);
      else
        return null;
   }

   public void mapFunction( String fqName, Class declaringClass, String methodName, java.lang.Class[] args )
   {
      try
      {     
         // getDeclaredMethod finds only methods declared on declaringClass itself. Mapping the
         // same fqName again replaces the earlier method, and a missing method is rethrown
         // unchecked.
         Method m = declaringClass.getDeclaredMethod(methodName, args);        
         _fnmap.put(fqName, m);   
      }
      catch( NoSuchMethodException ex )
      {
         throw new RuntimeException( "Invalid function mapping - no such method: "+ex.getMessage());
       
      }
   }
}
