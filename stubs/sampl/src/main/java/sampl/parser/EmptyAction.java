// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.parser;

import java.util.List;

import sampl.SAMPLException;
import sampl.ast.Condition;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Option;
import sampl.ast.Stmt;

/**
 * Parser callbacks that do nothing: subclasses override what they need. Positions are source
 * offsets; a semiPos is the offset of the closing semicolon.
 */
public class EmptyAction implements DeclAction {

	/** The target of a display, print or printf: op is ">" or ">>", file the name as written. */
	public static class Redirection {
		public final String op;
		public final String file;

		public Redirection(String op, String file) {
			this.op = op;
			this.file = file;
		}
	}

	/** The subscript of a set in data, such as [1, 'a'] in "set S[1, 'a'] := ...". */
	public static class Subscript {
		public final List<Token> items;

		public Subscript(List<Token> items) {
			this.items = items;
		}
	}

	public DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias) {
		return this;
	}

	@Override
	public void onDeclEnd(int semiPos) throws SAMPLException {
	}

	public void onTopLevelStmt(Stmt stmt) throws SAMPLException {
	}

	public void onSourceEnd() {
	}

	public Stmt onEmptyStmt(Token semi) {
		return Stmt.INVALID;
	}

	public Stmt onJumpStmt(Token keyword, Token loopName, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onIncludeStmt(Token keyword, Expr expr, Token end) {
		return Stmt.INVALID;
	}

	public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onCheckStmt(int checkPos, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt, Stmt elseStmt) {
		return Stmt.INVALID;
	}

	public Stmt onForStmt(int pos, Indexing indexing, Stmt body) {
		return Stmt.INVALID;
	}

	public Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt body, Condition post, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos) {
		return Stmt.INVALID;
	}

	public Stmt onIOStmt(Token keyword, Indexing indexing, List<Expr> exprs, Redirection r, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) {
		return Stmt.INVALID;
	}

	public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos) {
		return Stmt.INVALID;
	}

	public void onSetDataStart(int setPos, Token name, Subscript sub) {
	}

	public void onDataStart(Token keyword, Token name, Token defaultValue) {
	}

	public void onDataStart(Token keyword, Token defaultValue, Token setName, List<Token> paramNames) {
	}

	public void onDataEnd(int semiPos) throws SAMPLException {
	}
}
