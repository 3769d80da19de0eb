package hob.tools;

import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class HobContext
{
  /** Map which contains all available extensions. */
  public static Hashtable features = null;

  public final static Object getFeature(String name)
  {
    return getFeatures().get(name);
  }

  public final static Object getFeature(String name, Object defaultValue)
  {
    // A stored null is impossible, so null here always means the name is absent.
    Object feature = getFeature(name);
    if (feature == null)
      feature = defaultValue;
    return feature;
  }

  /**
   * Creates the shared table on first use, so the public features field stays null until an
   * accessor runs. Hashtable rejects null keys and values.
   */
  final static Hashtable getFeatures()
  {
    if (HobContext.features == null)
      HobContext.features = new Hashtable();
    return HobContext.features;
  }

  public final static Locale getLocale()
  {
    Locale locale = (Locale) getFeature("locale");
    if (locale == null)
      locale = Locale.getDefault();
    return locale;
  }

  /**
	 * Removes HobExtension from this context.
	 * If there wasn't such an extension, no action is performed.
	 */
  public final static Object removeFeature(String featureName)
  {
    return getFeatures().remove(featureName);
  }

  /**
	 * Sets HobExtension into this context.
	 * If there was such an extension under featureName yet, this extension
	 * will be replaced.
	 */
  public final static Object setFeature(String featureName, Object feature)
  {
    return getFeatures().put(featureName, feature);
  }

  /**
   * Splits spec on "_" into language, country and variant, e.g. "de_DE" gives "de", "DE", "".
   * Tokens after the third are ignored. A null or empty spec stores the default locale.
   */
  public final static Locale setLocale(String spec)
  {
    Locale loc;
    if (spec == null || spec.length() == 0)
      loc = Locale.getDefault();
    else
    {
      String l = "";
      String c = "";
      String v = "";
      StringTokenizer st = new StringTokenizer(spec, "_");
      if (st.hasMoreTokens())
        l = st.nextToken();
      if (st.hasMoreTokens())
        c = st.nextToken();
      if (st.hasMoreTokens())
        v = st.nextToken();
      loc = new Locale(l, c, v);
    }
    return setLocale(loc);
  }

  public final static Locale setLocale(Locale locale)
  {
    // Returns the locale stored before, or null if there was none.
    return (Locale) setFeature("locale", locale);
  }
}
