/*
 * Opens one AMPL model file from the work directory in the IDE's editor for all its tests and
 * exercises the document partitioning, content assist, hover, outline and the send-to-AMPL command
 * against it. DIET holds a small model followed by a data section that "data;" starts. Tests that
 * rewrite the document set it back to DIET, because the editor and document are shared static
 * state; the last test opens a second editor for a script and closes it again.
 */
package com.velmelix.ide.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmelix.ide.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AMPL editor with its partitions, content assist, hover and outline, and sending its file to
 * AMPL.
 */
public class EditorTest {

	static final String DIET = "set FOOD;\nparam cost {FOOD} > 0;\nvar Buy {j in FOOD} >= 0;\n"
			+ "minimize Total_Cost: sum {j in FOOD} cost[j] * Buy[j];\n"
			+ "data;\nset FOOD := BEEF CHK;\nparam cost := BEEF 3.19 CHK 2.59;\n";

	static AMPLEditor editor;
	static IDocument document;
	static Path file;

	@BeforeClass
	public static void open() throws Exception {
		// An empty diet.dat sits next to the model so that completing a data file name has
		// something to find.
		file = UI.workDir.resolve("diet.mod");
		Files.writeString(file, DIET);
		Files.writeString(UI.workDir.resolve("diet.dat"), "");
		editor = (AMPLEditor) IDE.openEditorOnFileStore(UI.page(), EFS.getLocalFileSystem().getStore(file.toUri()));
		// The document comes from the editor's own provider, so edits made here go through the
		// editor's partitioner.
		document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	@AfterClass
	public static void close() {
		UI.page().closeAllEditors(false);
	}

	private static ITextViewer viewer() {
		// The editor hands out its text viewer as the ITextOperationTarget adapter; the completion
		// processor and hover take it as their viewer.
		return (ITextViewer) editor.getAdapter(org.eclipse.jface.text.ITextOperationTarget.class);
	}

	private static List<String> partitions() throws Exception {
		// Partitions of the "ampl" partitioning over the whole document; the loop asserts the
		// regions are contiguous, each starting where the previous ended, and together reach the
		// document's end.
		ITypedRegion[] regions = ((IDocumentExtension3) document).computePartitioning("ampl", 0, document.getLength(), false);
		int end = 0;
		for (ITypedRegion r : regions) {
			assertEquals("partitions must cover the text", end, r.getOffset());
			end = r.getOffset() + r.getLength();
		}
		assertEquals(document.getLength(), end);
		// Regions holding only whitespace are dropped and every other region becomes "type:text"
		// with the text trimmed.
		return Arrays.stream(regions).filter(r -> !document.get().substring(r.getOffset(), r.getOffset() + r.getLength()).isBlank())
				.map(r -> r.getType() + ":" + document.get().substring(r.getOffset(), r.getOffset() + r.getLength()).trim())
				.collect(Collectors.toList());
	}

	@Test
	public void modelAndDataGetTheirPartitionsAlsoAfterAnEdit() throws Exception {
		// Model statements get the default content type and everything from "data;" on gets
		// __data, one region per statement.
		assertEquals(Arrays.asList("__dftl_partition_content_type:set FOOD;",
				"__dftl_partition_content_type:param cost {FOOD} > 0;",
				"__dftl_partition_content_type:var Buy {j in FOOD} >= 0;",
				"__dftl_partition_content_type:minimize Total_Cost: sum {j in FOOD} cost[j] * Buy[j];",
				"__data:data;", "__data:set FOOD := BEEF CHK;", "__data:param cost := BEEF 3.19 CHK 2.59;"), partitions());
		// The inserted "param limit;" becomes the third model region, index 2, after the set and
		// param cost; TUNA lands in the data set's region, now index 6, and the list grows from 7
		// to 8 entries, so both kinds of partition follow the edits.
		document.replace(DIET.indexOf("var"), 0, "param limit;\n");
		document.replace(document.get().indexOf("CHK;"), 0, "TUNA ");
		List<String> after = partitions();
		assertEquals("__dftl_partition_content_type:param limit;", after.get(2));
		assertEquals("__data:set FOOD := BEEF TUNA CHK;", after.get(6));
		assertEquals(8, after.size());
		// Restores the text for the other tests.
		document.set(DIET);
	}

	@Test
	public void completionProposesDeclaredNamesAndDataFiles() throws Exception {
		// Only the model part stays, so cost is declared, and with the offset at the document's
		// end the prefix is "co"; the proposal shows the name, kind and indexing of the
		// declaration.
		document.set(DIET.substring(0, DIET.indexOf("data;")) + "display co");
		ICompletionProposal[] proposals = new AMPLCompletionProcessor().computeCompletionProposals(viewer(), document.getLength());
		assertTrue(Arrays.stream(proposals).anyMatch(p -> p.getDisplayString().startsWith("cost: (param) cost{FOOD}")));
		// Inside a quoted data command the same processor offers files instead, diet.dat among
		// them.
		document.set("data 'di");
		proposals = new AMPLCompletionProcessor().computeCompletionProposals(viewer(), document.getLength());
		assertTrue(Arrays.stream(proposals).anyMatch(p -> p.getDisplayString().equals("(file) diet.dat")));
		document.set(DIET);
	}

	@Test
	public void hoverShowsTheDeclarationOnlyWhenTurnedOn() {
		// One character into the first cost[j], the one in the objective, so the word under the
		// offset is cost and the hover gives its declaration's full text.
		int offset = DIET.indexOf("cost[j]") + 1;
		// Flipping the preference between two hover calls must change the result from the
		// declaration to an empty string.
		ConfigurationScope.INSTANCE.getNode("com.velmelix.ide").putBoolean("EditorTooltip", true);
		assertEquals("param cost {FOOD} > 0;", new EditorHover().getHoverInfo(viewer(), new Region(offset, 0)));
		ConfigurationScope.INSTANCE.getNode("com.velmelix.ide").putBoolean("EditorTooltip", false);
		assertEquals("", new EditorHover().getHoverInfo(viewer(), new Region(offset, 0)));
	}

	@Test
	public void outlineListsDeclarationsAndSelectsThem() throws Exception {
		// Activating the editor makes the outline view show this editor's page.
		UI.page().activate(editor);
		PageBookView view = (PageBookView) UI.page().findView(IPageLayout.ID_OUTLINE);
		ContentOutlinePage outline = (ContentOutlinePage) view.getCurrentPage();
		Tree tree = (Tree) outline.getControl();
		// The outline has a Model and a Data root, and the second child under Model is cost.
		assertEquals("Model", tree.getItem(0).getText());
		assertEquals("Data", tree.getItem(1).getText());
		assertEquals("cost", tree.getItem(0).getItem(1).getText());
		// Selecting the element in the outline page must select the whole declaration in the
		// editor, as its selected text shows.
		outline.setSelection(new StructuredSelection(tree.getItem(0).getItem(1).getData()));
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertEquals("param cost {FOOD} > 0;", selection.getText());
	}

	@Test
	public void sendToAmplRunsTheEditedScript() throws Exception {
		// The command sends the active editor, here diet.run, as an include of its full path; the
		// console must show that include and the script's printed output.
		Path script = Files.writeString(UI.workDir.resolve("diet.run"), "print 'ran';\n");
		IEditorPart run = IDE.openEditorOnFileStore(UI.page(), EFS.getLocalFileSystem().getStore(script.toUri()));
		int from = UI.consoleText().length();
		UI.execute("com.velmelix.ide.commands.sendEditorToAMPL");
		UI.waitFor("the script's print", () -> UI.consoleText().indexOf("ran\n", from) >= 0);
		assertTrue(UI.consoleText().substring(from), UI.consoleText().indexOf("include '" + script + "';", from) >= 0);
		UI.page().closeEditor(run, false);
	}
}
