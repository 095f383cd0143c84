// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sampl.ast.Decl;

/** AMPL's reserved words and built-in names, and the names declared through Sema. */
public final class IdentifierTable {
	static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("set", "param", "var", "minimize",
			"maximize", "subject", "s.t.", "subj", "table", "data", "model", "commands", "include", "option",
			"let", "if", "then", "else", "for", "repeat", "while", "until", "display", "print", "printf",
			"solve", "reset", "problem", "check", "break", "continue", "in", "within", "default", "dimen",
			"integer", "binary", "symbolic", "ordered", "circular", "random", "union", "inter", "diff",
			"symdiff", "cross", "setof", "by", "and", "or", "not", "div", "mod", "less", "Infinity"));
	static final List<String> BUILTINS = Arrays.asList("sum", "prod", "max", "min", "count", "exists",
			"forall", "abs", "ceil", "floor", "round", "trunc", "sqrt", "exp", "log", "log10", "sin", "cos",
			"tan", "atan", "card", "first", "last", "next", "prev", "member", "ord", "sprintf", "sub", "gsub",
			"substr", "length", "match", "num", "ctime", "time", "Uniform", "Normal");

	private final Map<String, Identifier> map = new HashMap<>();
	private final boolean shared;

	/**
	 * @param shared true when the table outlives one parse (the editor's partitioners share one): a
	 *               name declared again then takes the new declaration without an error.
	 */
	public IdentifierTable(boolean shared) {
		this.shared = shared;
		for (String k : KEYWORDS)
			map.put(k, new Identifier(k));
		for (String k : BUILTINS)
			map.put(k, new Identifier(k));
	}

	public Map<String, Identifier> getMap() {
		return map;
	}

	/** Enters d under its name; returns false when the name is already declared and the table is not shared. */
	public boolean declare(Decl d) {
		Identifier id = map.computeIfAbsent(d.getName(), Identifier::new);
		if (KEYWORDS.contains(d.getName()) || (id.getDecl() != null && !shared))
			return false;
		id.setDecl(d);
		return true;
	}
}
