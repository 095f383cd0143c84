// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

public class ParameterDecl extends Decl {
	private final boolean random;

	public ParameterDecl(int start, int end, String name, Indexing indexing, boolean random) {
		super(start, end, name, indexing);
		this.random = random;
	}

	public boolean isRandom() {
		return random;
	}
}
