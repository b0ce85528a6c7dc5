package unnamed;

import java.util.TimerTask;

/**
 * Timer task that asks its owner to refresh.
 */
public final class RefreshTask extends TimerTask
{
	private Refreshable owner = null;
	
	public RefreshTask(Refreshable owner)
	{
		super();

		this.owner = owner;
	}

	public final void run()
	{
		// A null owner makes every run a no-op.
		if(this.owner != null)
		{
			this.owner.refresh();
		}
	}
}
