// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.SAMPLException;
import sampl.Source;
import sampl.ast.Condition;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Option;
import sampl.ast.Stmt;

/**
 * Recursive-descent parser for AMPL models, data and scripts. It reports what it reads to an
 * EmptyAction (or a Sema) as it goes. A syntax error goes to the DiagnosticHandler and parsing goes
 * on after the next semicolon.
 */
public class Parser {

	private static class SyntaxError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int pos;

		SyntaxError(String message, int pos) {
			super(message);
			this.pos = pos;
		}
	}

	private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("solve", "reset", "cd", "shell",
			"expand", "show", "write", "read", "close", "drop", "restore", "fix", "unfix", "objective", "update",
			"purge", "delete", "redeclare", "quit", "end", "exit", "xref", "remove", "load", "unload", "environ",
			"solution", "reload", "call", "csvdisplay", "_display"));
	private static final Set<String> ATTRIBUTES = new HashSet<>(Arrays.asList("integer", "binary", "symbolic",
			"ordered", "circular", "random", "logical", "reversed", "IN", "OUT", "INOUT"));
	private static final Set<String> VALUE_ATTRIBUTES = new HashSet<>(Arrays.asList(":=", "=", "<", "<=", ">",
			">=", "==", "!=", "<>", "default", "in", "within", "dimen", "coeff", "cover", "obj", "from", "to",
			"suffix", "by"));
	private static final Set<String> ITERATED = new HashSet<>(Arrays.asList("sum", "prod", "max", "min",
			"union", "inter", "setof", "exists", "forall", "count", "card"));
	private static final List<List<String>> BINARY = Arrays.asList(Arrays.asList("or", "||"),
			Arrays.asList("and", "&&"), Arrays.asList("<", "<=", "=", "==", "!=", "<>", ">=", ">"),
			Arrays.asList("in", "within"), Arrays.asList("union", "diff", "symdiff", "&"), Arrays.asList("inter"),
			Arrays.asList("cross"), Arrays.asList("..", "by"), Arrays.asList("+", "-", "less"),
			Arrays.asList("*", "/", "div", "mod"), Arrays.asList("^", "**"));
	private static final int MULTIPLICATIVE = 9;

	private final EmptyAction action;
	private final IdentifierTable identifiers;
	private final DiagnosticHandler diag;
	private boolean skipLists;
	private Lexer lexer;
	private Token tok;
	private int prevEnd;
	private boolean dataMode;
	/** Inside display, print and printf a bare > starts the redirection instead of comparing. */
	private boolean inIO;

	public Parser(EmptyAction action, IdentifierTable identifiers, DiagnosticHandler diag) {
		this.action = action;
		this.identifiers = identifiers;
		this.diag = diag;
	}

	/** Data lists are then skipped up to their semicolon instead of being checked item by item. */
	public void setSkipLists() {
		skipLists = true;
	}

	/**
	 * Parses the whole source; isData starts in data mode. An exception thrown by the action ends
	 * the parse and propagates.
	 */
	public void parse(Source source, boolean isData) throws SAMPLException {
		lexer = new Lexer(source.getText(), diag);
		dataMode = isData;
		next();
		while (!tok.is(TokenKind.EOF)) {
			try {
				if (dataMode)
					dataStatement();
				else
					topLevel();
			} catch (SyntaxError e) {
				diag.diagnostic(new Diagnostic(e.getMessage(), e.pos));
				while (!tok.is(TokenKind.EOF) && !isOp(";"))
					next();
				next();
			}
		}
		action.onSourceEnd();
	}

	// ---------------------------------------------------------------- tokens

	private Token next() {
		Token t = tok;
		if (t != null)
			prevEnd = t.getEndPosition();
		tok = lexer.next();
		return t;
	}

	private boolean isOp(String op) {
		return tok.is(TokenKind.OPERATOR) && tok.text().equals(op);
	}

	private boolean isWord(String word) {
		return (tok.is(TokenKind.NAME) || tok.is(TokenKind.KW_data)) && tok.text().equals(word);
	}

	private String word() {
		return tok.is(TokenKind.NAME) || tok.is(TokenKind.KW_data) ? tok.text() : "";
	}

	private SyntaxError error(String message) {
		return new SyntaxError(tok.is(TokenKind.EOF) ? message + " at end of input" : message, tok.getStartPosition());
	}

	private Token expect(String op) {
		if (!isOp(op))
			throw error("expected \"" + op + "\"");
		return next();
	}

	private Token expectName() {
		if (!tok.is(TokenKind.NAME) || IdentifierTable.KEYWORDS.contains(tok.text()))
			throw error("expected a name");
		return next();
	}

	private int semicolon() {
		return expect(";").getStartPosition();
	}

	// ---------------------------------------------------------------- model

	private void topLevel() throws SAMPLException {
		Token start = tok;
		String w = word();
		DeclKind kind = null;
		switch (w) {
		case "set": kind = DeclKind.SET; break;
		case "param": kind = DeclKind.PARAM; break;
		case "var": kind = DeclKind.VAR; break;
		case "minimize": kind = DeclKind.MINIMIZE; break;
		case "maximize": kind = DeclKind.MAXIMIZE; break;
		case "table": kind = DeclKind.TABLE; break;
		case "s.t.": kind = DeclKind.CONSTRAINT; break;
		case "subject": case "subj":
			next();
			if (!isWord("to"))
				throw error("expected \"to\"");
			kind = DeclKind.CONSTRAINT;
			break;
		default:
			if (tok.is(TokenKind.NAME) && !IdentifierTable.KEYWORDS.contains(w) && !COMMANDS.contains(w)) {
				// A bare constraint: name [alias] [indexing] [:= init] : body;
				declaration(DeclKind.CONSTRAINT, start);
				return;
			}
			action.onTopLevelStmt(statement());
			return;
		}
		next();
		declaration(kind, start);
	}

	private void declaration(DeclKind kind, Token start) throws SAMPLException {
		Token name = expectName();
		Token alias = tok.is(TokenKind.STRING) ? next() : null;
		DeclAction decl = action.onDecl(kind, start, name, alias);
		if (isOp("{"))
			decl.onIndexing(indexing());
		if (start == name && !isOp(":") && !isOp(":="))
			throw error("syntax error");
		while (!isOp(";")) {
			if (tok.is(TokenKind.EOF)) {
				diag.diagnostic(new Diagnostic("missing ;", tok.getStartPosition()));
				decl.onDeclEnd(-1);
				return;
			}
			if (kind == DeclKind.TABLE) {
				skipBalanced();
				break;
			}
			if (isOp(",")) {
				next();
			} else if (isOp(":") || VALUE_ATTRIBUTES.contains(tok.is(TokenKind.STRING) ? "" : tok.text())) {
				next();
				expr();
			} else if (tok.is(TokenKind.NAME) && ATTRIBUTES.contains(tok.text())) {
				decl.onAttribute(next());
			} else
				throw error("syntax error");
		}
		decl.onDeclEnd(semicolon());
	}

	/** Skips tokens, over nested brackets, up to the semicolon that ends the statement. */
	private void skipBalanced() {
		int depth = 0;
		while (!tok.is(TokenKind.EOF) && (depth > 0 || !isOp(";"))) {
			if (isOp("(") || isOp("[") || isOp("{"))
				depth++;
			else if (isOp(")") || isOp("]") || isOp("}"))
				depth--;
			next();
		}
	}

	// ---------------------------------------------------------------- expressions

	private Indexing indexing() {
		int start = expect("{").getStartPosition();
		List<String> parts = new ArrayList<>();
		String condition = null;
		boolean io = inIO;
		inIO = false;
		if (!isOp("}")) {
			do {
				if (!parts.isEmpty())
					next();
				Expr part = expr();
				parts.add(lexer.text(part.getStart(), part.getEnd()));
			} while (isOp(","));
			if (isOp(":")) {
				next();
				Expr c = expr();
				condition = lexer.text(c.getStart(), c.getEnd());
			}
		}
		expect("}");
		inIO = io;
		return new Indexing(start, prevEnd, parts, condition);
	}

	private Expr expr() {
		return binary(0);
	}

	private void exprList() {
		expr();
		while (isOp(",")) {
			next();
			expr();
		}
	}

	private int precedence() {
		String t = tok.is(TokenKind.STRING) || tok.is(TokenKind.NUMBER) ? "" : tok.text();
		if (inIO && (t.equals(">") || t.equals(">>")))
			return -1;
		for (int i = 0; i < BINARY.size(); i++)
			if (BINARY.get(i).contains(t))
				return i;
		if (t.equals("not"))
			return 3; // not in
		return -1;
	}

	private Expr binary(int min) {
		int start = tok.getStartPosition();
		Expr left = unary();
		for (int prec = precedence(); prec >= min; prec = precedence()) {
			if (isWord("not"))
				next();
			next();
			// ^ is right associative, the others left
			binary(prec == BINARY.size() - 1 ? prec : prec + 1);
			left = new Expr(start, prevEnd);
		}
		return left;
	}

	private Expr unary() {
		int start = tok.getStartPosition();
		if (isOp("-") || isOp("+") || isOp("!") || isWord("not")) {
			next();
			unary();
			return new Expr(start, prevEnd);
		}
		return primary();
	}

	private Expr primary() {
		int start = tok.getStartPosition();
		if (tok.is(TokenKind.NUMBER) || tok.is(TokenKind.STRING)) {
			next();
		} else if (isOp("(")) {
			boolean io = inIO;
			inIO = false;
			next();
			exprList();
			expect(")");
			inIO = io;
		} else if (isOp("{")) {
			indexing();
		} else if (isWord("if")) {
			next();
			expr();
			if (!isWord("then"))
				throw error("expected \"then\"");
			next();
			expr();
			if (isWord("else")) {
				next();
				expr();
			}
		} else if (tok.is(TokenKind.NAME) && ITERATED.contains(tok.text())) {
			next();
			if (isOp("{")) {
				indexing();
				binary(MULTIPLICATIVE);
			} else
				arguments();
		} else if (tok.is(TokenKind.NAME) && (!IdentifierTable.KEYWORDS.contains(tok.text()) || isWord("Infinity"))
				|| isOp("$")) {
			if (isOp("$"))
				next();
			next();
			if (isOp("("))
				arguments();
			while (isOp("[") || isOp(".")) {
				if (next().text().equals(".")) {
					expectName();
					continue;
				}
				boolean io = inIO;
				inIO = false;
				exprList();
				expect("]");
				inIO = io;
			}
		} else
			throw error("syntax error");
		return new Expr(start, prevEnd);
	}

	private void arguments() {
		boolean io = inIO;
		inIO = false;
		expect("(");
		if (!isOp(")")) {
			exprList();
		}
		expect(")");
		inIO = io;
	}

	/** A file name: a string, a parenthesized expression or the unquoted text up to a blank. */
	private Expr fileName() {
		int start = tok.getStartPosition();
		if (isOp("("))
			return primary();
		if (!tok.is(TokenKind.STRING))
			tok = lexer.fileName(start);
		next();
		return new Expr(start, prevEnd);
	}

	// ---------------------------------------------------------------- statements

	private Stmt statement() throws SAMPLException {
		Token keyword = tok;
		int pos = keyword.getStartPosition();
		if (isOp(";"))
			return action.onEmptyStmt(next());
		if (isOp("{")) {
			next();
			List<Stmt> stmts = new ArrayList<>();
			while (!isOp("}")) {
				if (tok.is(TokenKind.EOF))
					throw error("expected \"}\"");
				stmts.add(statement());
			}
			return action.onCompoundStmt(pos, stmts, next().getStartPosition());
		}
		String w = word();
		switch (w) {
		case "include": {
			next();
			if (isOp(";") || tok.is(TokenKind.EOF))
				throw error("expected a file name");
			int start = tok.getStartPosition();
			Token end = tok.is(TokenKind.STRING) ? tok : lexer.fileName(start);
			tok = end;
			next();
			return action.onIncludeStmt(keyword, new Expr(start, prevEnd), end);
		}
		case "model": case "data": case "commands": {
			next();
			Expr file = isOp(";") ? null : fileName();
			int semi = semicolon();
			if (file == null && !w.equals("commands"))
				dataMode = w.equals("data");
			return action.onBasicStmt(keyword, null, file, semi);
		}
		case "option": {
			next();
			List<Option> options = new ArrayList<>();
			do {
				if (isOp(","))
					next();
				int start = tok.getStartPosition();
				expectName();
				if (!isOp(",") && !isOp(";"))
					expr();
				options.add(new Option(start, prevEnd));
			} while (isOp(","));
			return action.onOptionStmt(pos, options, semicolon());
		}
		case "let": {
			next();
			Indexing ix = isOp("{") ? indexing() : null;
			Expr lhs = expr();
			expect(":=");
			Expr rhs = expr();
			return action.onLetStmt(pos, ix, lhs, rhs, semicolon());
		}
		case "if": {
			next();
			Expr cond = expr();
			if (!isWord("then"))
				throw error("expected \"then\"");
			next();
			Stmt thenStmt = statement();
			Stmt elseStmt = null;
			if (isWord("else")) {
				next();
				elseStmt = statement();
			}
			return action.onIfStmt(pos, cond, thenStmt, elseStmt);
		}
		case "for": {
			next();
			Indexing ix = indexing();
			return action.onForStmt(pos, ix, statement());
		}
		case "repeat": {
			next();
			Condition pre = condition();
			if (!isOp("{"))
				throw error("expected \"{\"");
			Stmt body = statement();
			Condition post = condition();
			int semi = isOp(";") ? semicolon() : prevEnd - 1;
			return action.onRepeatStmt(pos, pre, body, post, semi);
		}
		case "display": case "print": case "printf": {
			next();
			inIO = true;
			try {
				Indexing ix = null;
				List<Expr> exprs = new ArrayList<>();
				if (isOp("{")) {
					ix = indexing();
					if (isOp(":"))
						next();
					else if (isOp(";") || isOp(",") || isOp(">") || isOp(">>")) {
						exprs.add(ix);
						ix = null;
					}
				}
				while (!isOp(";") && !isOp(">") && !isOp(">>")) {
					if (!exprs.isEmpty() || isOp(","))
						expect(",");
					exprs.add(expr());
				}
				EmptyAction.Redirection r = null;
				if (!isOp(";")) {
					String op = next().text();
					Expr file = fileName();
					r = new EmptyAction.Redirection(op, lexer.text(file.getStart(), file.getEnd()));
				}
				return action.onIOStmt(keyword, ix, exprs, r, semicolon());
			} finally {
				inIO = false;
			}
		}
		case "problem": {
			next();
			int start = tok.getStartPosition();
			expectName();
			Expr ref = new Expr(start, prevEnd);
			skipBalanced();
			return action.onProblemStmt(pos, ref, semicolon());
		}
		case "check": {
			next();
			if (isOp("{"))
				indexing();
			if (isOp(":"))
				next();
			exprList();
			return action.onCheckStmt(pos, semicolon());
		}
		case "break": case "continue": {
			next();
			Token loop = tok.is(TokenKind.NAME) ? next() : null;
			return action.onJumpStmt(keyword, loop, semicolon());
		}
		case "read": case "write":
			next();
			if (isWord("table")) {
				int tablePos = next().getStartPosition();
				Expr ref = primary();
				return action.onTableIOStmt(keyword, tablePos, ref, semicolon());
			}
			skipBalanced();
			return action.onBasicStmt(keyword, null, null, semicolon());
		default:
			if (!COMMANDS.contains(w))
				throw error("syntax error");
			next();
			skipBalanced();
			return action.onBasicStmt(keyword, null, null, semicolon());
		}
	}

	private Condition condition() {
		if (!isWord("while") && !isWord("until"))
			return null;
		next();
		return new Condition(expr());
	}

	// ---------------------------------------------------------------- data

	private void dataStatement() throws SAMPLException {
		Token keyword = tok;
		if (isWord("set")) {
			next();
			Token name = expectName();
			EmptyAction.Subscript sub = null;
			if (isOp("[")) {
				next();
				List<Token> items = new ArrayList<>();
				while (!isOp("]")) {
					if (tok.is(TokenKind.EOF) || isOp(";"))
						throw error("expected \"]\"");
					if (!isOp(","))
						items.add(tok);
					next();
				}
				next();
				sub = new EmptyAction.Subscript(items);
			}
			action.onSetDataStart(keyword.getStartPosition(), name, sub);
		} else if (isWord("param") || isWord("var")) {
			next();
			Token defaultValue = null;
			if (isWord("default")) {
				next();
				defaultValue = next();
			}
			if (isOp(":")) {
				next();
				Token setName = null;
				List<Token> names = new ArrayList<>();
				while (!isOp(":=")) {
					if (isOp(":") && setName == null && names.size() == 1) {
						setName = names.remove(0);
						next();
					} else if (isOp(","))
						next();
					else
						names.add(expectName());
				}
				action.onDataStart(keyword, defaultValue, setName, names);
			} else {
				Token name = expectName();
				if (isWord("default")) {
					next();
					defaultValue = next();
				}
				action.onDataStart(keyword, name, defaultValue);
			}
		} else {
			action.onTopLevelStmt(statement());
			return;
		}
		while (!isOp(";")) {
			if (tok.is(TokenKind.EOF)) {
				diag.diagnostic(new Diagnostic("missing ;", tok.getStartPosition()));
				action.onDataEnd(-1);
				return;
			}
			if (!skipLists && !tok.is(TokenKind.NUMBER) && !tok.is(TokenKind.STRING)
					&& !(tok.is(TokenKind.NAME) && !isWord("set") && !isWord("param"))
					&& !Arrays.asList(":", ":=", "(", ")", "[", "]", "*", ",", "-", "+").contains(tok.text()))
				throw error("syntax error in data");
			next();
		}
		action.onDataEnd(semicolon());
	}
}
