package renmetro;

final class TextStrings {
	static String[] lines = null;
	static boolean loaded = false;

	// Allocates the cache for up to 144 text lines.
	TextStrings() {
		lines = new String[144];
	}

	// Loads all packaged text lines into a cache so they can be retrieved by identifier.
	public static final void loadText() {
		if(null == lines) {
			lines = new String[144];
		}

		TextFileReader scanner;
		if((scanner = new TextFileReader("/text.txt")).isReady()) {
			int i = 0;

			for(String line = scanner.readLine(); line != null; line = scanner.readLine()) {
				// Lines beyond 144 are still read but discarded.
				if(i < 144) {
					lines[i++] = line;
				}
			}

			scanner.close();
			// loaded is set only when the file opened, so getText retries loading on every call
			// otherwise.
			loaded = true;
		}

	}

	// Returns a previously loaded text line by index, falling back to a placeholder when out of range.
	public static final String getText(int index) {
		if(!loaded) {
			loadText();
		}

		// An index below 144 that was never filled returns null. A negative index throws.
		return index < lines.length?lines[index]:"Dummy";
	}
}
