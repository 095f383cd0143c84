// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl;

public final class Util {
	private Util() {
	}

	/**
	 * Returns an AMPL string literal for s: single quotes, with each quote inside doubled. Newlines
	 * are kept as they are, since the lexer reads them back as part of the string.
	 */
	public static String quote(String s) {
		return "'" + s.replace("'", "''") + "'";
	}

	/** Reads back a literal written by quote, or one in double quotes. */
	public static String unquote(String literal) {
		char q = literal.charAt(0);
		int end = literal.length() > 1 && literal.charAt(literal.length() - 1) == q ? literal.length() - 1 : literal.length();
		return literal.substring(1, end).replace("" + q + q, "" + q);
	}
}
