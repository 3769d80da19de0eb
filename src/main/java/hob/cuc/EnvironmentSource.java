package hob.cuc;

/** Where a session reads environment variables. */
public interface EnvironmentSource {

  /** null when the variable is not set. */
  String getEnvironmentValue (String name);
}
