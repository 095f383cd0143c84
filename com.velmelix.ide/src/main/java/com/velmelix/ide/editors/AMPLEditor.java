/*
 * Edits AMPL text with colouring, content assist, hovers and an outline. The inner Configuration
 * gives both content types of the "ampl" partitioning a scanner with the same keyword and function
 * colours, drawn from colorManager. The outline page is created on first request through
 * getAdapter and filled by outline, which parses the whole document with a Sema subclass and a
 * proxy consumer that collect declarations and data statements; it is rebuilt after each save.
 */
package com.velmelix.ide.editors;

import com.velmelix.ide.Log;
import com.velmelix.ide.preferences.internal.IColorsAndFontsConstants;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

import sampl.Source;
import sampl.ast.Decl;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.parser.Token;
import sampl.sema.ASTConsumer;
import sampl.sema.Sema;

/**
 * Editor for AMPL models, data and scripts. The document comes partitioned under "ampl" by
 * DocumentSetupParticipant.
 */
public class AMPLEditor extends TextEditor {

	public static final String ID = "com.velmelix.ide.editors.AMPLEditor";

	/**
	 * The reconciler and the content assistant both read partitions under this name, so it has to
	 * equal the partitioning the document was set up with.
	 */
	private static final String PARTITIONING = "ampl";

	/**
	 * Matched as whole words and case-sensitively by the WordRule, so "Set" is coloured as an
	 * ordinary word.
	 */
	private static final List<String> KEYWORDS = Arrays.asList("set", "param", "var", "minimize", "maximize",
			"subject", "to", "data", "model", "commands", "include", "option", "let", "if", "then",
			"else", "for", "repeat", "while", "until", "display", "print", "printf", "solve", "reset", "problem",
			"table", "check", "break", "continue", "in", "within", "default", "dimen", "integer", "binary",
			"symbolic", "ordered", "circular", "random", "union", "inter", "diff", "symdiff", "cross", "setof",
			"by", "and", "or", "not", "div", "mod", "less", "read", "write", "cd", "shell", "quit", "end");

	private static final List<String> FUNCTIONS = Arrays.asList("sum", "prod", "max", "min", "count", "exists",
			"forall", "abs", "ceil", "floor", "round", "trunc", "sqrt", "exp", "log", "log10", "sin", "cos", "tan",
			"atan", "card", "first", "last", "next", "prev", "member", "ord", "sprintf", "sub", "gsub", "substr",
			"length", "match", "num", "ctime", "time", "Uniform", "Normal", "Infinity");

	private final ColorManager colorManager = new ColorManager();

	private OutlinePage outlinePage;

	private class Configuration extends TextSourceViewerConfiguration {
		private final TextAttributes attributes = new TextAttributes(colorManager);

		@Override
		public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
			return PARTITIONING;
		}

		@Override
		public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
			return new String[] { IDocument.DEFAULT_CONTENT_TYPE, Partitioner.DATA_CONTENT_TYPE };
		}

		@Override
		public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
			PresentationReconciler reconciler = new PresentationReconciler();
			reconciler.setDocumentPartitioning(PARTITIONING);
			// Each content type gets its own repairer and scanner, but with identical rules, so
			// data partitions are coloured like model text.
			for (String contentType : getConfiguredContentTypes(sourceViewer)) {
				DefaultDamagerRepairer repairer = new DefaultDamagerRepairer(scanner());
				reconciler.setDamager(repairer, contentType);
				reconciler.setRepairer(repairer, contentType);
			}
			return reconciler;
		}

		private RuleBasedScanner scanner() {
			WordRule words = new WordRule(new IWordDetector() {
				public boolean isWordStart(char c) {
					// Digits cannot start a word: in "2x" the '2' falls to the default token and
					// "x" is then read as a word.
					return Character.isLetter(c) || c == '_';
				}

				public boolean isWordPart(char c) {
					return Character.isLetterOrDigit(c) || c == '_';
				}
			}, token(attributes.DEFAULT));
			// A word in both lists would take the function colour, because the later addWord
			// replaces the earlier one.
			for (String keyword : KEYWORDS)
				words.addWord(keyword, token(attributes.KEYWORD));
			for (String function : FUNCTIONS)
				words.addWord(function, token(attributes.FUNCTION));
			RuleBasedScanner scanner = new RuleBasedScanner();
			// Rules are tried in this order at each position and the first match wins; once a
			// string has started, a '#' inside it is not a comment.
			scanner.setRules(new IRule[] { new EndOfLineRule("#", token(attributes.COMMENT)),
					new MultiLineRule("/*", "*/", token(attributes.COMMENT)),
					new MultiLineRule("'", "'", token(attributes.STRING)),
					new MultiLineRule("\"", "\"", token(attributes.STRING)), words });
			scanner.setDefaultReturnToken(token(attributes.DEFAULT));
			return scanner;
		}

		/**
		 * Fully qualified because sampl.parser.Token is imported under the same simple name.
		 */
		private org.eclipse.jface.text.rules.Token token(TextAttribute attribute) {
			return new org.eclipse.jface.text.rules.Token(attribute);
		}

		@Override
		public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
			ContentAssistant assistant = new ContentAssistant();
			assistant.setDocumentPartitioning(PARTITIONING);
			// Every content type gets its own completion processor, so completion works inside
			// data partitions too.
			for (String contentType : getConfiguredContentTypes(sourceViewer))
				assistant.setContentAssistProcessor(new AMPLCompletionProcessor(), contentType);
			return assistant;
		}

		@Override
		public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
			return new EditorHover();
		}
	}

	/**
	 * Declarations of the document, grouped by section; selecting one selects it in the editor.
	 */
	private class OutlinePage extends ContentOutlinePage {

		@Override
		public void createControl(Composite parent) {
			super.createControl(parent);
			getTreeViewer().setContentProvider(new ITreeContentProvider() {
				public Object[] getElements(Object input) {
					// The input is the list returned by outline, so the top level shows only the
					// section nodes.
					return ((List<?>) input).toArray();
				}

				public Object[] getChildren(Object element) {
					return ((OutlineNode) element).getChildren(element);
				}

				public Object getParent(Object element) {
					return ((OutlineNode) element).getParent(element);
				}

				public boolean hasChildren(Object element) {
					return getChildren(element).length > 0;
				}
			});
			getTreeViewer().setLabelProvider(new WorkbenchLabelProvider());
			getTreeViewer().addSelectionChangedListener(event -> {
				Object node = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// Nodes of zero length are skipped so the editor selection is not moved onto an
				// empty range.
				if (node instanceof OutlineNode && ((OutlineNode) node).getLength() > 0)
					selectAndReveal(((OutlineNode) node).getOffset(), ((OutlineNode) node).getLength());
			});
			// Fills the tree right away; update does nothing while getTreeViewer is still null.
			update();
		}

		void update() {
			if (getTreeViewer() == null)
				return;
			// Reads the document's current text, which after a save is the saved content.
			getTreeViewer().setInput(outline(getDocumentProvider().getDocument(getEditorInput()).get()));
			getTreeViewer().expandAll();
		}
	}

	/**
	 * The configuration must be set here, before the source viewer is created from it.
	 */
	public AMPLEditor() {
		setSourceViewerConfiguration(new Configuration());
	}

	/**
	 * Parses text and returns its sections: the declarations (under Script in a .run or .ampl file,
	 * under Model otherwise) and the sets and parameters given data.
	 */
	List<OutlineNode> outline(String text) {
		// Lower-cased so the extension checks ignore case: "Diet.RUN" is treated as a script and
		// "x.DAT" is parsed as data.
		String name = getEditorInput().getName().toLowerCase();
		boolean script = name.endsWith(".run") || name.endsWith(".ampl");
		List<OutlineNode> decls = new ArrayList<>();
		List<OutlineNode> data = new ArrayList<>();
		// Dynamic implementation of ASTConsumer: only onDecl is recorded, and every other method
		// call returns null and does nothing.
		ASTConsumer consumer = (ASTConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ASTConsumer.class }, (proxy, method, args) -> {
					if (method.getName().equals("onDecl"))
						decls.add(new OutlineNode((Decl) args[0]));
					return null;
				});
		IdentifierTable identifiers = new IdentifierTable(false);
		Sema sema = new Sema(d -> {
		}, consumer, identifiers, null) {
			// State of the data statement in progress, kept from its start callback until
			// onDataEnd.
			private Token keyword;
			private Token name;
			private int start;

			@Override
			public void onSetDataStart(int setPos, Token name, Subscript sub) {
				// A null keyword marks a set statement, which onDataEnd turns into a SetDecl
				// instead of a ParameterDecl.
				this.keyword = null;
				this.name = name;
				start = setPos;
			}

			@Override
			public void onDataStart(Token keyword, Token name, Token defaultValue) {
				this.keyword = keyword;
				this.name = name;
				start = keyword.getStartPosition();
			}

			@Override
			public void onDataEnd(int semiPos) {
				// Needs a preceding start and a valid semicolon position; for "set S := a b;"
				// starting at 0 with ';' at 12, the SetDecl spans 0 to 13.
				if (name != null && semiPos >= 0)
					data.add(new OutlineNode(keyword == null ? new SetDecl(start, semiPos + 1, (String) name.getData(), null)
							: new ParameterDecl(start, semiPos + 1, (String) name.getData(), null, false)));
				name = null;
			}
		};
		try {
			// Parsed as data when the name ends in .dat; any exception is logged and the nodes
			// gathered before the failure are still shown.
			new Parser(sema, identifiers, d -> {
			}).parse(Source.newStringSource(name, text), name.endsWith(".dat"));
		} catch (Exception e) {
			Log.log(e);
		}
		List<OutlineNode> sections = new ArrayList<>();
		// Empty sections are left out, so a document with no declarations or data yields an empty
		// list and an empty tree.
		if (!decls.isEmpty())
			sections.add(new OutlineNode(script ? Section.Script : Section.Model, decls));
		if (!data.isEmpty())
			sections.add(new OutlineNode(Section.Data, data));
		return sections;
	}

	@Override
	protected void createActions() {
		super.createActions();
		// The action reads its label and related texts from the bundle keys that start with this
		// prefix.
		ContentAssistAction action = new ContentAssistAction(ResourceBundle.getBundle("com.velmelix.ide.messages"),
				"ContentAssistProposal.", this);
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", action);
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		getSourceViewer().getTextWidget().setFont(JFaceResources.getFont(IColorsAndFontsConstants.EDITOR_FONT));
		getSourceViewer().getTextWidget()
				.setBackground(JFaceResources.getColorRegistry().get(IColorsAndFontsConstants.EDITOR_COLOR));
	}

	@Override
	protected void editorSaved() {
		super.editorSaved();
		// The outline is rebuilt only on save, not while typing; outlinePage is null until the
		// outline was requested.
		if (outlinePage != null)
			outlinePage.update();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IContentOutlinePage.class) {
			// Created on first request; later requests get the same page, which editorSaved keeps
			// updating.
			if (outlinePage == null)
				outlinePage = new OutlinePage();
			return adapter.cast(outlinePage);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void dispose() {
		colorManager.dispose();
		super.dispose();
	}
}
