// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

public class ObjectiveDecl extends Decl {
	private final boolean maximization;

	public ObjectiveDecl(int start, int end, String name, Indexing indexing, boolean maximization) {
		super(start, end, name, indexing);
		this.maximization = maximization;
	}

	public boolean isMaximization() {
		return maximization;
	}
}
