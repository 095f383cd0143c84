// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl;

public interface DiagnosticHandler {
	void diagnostic(Diagnostic d);
}
