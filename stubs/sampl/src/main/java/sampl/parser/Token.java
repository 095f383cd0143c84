// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

public final class Token {
	private final TokenKind kind;
	private final String text;
	private final int start;

	Token(TokenKind kind, String text, int start) {
		this.kind = kind;
		this.text = text;
		this.start = start;
	}

	public int getStartPosition() {
		return start;
	}

	/** Offset just after the token. */
	int getEndPosition() {
		return start + text.length();
	}

	public boolean is(TokenKind kind) {
		return this.kind == kind;
	}

	/** The token as written in the source, quotes included for a string. */
	public Object getData() {
		return text;
	}

	String text() {
		return text;
	}
}
