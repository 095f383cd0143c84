// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

import java.util.List;

/** An indexing expression such as {i in S, j in T: i != j}. */
public class Indexing extends Expr {
	private final List<String> parts;
	private final String condition;

	public Indexing(int start, int end, List<String> parts, String condition) {
		super(start, end);
		this.parts = parts;
		this.condition = condition;
	}

	/** The text of each comma-separated part, such as "i in S". */
	public List<String> getParts() {
		return parts;
	}

	public int getNumParts() {
		return parts.size();
	}

	public void format(StringBuilder sb) {
		sb.append('{').append(String.join(", ", parts));
		if (condition != null)
			sb.append(": ").append(condition);
		sb.append('}');
	}
}
