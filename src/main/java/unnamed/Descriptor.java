/*
 * Mutable holder of four public fields, all set together by its single constructor; it has no
 * behavior.
 */
package unnamed;

/**
 * Generic descriptor of an item's identification.
 */

public final class Descriptor {

	public byte kind;

	public int code;

	public int count;

	public String label;

	public Descriptor(byte kind, int code, int count, String label) {
		this.kind = kind;
		this.code = code;
		this.count = count;
		this.label = label;
	}
}
