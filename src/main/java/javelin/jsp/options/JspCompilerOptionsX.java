package javelin.jsp.options;

import com.bea.compiler.ICPL;
import com.bea.compiler.jsp.IJspCompilerOptions;

/**
 * This class offers methods for setting and getting JSPCompilerOptions that will be used to specify certain properties
 * used in the compilation of a JSP file.
 *
 */
public class JspCompilerOptionsX extends JspCompilerOptions
{
	protected static final Class PROP = IJspCompilerOptions.class;

	/**
	 * One Impl per CPL, stored as a feature under the interface class. The lock on the CPL stops
	 * two threads from each installing their own instance.
	 */
	public static IJspCompilerOptions createFeature(ICPL cpl)
	{
		Impl instance = null;
		synchronized( cpl )
		{
			instance = ( Impl ) cpl.getFeature(PROP);

			// Ensure we are creating a unique instance for each CPL.
			if (instance == null)
			{
				instance = new Impl();
				cpl.setFeature(PROP, instance);
			}
		}

		// Called outside the lock. This is fine because initialize is itself synchronized and
		// idempotent.
		instance.initialize( null );
		return instance;
	}
}
