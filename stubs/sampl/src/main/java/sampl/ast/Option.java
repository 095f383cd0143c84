// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

/** One name and optional value of an option statement. */
public class Option extends Node {
	public Option(int start, int end) {
		super(start, end);
	}
}
