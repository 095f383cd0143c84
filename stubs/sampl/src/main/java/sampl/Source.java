// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl;

/** A named piece of AMPL text. */
public final class Source {
	private final String name;
	private final String text;

	private Source(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public static Source newStringSource(String name, String text) {
		return new Source(name, text);
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}
}
