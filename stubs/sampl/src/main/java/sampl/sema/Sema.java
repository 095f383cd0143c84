// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.sema;

import java.util.ArrayList;
import java.util.List;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.SAMPLException;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.Indexing;
import sampl.ast.ObjectiveDecl;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;
import sampl.ast.TableDecl;
import sampl.ast.VariableDecl;
import sampl.parser.DeclAction;
import sampl.parser.DeclKind;
import sampl.parser.EmptyAction;
import sampl.parser.IdentifierTable;
import sampl.parser.Token;

/**
 * Parser action that builds the declarations, enters them in the identifier table and hands them
 * to the consumer.
 */
public class Sema extends EmptyAction {
	private final DiagnosticHandler diag;
	private final ASTConsumer consumer;
	private final IdentifierTable identifiers;

	/** @param reserved callers pass null */
	public Sema(DiagnosticHandler diag, ASTConsumer consumer, IdentifierTable identifiers, Object reserved) {
		this.diag = diag;
		this.consumer = consumer;
		this.identifiers = identifiers;
	}

	@Override
	public DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias) {
		return new DeclAction() {
			private Indexing indexing;
			private final List<String> attributes = new ArrayList<>();

			@Override
			public void onIndexing(Indexing indexing) {
				this.indexing = indexing;
			}

			@Override
			public void onAttribute(Token word) {
				attributes.add((String) word.getData());
			}

			@Override
			public void onDeclEnd(int semiPos) throws SAMPLException {
				int s = start.getStartPosition();
				int e = semiPos < 0 ? -1 : semiPos + 1;
				String n = (String) name.getData();
				Decl d;
				switch (kind) {
				case SET: d = new SetDecl(s, e, n, indexing); break;
				case PARAM: d = new ParameterDecl(s, e, n, indexing, attributes.contains("random")); break;
				case VAR: d = new VariableDecl(s, e, n, indexing); break;
				case TABLE: d = new TableDecl(s, e, n, indexing); break;
				case CONSTRAINT: d = new ConstraintDecl(s, e, n, indexing); break;
				default: d = new ObjectiveDecl(s, e, n, indexing, kind == DeclKind.MAXIMIZE);
				}
				if (!identifiers.declare(d))
					diag.diagnostic(new Diagnostic(n + " is already defined", name.getStartPosition()));
				consumer.onDecl(d);
			}
		};
	}

	@Override
	public void onTopLevelStmt(Stmt stmt) {
		consumer.onTopLevelStmt(stmt);
	}

	@Override
	public void onSourceEnd() {
		consumer.onSourcesEnd();
	}
}
