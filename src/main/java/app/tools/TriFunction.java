package app.tools;

/**
 * A function that accepts three arguments and produces a result.
 */
public interface TriFunction {
	/**
     * Applies this function to the given arguments.
     *
     * @param first first function argument
     * @param second second function argument
     * @param third third function argument
     * @return the function result
     * @throws Exception if calculation fails
     */
	Object apply(Object first, Object second, Object third) throws Exception;
}
