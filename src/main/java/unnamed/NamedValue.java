package unnamed;

/**
 * Named value holder; only the name is kept.
 */
public final class NamedValue
{

	public String name;

	/**
	 * Create a new pair.
	 *
	 * @param key
	 *            the name
	 * @param value
	 *            the value (not stored)
	 */
	public NamedValue(String key, String value)
	{
		// The value argument is discarded. Only the key is kept.
		name = key;

	}

}
