/*
 * Tests the current directory explorer, the CDEView held by a ViewWrapper, and the file commands
 * it offers. Before each test a new temporary folder is made inside the work directory and the
 * console's working directory is moved there, with the explorer following, so names such as sub
 * never clash between tests. Dialogs the commands open are answered ahead of time with
 * UI.answerDialog, and results are checked on disk, in the console's text or in the working
 * directory preference.
 */
package com.velmelix.ide.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.UI;
import com.velmelix.ide.commands.RenameDialog;
import com.velmelix.ide.editors.AMPLEditor;
import com.velmelix.ide.views.internal.RootChangeAction;
import com.velmelix.ide.views.internal.WindowsShortcut;
import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

/**
 * The current directory explorer as the perspective opens it, and its file commands.
 */
public class ExplorerTest {

	private CDEView view;
	private Path dir;

	@Before
	public void show() throws Exception {
		// showView returns the wrapper, so getComponent is needed to reach the CDEView and its
		// widgets.
		view = (CDEView) ((ViewWrapper) UI.page().showView(CDEView.ID)).getComponent();
		dir = Files.createTempDirectory(UI.workDir, "explorer");
		moveTo(dir);
	}

	private void moveTo(Path target) {
		// setWorkingDir returns true when the move is accepted; the explorer follows only through
		// the event loop, so the wait is on its path field showing the target.
		assertTrue(UI.console().setWorkingDir(target.toString()));
		UI.waitFor("the tree at " + target, () -> view.text.getText().equals(target.toString()));
	}

	private List<String> tree() {
		// Refreshed first so files made on disk since the last update appear; only the top-level
		// item texts are returned.
		view.refresh();
		return Arrays.stream(view.treeViewer.getTree().getItems()).map(TreeItem::getText).collect(Collectors.toList());
	}

	/**
	 * Depth-first search by file path through the items the tree has created, giving null when
	 * none matches; a folder's child items exist only once it has been expanded.
	 */
	private static TreeItem item(TreeItem[] items, Path path) {
		for (TreeItem item : items) {
			if (((CDEResource) item.getData()).getFile().equals(path))
				return item;
			TreeItem child = item(item.getItems(), path);
			if (child != null)
				return child;
		}
		return null;
	}

	private void select(Path path) {
		// The explorer is activated so that commands run afterwards act on its selection.
		UI.page().activate(UI.page().findView(CDEView.ID));
		view.refresh();
		// Two levels create the children of top-level folders, as deep as these tests select; a
		// deeper path would find no item.
		view.treeViewer.expandToLevel(2);
		view.treeViewer.setSelection(new StructuredSelection(item(view.treeViewer.getTree().getItems(), path).getData()));
	}

	@Test
	public void treeShowsFoldersFirstAndNoHiddenFiles() throws Exception {
		Files.createFile(dir.resolve("a.mod"));
		Files.createFile(dir.resolve(".hidden"));
		Files.createDirectory(dir.resolve("zfolder"));
		// The folder comes first although it sorts after a.mod by name, and the dot file is left
		// out.
		assertEquals(Arrays.asList("zfolder", "a.mod"), tree());
	}

	@Test
	public void pathFieldMovesToRealFoldersAndRevertsOnMissingOnes() {
		Path sub = dir.resolve("sub");
		sub.toFile().mkdir();
		// A Traverse event with TRAVERSE_RETURN is what the path field receives when Enter is
		// pressed.
		Event enter = new Event();
		enter.detail = SWT.TRAVERSE_RETURN;
		view.text.setText(sub.toString());
		view.text.notifyListeners(SWT.Traverse, enter);
		// A real folder moves both the tree and AMPL: the console shows the new path after AMPL's
		// cd, and the console's working directory follows.
		UI.waitFor("the tree at sub", () -> view.root.getPath().equals(sub.toString()));
		UI.waitFor("AMPL's cd", () -> UI.consoleText().contains(sub + "\n"));
		assertEquals(sub.toString(), UI.console().workingDir());
		// A missing folder changes nothing: the field is reset to sub at once and the working
		// directory stays.
		view.text.setText(dir.resolve("missing").toString());
		view.text.notifyListeners(SWT.Traverse, enter);
		assertEquals(sub.toString(), view.text.getText());
		assertEquals(sub.toString(), UI.console().workingDir());
	}

	@Test
	public void doubleClickChangesFolderOrOpensTheEditorAndUpdirGoesToTheParent() throws Exception {
		Path sub = Files.createDirectory(dir.resolve("sub"));
		Path model = Files.writeString(sub.resolve("m.mod"), "set S;\n");
		// openElement on a folder makes it the new root; on a file it opens the AMPL editor.
		view.openElement(new CDEResource(sub.toString()));
		UI.waitFor("the tree at sub", () -> view.text.getText().equals(sub.toString()));
		view.openElement(new CDEResource(model.toString()));
		assertTrue(UI.page().getActiveEditor() instanceof AMPLEditor);
		UI.page().closeAllEditors(false);
		// updir moves from sub to its parent, dir, and the move is stored in the instance-scope
		// working directory preference.
		UI.execute("com.velmelix.ide.cde.updir");
		UI.waitFor("the tree at the parent", () -> view.text.getText().equals(dir.toString()));
		assertEquals(dir.toString(), InstanceScope.INSTANCE.getNode("com.velmelix.ide").get(AMPLService.WORKING_DIR_KEY, null));
	}

	@Test
	public void newFileAndFolderAreCreatedInTheSelectedFolderAndBadNamesRefused() throws Exception {
		Path sub = Files.createDirectory(dir.resolve("sub"));
		Files.createFile(sub.resolve("taken.mod"));
		select(sub);
		// Filled from inside the dialog callback, since the wizard page's error messages can only
		// be read while the dialog is open.
		String[] errors = new String[2];
		// The second Text of the wizard is the name field. The callback reads the error for the
		// empty name, then for a name already in sub, then enters a free name so Finish is
		// enabled; if it were not, answerDialog would close the dialog without pressing it.
		UI.answerDialog(WizardDialog.class, shell -> {
			Text name = UI.all(shell, Text.class).get(1);
			errors[0] = ((WizardDialog) shell.getData()).getCurrentPage().getErrorMessage();
			name.setText("taken.mod");
			errors[1] = ((WizardDialog) shell.getData()).getCurrentPage().getErrorMessage();
			name.setText("new.mod");
		}, "Finish");
		// Queued before the command because the wizard is modal; the new file must appear in the
		// selected folder sub, not in dir.
		UI.execute("com.velmelix.ide.commands.newFile");
		assertEquals("Enter a name.", errors[0]);
		assertEquals("'taken.mod' already exists.", errors[1]);
		assertTrue(Files.isRegularFile(sub.resolve("new.mod")));
		select(sub);
		UI.answerDialog(WizardDialog.class, shell -> UI.all(shell, Text.class).get(1).setText("folder"), "Finish");
		UI.execute("com.velmelix.ide.commands.newFolder");
		assertTrue(Files.isDirectory(sub.resolve("folder")));
	}

	/**
	 * Puts a new file of the work directory on the clipboard, as a file manager's Copy does.
	 */
	private static void copyToClipboard(String name) throws Exception {
		// The source lies in the work directory, outside the test's folder, so the paste has to
		// copy it.
		Path source = Files.writeString(UI.workDir.resolve(name), "set S := a;");
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		// FileTransfer takes an array of absolute paths, here just one.
		clipboard.setContents(new Object[] { new String[] { source.toString() } }, new Transfer[] { FileTransfer.getInstance() });
		clipboard.dispose();
	}

	@Test
	public void pasteCopiesClipboardFilesAndRenameRenames() throws Exception {
		copyToClipboard("copied.dat");
		Path sub = Files.createDirectory(dir.resolve("sub"));
		select(sub);
		// Paste puts the clipboard file into the selected folder; the copy is then selected and
		// renamed through RenameDialog, whose first Text holds the name, leaving only renamed.dat.
		UI.execute("com.velmelix.ide.commands.paste");
		assertTrue(Files.isRegularFile(sub.resolve("copied.dat")));
		select(sub.resolve("copied.dat"));
		UI.answerDialog(RenameDialog.class, shell -> UI.all(shell, Text.class).get(0).setText("renamed.dat"), "OK");
		UI.execute("com.velmelix.ide.commands.rename");
		assertTrue(Files.isRegularFile(sub.resolve("renamed.dat")));
		assertFalse(Files.exists(sub.resolve("copied.dat")));
	}

	@Test
	public void pasteWithTheExplorerClosedGoesToTheWorkingDirectoryThatMovedMeanwhile() throws Exception {
		copyToClipboard("closed.dat");
		Path sub = Files.createDirectory(dir.resolve("sub"));
		List<String> errors = new ArrayList<>();
		// Collects the exceptions of error entries written to the platform log, so a failure the
		// paste handler only logs still fails the test.
		ILogListener log = (status, plugin) -> {
			if (status.matches(IStatus.ERROR))
				errors.add(String.valueOf(status.getException()));
		};
		Platform.addLogListener(log);
		// With the view hidden the paste has no explorer selection and must use the working
		// directory, which moves to sub only after the view closed.
		UI.page().hideView(UI.page().findView(CDEView.ID));
		assertTrue(UI.console().setWorkingDir(sub.toString()));
		// AMPL's cd to sub must reach the console before pasting.
		UI.waitFor("AMPL's cd", () -> UI.consoleText().contains(sub + "\n"));
		UI.execute("com.velmelix.ide.commands.paste");
		Platform.removeLogListener(log);
		assertTrue(Files.isRegularFile(sub.resolve("closed.dat")));
		assertEquals(Collections.emptyList(), errors);
	}

	private List<String> contextMenu() {
		Menu menu = view.treeViewer.getTree().getMenu();
		// Show lets the menu's contributions fill it as on a real right click; Hide afterwards
		// lets them tidy up.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = Arrays.stream(menu.getItems()).map(MenuItem::getText).collect(Collectors.toList());
		menu.notifyListeners(SWT.Hide, new Event());
		return items;
	}

	@Test
	public void sendToAmplIsOfferedForFilesAndReadsADataFileAsData() throws Exception {
		Path data = Files.writeString(dir.resolve("d.dat"), "set S := a b;\nset T := {c};\n");
		select(Files.createDirectory(dir.resolve("folder")));
		// A folder gets no Send to AMPL; for a file the menu holds exactly these five items in
		// this order.
		assertFalse(contextMenu().contains("Send to AMPL"));
		select(data);
		assertEquals(Arrays.asList("New File", "New Folder", "Paste", "Rename", "Send to AMPL"), contextMenu());
		// The first line, "set S := a b;\n", takes 14 characters and "set T := " 9 more, so the
		// brace AMPL's data mode rejects is at offset 23.
		int from = UI.consoleText().length();
		UI.execute("com.velmelix.ide.commands.sendToAMPL");
		// only data mode refuses the braces of line 2
		UI.waitFor("AMPL's error", () -> UI.consoleText().indexOf(data + ", line 2 (offset 23):\n\tsyntax error in data", from) >= 0);
		// The file went to AMPL as a data command with its full path.
		assertTrue(UI.consoleText().indexOf("data '" + data + "';", from) >= 0);
	}

	@Test
	public void rootMenuListsSlashAndMovesToItsRememberedDirectory() throws Exception {
		// Remembered directories are kept in the RootCurrentDir node keyed by root; here "/" maps
		// to the work directory.
		InstanceScope.INSTANCE.getNode("com.velmelix.ide").node("RootCurrentDir").put("/", UI.workDir.toString());
		RootChangeAction action = new RootChangeAction(view);
		Menu menu = action.getMenu(view.treeViewer.getControl());
		MenuItem slash = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("/")).findFirst().get();
		// Selecting the "/" item moves the console to the remembered directory, not to / itself.
		slash.notifyListeners(SWT.Selection, new Event());
		assertEquals(UI.workDir.toString(), UI.console().workingDir());
		action.dispose();
	}

	@Test
	public void windowsShortcutResolvesToItsTarget() throws Exception {
		// Builds a minimal shortcut file: a 0x4C-byte header holding its own size at offset 0 and
		// a flag at 0x14, then an info block with a 28-byte header holding its size, header size
		// and a flag, the path at offset 28 of the block and a second offset, 28 + length + 1, at
		// the buffer's last byte, which stays zero. For this 18-character target the block is 48
		// bytes and the buffer 124; getRealFilename must give the path back unchanged.
		String target = "C:\\models\\diet.mod";
		ByteBuffer link = ByteBuffer.allocate(0x4C + 28 + target.length() + 2).order(ByteOrder.LITTLE_ENDIAN);
		link.putInt(0, 0x4C).putInt(0x14, 0x2);
		link.putInt(0x4C, 28 + target.length() + 2).putInt(0x4C + 4, 28).putInt(0x4C + 8, 0x1);
		link.putInt(0x4C + 16, 28).putInt(0x4C + 24, 28 + target.length() + 1);
		link.position(0x4C + 28);
		link.put(target.getBytes());
		Path lnk = Files.write(dir.resolve("diet.lnk"), link.array());
		assertEquals(target, new WindowsShortcut(lnk).getRealFilename());
	}
}
