package renmetro;

import java.io.IOException;
import java.io.InputStreamReader;

final class TextFileReader {
	private boolean ready;
	private char[] lineBuffer;
	private int length;
	private InputStreamReader reader;

	// Opens a packaged text resource for line-by-line reading (lines are decoded from UTF-8 when read).
	TextFileReader(String path) {
		try {
			// A missing resource gives a null stream, and the reader constructor then throws. That
			// leaves ready false and lineBuffer null, so readLine returns null.
			reader = new InputStreamReader(this.getClass().getResourceAsStream(path));
		} catch (Exception e) {
			System.out.println("ERR: Unable to load file  " + path);
			e.printStackTrace();
			return;
		}
		ready = true;
		length = 0;
		lineBuffer = new char[1024];
	}

	// Reports whether the input stream opened successfully and is still readable.
	public final boolean isReady() {
		return ready;
	}

	// Resets the output buffer between read operations.
	private final void clearBuffer() {
		length = 0;

		for(int i = 0; i < 1024; ++i) {
			lineBuffer[i] = 0;
		}

	}

	// Reads the next non-empty line, handling CR/LF variants from packaged text files.
	public final String readLine() {
		String what = null;

		if(ready) {
			try {
				this.clearBuffer();
				int l;
				// Skips leading CR and LF, so blank lines are never returned. A null result means
				// end of stream, or a read error before any character.
				for(l = reader.read(); l == 13 || l == 10; l = reader.read()) {
				}

				while(l != -1 && l != 13 && l != 10) {
					lineBuffer[length++] = (char)l;

					// Stops at 1023 characters so the terminator at index length still fits in the
					// 1024 buffer. The rest of a longer line comes back on the next call.
					if(length == 1023) {
						break;
					}

					l = reader.read();
				}
			} catch(IOException e) {
				System.out.println("exception!!!!!!!!!");
			}

			if(length > 0) {
				lineBuffer[length] = 0;
				what = new String(lineBuffer, 0, length);
				// getBytes() turns the read chars back into bytes, so this relies on the default
				// encoding keeping each byte as one char.
				what = decodeUtf8(what.getBytes());
			}
		}

		return what;
	}

	// Converts raw UTF-8 bytes into a Java String while dropping the optional BOM.
	static final String decodeUtf8(byte[] bytes) {
		int len = bytes.length;
		// Every char takes at least one byte, so len chars is always enough room.
		char[] out = new char[len];
		int outPos = 0;
		for (int in = 0; in < len; in++) {
			int first = bytes[in] & 0xff;
			int codePoint;

			if(first < 0x80) {
				codePoint = first;
			} else if(first < 0xE0) {
				codePoint = ((first & 0x1F) << 6) | (bytes[++in] & 0x3F);
			} else {
				// Any lead byte of 0xE0 or above is read as a three-byte sequence. A sequence cut
				// off at the end of the array throws ArrayIndexOutOfBoundsException.
				codePoint = ((first & 0xF) << 12) | ((bytes[++in] & 0x3F) << 6) | (bytes[++in] & 0x3F);
			}

			if(codePoint != 65279 && codePoint != 0) {
				out[outPos++] = (char)codePoint;
			}
		}
		return new String(out, 0, outPos);
	}

	// Closes the packaged text file stream once reading is complete.
	public final void close() {
		if(null != reader) {
			try {
				reader.close();
			} catch (IOException e) {
			}

			reader = null;
			ready = false;
		}

	}
}
