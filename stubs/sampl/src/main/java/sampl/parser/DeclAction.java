// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

import sampl.SAMPLException;
import sampl.ast.Indexing;

/** Receives the parts of one declaration, after Action.onDecl has announced it. */
public interface DeclAction {
	default void onIndexing(Indexing indexing) {
	}

	/** A word attribute such as integer, symbolic or random. */
	default void onAttribute(Token word) {
	}

	/** semiPos is -1 when the declaration ends without its semicolon. */
	void onDeclEnd(int semiPos) throws SAMPLException;
}
