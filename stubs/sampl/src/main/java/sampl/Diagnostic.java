// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl;

/** A syntax or semantic error at a character offset of the parsed source. */
public final class Diagnostic {
	private final String message;
	private final int position;

	public Diagnostic(String message, int position) {
		this.message = message;
		this.position = position;
	}

	public String getMessage() {
		return message;
	}

	public int getPosition() {
		return position;
	}
}
