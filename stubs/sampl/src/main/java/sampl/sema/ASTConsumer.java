// Stand-in for the sampl AMPL parser library, which no registry serves: written for this IDE from its callers.
package sampl.sema;

import sampl.Source;
import sampl.ast.Decl;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;

/** Receives what Sema builds. */
public interface ASTConsumer {
	void onDecl(Decl d);

	void onTopLevelStmt(Stmt s);

	void onSourceSwitch(Source s);

	void onSourcesEnd();

	void onDataStart(SetDecl decl, Object key);

	void onDataStart(ParameterDecl[] decls);

	void onKey(Object key);

	void onData(Object value);

	void onData(Object key, Object value, int index);

	void onDefaultData(Object value);
}
