// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

public class Expr extends Node {
	public Expr(int start, int end) {
		super(start, end);
	}
}
