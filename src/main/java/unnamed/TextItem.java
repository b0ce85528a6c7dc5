/*
 * Final BaseItem subclass adding nothing; both constructors pass straight through.
 */
package unnamed;

public final class TextItem extends BaseItem
{
	public TextItem()
	{
		super();
	}

	public TextItem(String content)
	{
		super(content);
	}
}
