/*
 * Checks that of_encode_2 changes its input's leading characters yet of_decode_2 restores it, and
 * that a changed final digit makes decoding return empty.
 */
package corp.edi.bosstool.ActLibrary;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ActToolTest {
	private final ActTool tool = new ActTool();

	@Test
	public void decodeGivesEncodedTextBack() {
		String text = "0123456789ZYXABC";
		String encoded = tool.of_encode_2(text);
		assertNotEquals(text, encoded.substring(0, text.length()));
		assertEquals(text, tool.of_decode_2(encoded));
	}

	@Test
	public void wrongCheckDigitGivesEmpty() {
		String encoded = tool.of_encode_2("A1B2C3");
		int check = encoded.charAt(encoded.length() - 1) - '0';
		// (check + 1) % 10 always yields a different digit, e.g. 9 becomes 0.
		assertEquals("", tool.of_decode_2(encoded.substring(0, encoded.length() - 1) + (check + 1) % 10));
	}
}
