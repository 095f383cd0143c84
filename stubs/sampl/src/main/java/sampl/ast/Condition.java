// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

/** The while or until condition of a repeat statement. */
public class Condition extends Node {
	public Condition(Expr expr) {
		super(expr.getStart(), expr.getEnd());
	}
}
