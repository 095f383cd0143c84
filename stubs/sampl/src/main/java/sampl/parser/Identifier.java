// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

import sampl.ast.Decl;

/** A name in an IdentifierTable: a keyword or built-in (no declaration) or a declared entity. */
public final class Identifier {
	private final String name;
	private Decl decl;

	Identifier(String name) {
		this.name = name;
	}

	public Decl getDecl() {
		return decl;
	}

	void setDecl(Decl decl) {
		this.decl = decl;
	}

	@Override
	public String toString() {
		return name;
	}
}
