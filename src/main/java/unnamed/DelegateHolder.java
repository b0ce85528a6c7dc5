/*
 * Callback implementation whose public delegate field holds another Callback for callers to set.
 */
package unnamed;

public final class DelegateHolder implements Callback {

	public Callback delegate;
}
