// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

/** A model declaration; start and end span it from its keyword to its semicolon. */
public abstract class Decl extends Node implements Referable {
	private final String name;
	private final Indexing indexing;

	protected Decl(int start, int end, String name, Indexing indexing) {
		super(start, end);
		this.name = name;
		this.indexing = indexing;
	}

	public String getName() {
		return name;
	}

	/** Null when the declaration has no indexing. */
	public Indexing getIndexing() {
		return indexing;
	}
}
