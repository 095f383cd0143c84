// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

/** A piece of the parsed text, from start to end (exclusive), as source offsets. */
public class Node {
	private final int start;
	private final int end;

	public Node(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
