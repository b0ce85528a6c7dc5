/*
 * Adds nothing to BaseScreen; the empty constructor only runs BaseScreen's.
 */
package unnamed;

public class BaseComponent extends BaseScreen
{
	public BaseComponent()
	{
	}
}
