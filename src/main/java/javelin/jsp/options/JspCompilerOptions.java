/*
 * Stores JSP compiler options as name and value strings in a map held by an inner Impl, and the
 * outer class forwards every get and set to its Impl. The outer object gets an Impl only through
 * clone or by a subclass or caller assigning _implInstance. Clone gives the copy a separate Impl
 * holding the same entries. Impl.initialize is guarded by a flag, writes a fixed set of defaults
 * once per Impl, and then drops an encoding entry that cannot be used.
 */
package javelin.jsp.options;

import com.bea.compiler.jsp.IJspCompilerOptions;

import java.util.Map;

import workshop.util.ArrayMap;

public class JspCompilerOptions implements IJspCompilerOptions
{
    protected static final String PROP = IJspCompilerOptions.class.getName();

    protected Impl _implInstance;

    protected static Impl _implDefault;

    public String getCompilerOption ( String option )
    {
        // Only clone assigns _implInstance here. Otherwise getters and setters depend on a subclass
        // or caller having set it.
        assert _implInstance != null;
        return _implInstance.getCompilerOption( option );
    }

    public void setCompilerOption ( String option, String value )
    {
        assert _implInstance != null;
        _implInstance.setCompilerOption( option, value );
    }

    /**
     * Clone builds a fresh object with its own Impl, holding the same option values.
     */
    public Object clone ()
    {
        JspCompilerOptions copy = new JspCompilerOptions();
        copy._implInstance = new Impl();
        // Copies the entries rather than sharing the map, so a later set on either object does not
        // show up in the other.
        copy._implInstance._compilerOptions.putAll( _implInstance._compilerOptions );
        return copy;
    }

    protected static class Impl
            implements IJspCompilerOptions
    {
        private boolean _initialized;

        protected Map _compilerOptions;

        protected Impl ()
        {
            _compilerOptions = new ArrayMap();
        }

        public String getCompilerOption ( String option )
        {
            // A name that was never set reads as null.
            return ( String ) _compilerOptions.get( option );
        }

        public void setCompilerOption ( String option, String value )
        {
            _compilerOptions.put( option, value );
        }

        /**
         * The synchronized flag check means repeated or concurrent calls write the defaults only
         * once per Impl; the argument is never read.
         */
        protected synchronized void initialize ( Object nullObj )
        {
            // need to be multiple safe
            if (_initialized)
                return;
            _initialized = true;

            // These puts replace any value set earlier under the same keys. Values set after the
            // first initialize are kept, because later calls return early.
            _compilerOptions.put( "packagePrefix", "jsp_servlet" );
            _compilerOptions.put( "superclass", "weblogic.servlet.jsp.JspBase" );
            _compilerOptions.put( "printNulls", "true" );
            _compilerOptions.put( "compilerSupportsEncoding", "true" );
            _compilerOptions.put( "extraSaveBeanToContext", "false" );
            String encoding = ( String ) _compilerOptions.get( "encoding" );
            if (encoding != null){
                Boolean supportsEncoding = Boolean.valueOf( ( String ) _compilerOptions.get( "compilerSupportsEncoding" ) );
                // With compilerSupportsEncoding just written as "true", an encoding of "  " trims
                // to empty and is removed, while "UTF-8" stays.
                if (encoding.trim().length() == 0 || supportsEncoding == null || supportsEncoding.booleanValue() == false)
                    _compilerOptions.remove( "encoding" );
            }
        }
    } // End Impl class
}
