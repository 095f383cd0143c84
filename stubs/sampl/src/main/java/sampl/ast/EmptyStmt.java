// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

public class EmptyStmt extends Stmt {
	public EmptyStmt(int semiPos) {
		super(semiPos, semiPos);
	}
}
