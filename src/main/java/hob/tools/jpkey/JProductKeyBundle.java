/*
 * Supplies an empty key-value table, so this bundle defines no entries of its own.
 */
package hob.tools.jpkey;

import java.util.ListResourceBundle;

/*---------------------------------------------------------------------------*/
public class JProductKeyBundle extends ListResourceBundle
{
	public Object[][] getContents ()
		{
		return( contents );
		}
			
	static final Object[][] contents =
		{
		};

	}
