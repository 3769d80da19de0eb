package hob.tools.jpkey;

import java.util.ListResourceBundle;

/**
 * Ressource-Bundle, default-Sprache
 */
public class JProductKeyBundle extends ListResourceBundle{
	/**
	 * Empty table, so any getString on this bundle throws MissingResourceException.
	 */
	static final Object[][] contents = {
               };


  //** Override the method 
  public Object[][] getContents() { 
	return contents; 
  } 
}
