// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

public enum TokenKind {
	NAME, NUMBER, STRING, OPERATOR, EOF,
	/** The word "data", which switches to data mode. */
	KW_data
}
