/*
 * Splits a document into partitions by running the language parser over it and turning each
 * top-level declaration, statement or data block into one typed position, either the default type
 * or DATA_CONTENT_TYPE. The inner Action receives parser callbacks, tracks the current statement's
 * start and end in partitionStart and partitionEnd, and calls addPartition when a unit closes.
 * initialize parses the whole document once. documentChanged2 widens each edit back to a partition
 * boundary, drops and shifts old positions, then reparses from there; addPartition compares each
 * new partition with the old ones held in cachedPositions and stops the parse with CancelParse
 * once one matches exactly. fEndOffset records where that reparse stopped and bounds the region
 * returned.
 */
package com.velmelix.ide.editors;

import com.velmelix.ide.Log;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.rules.FastPartitioner;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.SAMPLException;
import sampl.Source;
import sampl.ast.Condition;
import sampl.ast.EmptyStmt;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.Option;
import sampl.ast.Stmt;
import sampl.parser.DeclAction;
import sampl.parser.DeclKind;
import sampl.parser.EmptyAction;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.parser.Token;
import sampl.parser.TokenKind;

/**
 * The document partitioner.
 */
public class Partitioner extends FastPartitioner {
	/**
	 * Parser callback receiver and silent diagnostic handler in one, so a single instance serves
	 * both roles in parse.
	 */
	private class Action extends EmptyAction implements DiagnosticHandler {
		/**
		 * True while the current top-level statement has already recorded a range that nested
		 * statements should widen.
		 */
		private boolean parsingStmt;

		/**
		 * Grows the statement range to cover start through end inclusive. For start 10 and end 15
		 * the first call sets the range to 10 up to 16; a later nested call with 8 and 12 widens
		 * it to 8 up to 16. An end of -1 collapses to a one-character range at start.
		 */
		private void handleStmt(int start, int end) {
			if(end == -1) end = start;
			end++;
			if (!parsingStmt) {
				parsingStmt = true;
				partitionStart = start;
				partitionEnd = end;
			} 
			else {
				if (start < partitionStart) partitionStart = start;
				if (end > partitionEnd) partitionEnd = end;
			}
		}
		
		/**
		 * Reaching the end of the source means nothing matched, so the reparse is treated as
		 * covering the rest of the document.
		 */
		@Override
		public void onSourceEnd() {
			//make sure we do the full sources.
			fEndOffset=fDocument.getLength();
		}

		/**
		 * A declaration resets the statement range; its start is kept until onDeclEnd supplies the
		 * end.
		 */
		public DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias) {
			parsingStmt = false;
			partitionStart = start.getStartPosition();
			return this;
		}

		@Override
		public void onDeclEnd(int semiPos) throws SAMPLException {
			// Without a semicolon no partition is added for the declaration.
			if(semiPos == -1) return;
			partitionEnd = semiPos + 1;
			// Parser positions count from the start of the parsed text, so regionOffset turns them
			// into document offsets: parsing from 100, start 5 and semicolon 12 give a partition
			// at 105 of length 8.
			addPartition(regionOffset + partitionStart, partitionEnd
					- partitionStart, IDocument.DEFAULT_CONTENT_TYPE);
		}

		@Override
		public void onTopLevelStmt(Stmt stmt) throws SAMPLException {
			// The range built by handleStmt becomes one partition, typed as data only when the
			// statement was a data statement.
			addPartition(regionOffset + partitionStart, partitionEnd
					- partitionStart, stmt == DATA_STMT ? DATA_CONTENT_TYPE
					: IDocument.DEFAULT_CONTENT_TYPE);
			parsingStmt = false;
		}

		@Override
		public Stmt onEmptyStmt(Token semi) {
			int pos = semi.getStartPosition();
			handleStmt(pos, pos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onJumpStmt(Token keyword, Token loopName, int semiPos) {
			handleStmt(keyword.getStartPosition(), semiPos);
			return Stmt.INVALID;
		}

		/**
		 * Marker object returned by onBasicStmt so onTopLevelStmt can tell a data statement by
		 * identity.
		 */
		private final Stmt DATA_STMT = new EmptyStmt(-1);

		@Override
		public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename,
				int semiPos) {
			handleStmt(keyword.getStartPosition(), semiPos);
			return keyword.is(TokenKind.KW_data) ? DATA_STMT : Stmt.INVALID;
		}

		@Override
		public Stmt onIncludeStmt(Token keyword, Expr expr, Token end) {
			int endPos = end.getStartPosition();
			// For a quoted name the end becomes the last character of the string, using the token
			// data's length.
			if (end.is(TokenKind.STRING))
				endPos += ((String) end.getData()).length() - 1;
			handleStmt(keyword.getStartPosition(), endPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) {
			handleStmt(optionPos, semiPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onCheckStmt(int checkPos, int semiPos) {
			handleStmt(checkPos, semiPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) {
			handleStmt(letPos, semiPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt,
				Stmt elseStmt) {
			// Only the keyword position is recorded here; the nested statements report their own
			// ranges, which widen it.
			handleStmt(ifPos, ifPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onForStmt(int pos, Indexing indexing, Stmt body) {
			handleStmt(pos, pos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt body, Condition post, int semiPos) {
			handleStmt(repeatPos, semiPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts,
				int rbracePos) {
			handleStmt(lbracePos, rbracePos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onIOStmt(Token keyword, Indexing indexing, List<Expr> exprs, Redirection r, int semiPos) {
			handleStmt(keyword.getStartPosition(), semiPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) {
			handleStmt(problemPos, semiPos);
			return Stmt.INVALID;
		}

		@Override
		public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos) {
			handleStmt(keyword.getStartPosition(), semiPos);
			return Stmt.INVALID;
		}

		/**
		 * Set and parameter data blocks start a fresh range at their first token; onDataEnd closes
		 * them.
		 */
		@Override
		public void onSetDataStart(int setPos, Token name, Subscript sub) {
			parsingStmt = false;
			partitionStart = setPos;
		}

		@Override
		public void onDataStart(Token keyword, Token name, Token defaultValue) {
			parsingStmt = false;
			partitionStart = keyword.getStartPosition();
		}

		@Override
		public void onDataStart(Token keyword, Token defaultValue, Token setName, List<Token> paramNames) {
			parsingStmt = false;
			partitionStart = keyword.getStartPosition();
		}

		@Override
		public void onDataEnd(int semiPos) throws SAMPLException {
			// An unterminated data block adds no partition.
			if (semiPos == -1) return;
			partitionEnd = semiPos + 1;
			addPartition(regionOffset + partitionStart, partitionEnd
					- partitionStart, DATA_CONTENT_TYPE);
		}

		public void diagnostic(Diagnostic d) {}
	}

	/**
	 * Thrown only to unwind the parser once the new partitions line up with the old ones; parse
	 * catches it and logs nothing.
	 */
	private static class CancelParse extends SAMPLException {
		private static final long serialVersionUID = 1L;

		public CancelParse() {
			super("");
		}
	}

	/**
	 * Records one typed partition. During an incremental reparse, old positions ending before the
	 * new partition's end are removed first. If the next old one has the same offset, length and
	 * type, the rest of the document is taken as unchanged: that position is kept, partitionIndex
	 * moves past it and the parse is cancelled.
	 */
	private void addPartition(int offset, int length, String contentType)
			throws SAMPLException {
		try {
			if (cachedPositions != null) {
				// Kept as the end of the latest partition so documentChanged2 knows how far the
				// reparse got.
				fEndOffset = offset + length;
				while (partitionIndex < cachedPositions.length) {
					Position p = cachedPositions[partitionIndex];
					if (fEndOffset <= p.offset + p.length)
						break;
					fDocument.removePosition(positionCategory, p);
					partitionIndex++;
				}
				if (partitionIndex < cachedPositions.length) {
					TypedPosition p = (TypedPosition) cachedPositions[partitionIndex];
					if (offset == p.offset && length == p.length
							&& contentType == p.getType()) {
						partitionIndex++;
						throw new CancelParse();
					}
				}
			}
			TypedPosition p = new TypedPosition(offset, length, contentType);
			fDocument.addPosition(positionCategory, p);
		} catch (BadLocationException e) {
			Log.log(e);
		} catch (BadPositionCategoryException e) {
			Log.log(e);
		}
	}

	/**
	 * Parses from document offset start to the end of the document, in data mode if isData,
	 * resetting the range state so positions count from start.
	 */
	private void parse(int start, boolean isData) {
		fEndOffset = start;
		regionOffset = start;
		partitionEnd = 0;
		partitionStart = 0;
		try {
			Parser parser = new Parser(action, identifiers, action);
			parser.setSkipLists();
			parser.parse(Source.newStringSource("<doc>",
					fDocument.get(start, fDocument.getLength()-start)), isData);
		} catch (BadLocationException e) {
			Log.log(e);
		} catch (CancelParse parse) {
		} catch (SAMPLException e) {
			Log.log(e);
		}
	}

	/**
	 * Positions of the range being built, relative to regionOffset.
	 */
	private Action action = new Action();
	private int partitionStart, partitionEnd;
	/**
	 * The first category managed by the superclass, under which all partitions are stored.
	 */
	private final String positionCategory;
	/**
	 * Old positions while documentChanged2 runs, null otherwise so addPartition only adds.
	 */
	private Position[] cachedPositions;
	/**
	 * Document offset at which the current parse began.
	 */
	private int regionOffset;
	/**
	 * Index of the next old position not yet kept or removed.
	 */
	private int partitionIndex;
	/**
	 * Makes initialize parse once; documentChanged2 does nothing before then.
	 */
	private boolean isInitialized;
	private final IdentifierTable identifiers;

	public static final String DATA_CONTENT_TYPE = "__data";

	public Partitioner(IdentifierTable identifiers) {
		// No token scanner is passed; partitions come from the parser.
		super(null, new String[] { DATA_CONTENT_TYPE });
		this.identifiers = identifiers;
		positionCategory = getManagingPositionCategories()[0];
	}

	public IDocument getDocument() {
		return fDocument;
	}

	@Override
	protected void initialize() {
		if (isInitialized)
			return;
		isInitialized = true;
		clearPositionCache();
		cachedPositions = null;
		parse(0, false);
	}

	@Override
	public IRegion documentChanged2(DocumentEvent e) {
		if (!isInitialized)
			return null;
		int reparseStart = -1;
		try {
			Assert.isTrue(e.getDocument() == fDocument);

			Position[] positions = cachedPositions = getPositions();
			reparseStart = e.getOffset();
			partitionIndex = fDocument.computeIndexInCategory(positionCategory,
					reparseStart);

			// expand reparse region
			boolean isData = false;
			// If the partition just before the edit reaches the edit offset, reparse from its
			// start and treat it as affected; otherwise start right after it. Partitions [25,40)
			// and an edit at 30 give a start of 25. The parse resumes in data mode when that
			// partition is data.
			if (partitionIndex > 0) {
				TypedPosition partition = (TypedPosition) positions[partitionIndex - 1];
				int end = partition.getOffset() + partition.getLength();
				if (reparseStart <= end) {
					reparseStart = partition.getOffset();
					partitionIndex--;
				} else {
					reparseStart = end;
				}
				isData = partition.getType() == DATA_CONTENT_TYPE;
			} else if (positions.length == 0 || reparseStart <= positions[0].getOffset()) {
				reparseStart = 0;
			} else {
				reparseStart = positions[0].getOffset();
			}

			// remove affected positions
			int changeEnd = e.getOffset() + e.getLength();
			// Old positions starting inside the changed text can no longer be trusted and are
			// removed.
			while (partitionIndex < positions.length) {
				Position p = positions[partitionIndex];
				if (p.offset >= changeEnd) {
					break;
				}
				fDocument.removePosition(positionCategory, p);
				partitionIndex++;
			}

			// adjust subsequent position offsets
			String newText = e.getText();
			int newLength = newText != null ? newText.length() : 0;
			// Later positions move by the inserted length minus the removed one, e.g. +2 when
			// three characters become five, so they line up with new offsets in addPartition.
			int shift = newLength - e.getLength();
			if (shift != 0) {
				for (int i = partitionIndex; i < positions.length; i++) {
					positions[i].offset += shift;
				}
			}

			// reparse region
			parse(reparseStart, isData);

			// remove stale subsequent position offsets
			while (partitionIndex < positions.length) {
				// Old positions the reparse passed without matching are removed; those at or
				// beyond fEndOffset stay.
				Position p = positions[partitionIndex];
				if (p.offset >= fEndOffset) {
					break;
				}
				fDocument.removePosition(positionCategory, p);
				partitionIndex++;
			}
		} catch (BadPositionCategoryException x) {
			Log.log(x);
		} catch (BadLocationException x) {
			Log.log(x);
		} finally {
			// The old positions are cleared in finally so a failed reparse still leaves
			// addPartition in plain adding mode.
			clearPositionCache();
			cachedPositions = null;
		}
		return new Region(reparseStart, fEndOffset - reparseStart);
	}
}
