package hob.tools.jpkey;

import java.util.ListResourceBundle;

/**
 * Ressource-Bundle, deutsche Sprache
 */
public class JProductKeyBundle_de extends ListResourceBundle{
/**
 * Empty table; lookups fall back to JProductKeyBundle, which is empty too.
 */
static final Object[][] contents = {
               };


  //** Override the method 
  public Object[][] getContents() { 
	return contents; 
  } 
}
