// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

public class Stmt extends Node {
	/** Returned by actions that build no statement. */
	public static final Stmt INVALID = new Stmt(-1, -1);

	public Stmt(int start, int end) {
		super(start, end);
	}
}
