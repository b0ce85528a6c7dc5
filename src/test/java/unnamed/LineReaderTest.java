package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** How a .loc file is split into fields when the buffer is smaller than the file. */
class LineReaderTest {

	private static LineReader reader(String text, int bufferSize) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return new LineReader(new ByteArrayInputStream(bytes), bufferSize, (byte) '\t');
	}

	@Test
	void fieldsSpanningBufferReadsKeepTheirCharacters() throws Exception {
		// With a buffer of 3 bytes, the two bytes of "Ü" fall into two reads.
		LineReader reader = reader("ab\tÜber Zurück\t\tlast", 3);
		reader.fill();
		assertEquals("ab", reader.readString());
		assertEquals("Über Zurück", reader.readString());
		assertEquals("", reader.readString());
		assertEquals("last", reader.readString());
		assertNull(reader.readString());
	}

	@Test
	void anEmptyLastFieldIsNullUnlessADelimiterEndsIt() throws Exception {
		LineReader reader = reader("a\t", 64);
		reader.fill();
		assertEquals("a", reader.readString());
		assertNull(reader.readString());

		reader = reader("a\t\t", 64);
		reader.fill();
		assertEquals("a", reader.readString());
		assertEquals("", reader.readString());
	}

	@Test
	void anEmptyFileIsAnError() throws Exception {
		assertThrows(EOFException.class, () -> reader("", 8).fill());
	}
}
