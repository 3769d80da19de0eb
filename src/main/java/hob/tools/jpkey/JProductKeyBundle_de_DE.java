package hob.tools.jpkey;

import java.util.ListResourceBundle;

/**
 * Ressource-Bundle, deutsche Sprache, Deutschland
 */
public class JProductKeyBundle_de_DE extends ListResourceBundle{
	/**
	 * Empty table; lookups fall back through JProductKeyBundle_de to the empty base.
	 */
	static final Object[][] contents = {
               };


  //** Override the method 
  public Object[][] getContents() { 
	return contents; 
  } 
}
