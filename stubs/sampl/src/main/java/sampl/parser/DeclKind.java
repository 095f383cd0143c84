// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

public enum DeclKind {
	SET, PARAM, VAR, MINIMIZE, MAXIMIZE, CONSTRAINT, TABLE
}
