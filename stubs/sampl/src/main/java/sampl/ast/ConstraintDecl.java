// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

public class ConstraintDecl extends Decl {
	public ConstraintDecl(int start, int end, String name, Indexing indexing) {
		super(start, end, name, indexing);
	}
}
