// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;

/** Splits AMPL text into tokens; skips blanks and comments (from # to the line end, and between slash-star and star-slash). */
final class Lexer {
	private static final String[] OPERATORS = { ":=", "..", "<=", ">=", "<>", "!=", "==", "&&", "||", "**",
			">>", "<-", "->", "<", ">", "=", "+", "-", "*", "/", "^", "!", "(", ")", "[", "]", "{", "}", ",",
			";", ":", "&", ".", "~", "$" };

	private final String text;
	private final DiagnosticHandler diag;
	int pos;

	Lexer(String text, DiagnosticHandler diag) {
		this.text = text;
		this.diag = diag;
	}

	private void skipBlanks() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c))
				pos++;
			else if (c == '#') {
				while (pos < text.length() && text.charAt(pos) != '\n')
					pos++;
			} else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				pos = end < 0 ? text.length() : end + 2;
			} else
				return;
		}
	}

	Token next() {
		skipBlanks();
		int start = pos;
		if (pos >= text.length())
			return new Token(TokenKind.EOF, "", start);
		char c = text.charAt(pos);
		if (Character.isLetter(c) || c == '_') {
			if (text.startsWith("s.t.", pos)) {
				pos += 4;
				return new Token(TokenKind.NAME, "s.t.", start);
			}
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
				pos++;
			String word = text.substring(start, pos);
			return new Token(word.equals("data") ? TokenKind.KW_data : TokenKind.NAME, word, start);
		}
		if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
			if (pos + 1 < text.length() && text.charAt(pos) == '.' && text.charAt(pos + 1) != '.')
				for (pos++; pos < text.length() && Character.isDigit(text.charAt(pos));)
					pos++;
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				int mark = pos++;
				if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
					pos++;
				if (pos < text.length() && Character.isDigit(text.charAt(pos)))
					while (pos < text.length() && Character.isDigit(text.charAt(pos)))
						pos++;
				else
					pos = mark;
			}
			return new Token(TokenKind.NUMBER, text.substring(start, pos), start);
		}
		if (c == '\'' || c == '"') {
			for (pos++;; pos++) {
				if (pos >= text.length()) {
					diag.diagnostic(new Diagnostic("unterminated string", start));
					break;
				}
				if (text.charAt(pos) == c) {
					if (pos + 1 < text.length() && text.charAt(pos + 1) == c)
						pos++;
					else {
						pos++;
						break;
					}
				}
			}
			return new Token(TokenKind.STRING, text.substring(start, pos), start);
		}
		for (String op : OPERATORS)
			if (text.startsWith(op, pos)) {
				pos += op.length();
				return new Token(TokenKind.OPERATOR, op, start);
			}
		pos++;
		return new Token(TokenKind.OPERATOR, String.valueOf(c), start);
	}

	/** Reads an unquoted file name: everything from start up to a blank or a semicolon. */
	Token fileName(int start) {
		pos = start;
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != ';')
			pos++;
		return new Token(TokenKind.STRING, text.substring(start, pos), start);
	}

	String text(int start, int end) {
		return text.substring(start, end).replaceAll("\\s+", " ");
	}
}
