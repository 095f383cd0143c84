/*
 * Gives console pattern listeners a working directory kept in step with an AMPL console, plus a
 * hyperlink base that opens a file in an editor. When a link is clicked, linkActivated reads the
 * whole console line under it and hands it to the subclass's matchedLine, which can then call
 * openInEditor with a file name and line. Hyperlinks copy the directory they are given when built,
 * so a later change reaches only links made afterwards.
 */
package com.velmelix.ide.launching;

import com.velmelix.ide.IWorkingDirListener;
import com.velmelix.ide.Log;
import com.velmelix.ide.console.AMPLConsole;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.IPatternMatchListener;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public abstract class PatternMatchListener implements IPatternMatchListener {

	public static abstract class AbstractHyperlink implements IHyperlink {

		private TextConsole console;
		private String workingDir;

		protected final void openInEditor(String filename, int lineNumber) {
			// reasonable guess.. if it exists use it

			File errorFile = new File(filename);

			Path path = null;
			// Relative names are resolved against the working directory this link was built with,
			// e.g. "m.mod" with dir "/p" gives "/p/m.mod".
			if (errorFile.isAbsolute()) {
				path = new Path(
						errorFile.toString());
			} else {
				path = new Path(new File(
						workingDir, filename).toString());
			}

			IFileStore store = EFS.getLocalFileSystem().getStore(path);

			// A file that does not exist on disk opens nothing and reports nothing.
			if (!store.fetchInfo().exists())
				return;

			IWorkbench wb = PlatformUI.getWorkbench();
			IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();

			try {
				IEditorPart part = IDE
						.openEditorOnFileStore(page, store);

				if (lineNumber == 0)
					return;

				if (!(part instanceof ITextEditor))
					return;

				ITextEditor editor = (ITextEditor) part;

				IDocumentProvider provider = editor
						.getDocumentProvider();
				IEditorInput input = editor.getEditorInput();
				IRegion line = provider.getDocument(input)
						.getLineInformation(lineNumber - 1);
				editor.selectAndReveal(line.getOffset(),
						line.getLength());
			} catch (Exception e) {
				// Any failure while opening or selecting is logged, not thrown to the console.
				Log.log(e);
			}
		}

		protected abstract void matchedLine(final String matchedLine);

		public AbstractHyperlink(TextConsole console, String workingDir) {
			this.console = console;
			this.workingDir = workingDir;
		}

		@Override
		public void linkEntered() {
			// Nothing
		}

		@Override
		public void linkExited() {
			// Nothing
		}

		@Override
		public void linkActivated() {
			IRegion region = console.getRegion(this);
			int offset = region.getOffset();

			try {
				IDocument document = console.getDocument();
				// The line containing the link's start is used, so the subclass sees the full
				// console line rather than only the matched text.
				int lineNumber = document.getLineOfOffset(offset);
				IRegion lineInfo = document.getLineInformation(lineNumber);

				final int lineOffset = lineInfo.getOffset();
				final String matchedLine = document.get(lineOffset,
						lineInfo.getLength());

				matchedLine(matchedLine);

			} catch (BadLocationException e) {
				Log.log(e);
			}

		}

	}

	protected TextConsole console;

	protected String workingDir;

	public PatternMatchListener(AMPLConsole console) {
		this.workingDir = console.workingDir();
		// Each change of the console's directory is copied here, so links created later resolve
		// against it.
		console.addWorkingDirListener(new IWorkingDirListener() {

			@Override
			public void workingDirChanged(String dir) {
				setWorkingDir(dir);
			}
		});
	}

	protected void setWorkingDir(String dir) {
		this.workingDir = dir;
	}

	@Override
	public void connect(TextConsole console) {
		// The console is held only between connect and disconnect and is null otherwise.
		this.console = console;
	}

	@Override
	public void disconnect() {
		this.console = null;
	}

	@Override
	public int getCompilerFlags() {
		return 0;
	}

	@Override
	public String getLineQualifier() {
		return null;
	}
}
