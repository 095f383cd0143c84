// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.ast;

/** Something a name refers to. */
public interface Referable {
	String getName();
}
