/*
 * Checks that TextStrings returns each line of text.txt by its index, and that TextFileReader
 * skips blank lines, drops a byte order mark and decodes UTF-8.
 */
package renmetro;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class TextTest {
	@Test
	public void everyLineOfTextTxtIsReadAsUtf8ByItsIndex() throws Exception {
		BufferedReader file = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/text.txt"), "UTF-8"));
		for(int i = 0; i < 144; i++) {
			String line = file.readLine();
			assertFalse(line.length() == 0);
			assertEquals(line, TextStrings.getText(i));
		}
		assertNull(file.readLine());
		// Index 144 is one past the 144 lines the file holds, and it yields the fixed string
		// Dummy.
		assertEquals("Dummy", TextStrings.getText(144));
	}

	@Test
	public void theReaderSkipsBlankLinesAndEveryLineEndDropsTheByteOrderMarkAndDecodesUtf8() {
		TextFileReader reader = new TextFileReader("/lines.txt");
		assertTrue(reader.isReady());
		assertEquals("First", reader.readLine());
		assertEquals("Second", reader.readLine());
		assertEquals("Third", reader.readLine());
		assertEquals("Caf\u00e9 \u20ac5", reader.readLine());
		assertNull(reader.readLine());
		reader.close();
		assertFalse(reader.isReady());
		// A missing resource gives null instead of throwing.
		assertNull(new TextFileReader("/missing.txt").readLine());
	}
}
