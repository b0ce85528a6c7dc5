package unnamed;

/**
 * Generic descriptor of an item's identification.
 */

public final class Descriptor {

	public byte kind;

	public int code;

	public int count;

	public String label;

	/**
	 * Values are stored as given. CalendarSync reads label as the message ID and code as the event
	 * ID.
	 */
	public Descriptor(byte knd, int cod, int count, String labl) {
		kind = knd;
		code = cod;
		this.count = count;
		label = labl;
	}
}
