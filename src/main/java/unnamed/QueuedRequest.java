/*
 * Queued contact request kept as a fixed binary record. toBytes writes timestamp, action,
 * contactId, flags, targetId and sequence through a DataOutputStream, and readFrom reads them back
 * in the same order, so the two methods must change together. retryCount is not in the record, so
 * readFrom leaves it unchanged.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class QueuedRequest extends BinaryRecord {

	public long timestamp = 0;
	/**
	 * buildRequest reads 0 as Add, 1 as Update and 2 as Delete.
	 */
	public int action = 0;
	public int contactId = -1;
	public byte flags = 0;
	public int targetId = -1;
	public int sequence = -1;
	public int retryCount;

	/**
	 * The record is 8+4+4+1+4+4 = 25 bytes; shorter data makes a read throw partway, and the catch
	 * leaves the fields read so far updated and the rest unchanged.
	 */
	public final void readFrom(byte[] data) {
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(buffer);
		try {
			timestamp = input.readLong();
			action = input.readInt();
			contactId = input.readInt();
			flags = input.readByte();
			targetId = input.readInt();
			sequence = input.readInt();
			input.close();
		} catch (IOException ex) {}
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		byte[] data = null;
		try {
			output.writeLong(timestamp);
			output.writeInt(action);
			output.writeInt(contactId);
			output.writeByte(flags);
			output.writeInt(targetId);
			output.writeInt(sequence);
			output.flush();
			data = buffer.toByteArray();
			output.close();
		} catch (IOException ex) {}
		return data;
	}
}
