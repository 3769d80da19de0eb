/*
 * German-locale bundle with an empty table, so it adds no keys for that locale.
 */
package hob.tools.jpkey;

import java.util.ListResourceBundle;

/*---------------------------------------------------------------------------*/
public class JProductKeyBundle_de extends ListResourceBundle
{
	public Object[][] getContents ()
		{
		return( contents );
		}
			
	static final Object[][] contents =
		{
		};

	}
