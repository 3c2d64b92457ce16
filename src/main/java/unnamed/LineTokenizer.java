package unnamed;

/**
 * Splits text at any of the delimiter characters. nextToken returns null once the text is used up;
 * with returnDelimiters set, each delimiter comes back as a token of its own.
 */
public final class LineTokenizer {
	private String text;
	private String delimiters;
	private boolean returnDelimiters;
	private int position = 0;

	public LineTokenizer(String text, String delimiters, boolean returnDelimiters) {
		this.text = text;
		this.delimiters = delimiters;
		this.returnDelimiters = returnDelimiters;
	}

	private boolean isDelimiter(int index) {
		return delimiters.indexOf(text.charAt(index)) >= 0;
	}

	public final String nextToken() {
		if (!returnDelimiters) {
			while (position < text.length() && isDelimiter(position)) {
				position++;
			}
		}
		if (position >= text.length()) {
			return null;
		}
		int start = position;
		if (isDelimiter(position)) {
			position++;
		} else {
			while (position < text.length() && !isDelimiter(position)) {
				position++;
			}
		}
		return text.substring(start, position);
	}
}
