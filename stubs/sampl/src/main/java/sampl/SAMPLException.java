// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl;

public class SAMPLException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAMPLException(String message) {
		super(message);
	}
}
