package com.velmelix.ide.console;

import com.velmelix.ide.IWorkingDirListener;
import com.velmelix.ide.Log;
import com.velmelix.ide.launching.AMPLProcess;
import com.velmelix.ide.launching.ProcessTerminatedListenerList;
import com.velmelix.ide.preferences.internal.IColorsAndFontsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.model.IFlushableStreamMonitor;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.console.TextConsolePage;
import org.eclipse.ui.console.TextConsoleViewer;
import org.eclipse.ui.part.IPageBookViewPage;

import sampl.Util;

/**
 * Console of the AMPL process. AMPL's output is inserted before the caret, which is where the
 * user's command starts; a line typed after it is sent to AMPL's standard input.
 */
public class AMPLConsole extends TextConsole {

	private final AMPLProcess process;
	private final ConsoleHistory history = new ConsoleHistory();
	private final ListenerList<IWorkingDirListener> workingDirListeners = new ListenerList<>();
	private String workingDir;
	private int caret;
	/**
	 * True while the console itself changes the document, so the change is not taken as input.
	 */
	private boolean updating;

	/**
	 * One partition for the whole document; the viewer decides what may be edited.
	 */
	private final IConsoleDocumentPartitioner partitioner = new IConsoleDocumentPartitioner() {
		private IDocument document;

		public void connect(IDocument document) {
			this.document = document;
		}

		public void disconnect() {
			document = null;
		}

		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		public boolean documentChanged(DocumentEvent event) {
			return false;
		}

		public String[] getLegalContentTypes() {
			return new String[] { IDocument.DEFAULT_CONTENT_TYPE };
		}

		public String getContentType(int offset) {
			return IDocument.DEFAULT_CONTENT_TYPE;
		}

		public ITypedRegion[] computePartitioning(int offset, int length) {
			return new ITypedRegion[] { getPartition(offset) };
		}

		public ITypedRegion getPartition(int offset) {
			return new TypedRegion(0, document.getLength(), IDocument.DEFAULT_CONTENT_TYPE);
		}

		public boolean isReadOnly(int offset) {
			return false;
		}

		public StyleRange[] getStyleRanges(int offset, int length) {
			return null;
		}
	};

	public AMPLConsole(AMPLProcess process, String name, ImageDescriptor imageDescriptor, String workingDir) {
		super(name, null, imageDescriptor, true);
		this.process = process;
		this.workingDir = workingDir;
		partitioner.connect(getDocument());
		getDocument().setDocumentPartitioner(partitioner);
		getDocument().addDocumentListener(new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			public void documentChanged(DocumentEvent event) {
				if (!updating && event.getOffset() >= caret && event.getText() != null
						&& event.getText().contains("\n"))
					sendInput();
			}
		});
		setFont(JFaceResources.getFont(IColorsAndFontsConstants.CONSOLE_FONT));
		setBackground(JFaceResources.getColorRegistry().get(IColorsAndFontsConstants.CONSOLE_COLOR));
		IStreamMonitor output = process.getStreamsProxy().getOutputStreamMonitor();
		if (output instanceof IFlushableStreamMonitor)
			((IFlushableStreamMonitor) output).setBuffered(false);
		output.addListener((text, monitor) -> runInUI(() -> insert(text)));
	}

	@Override
	protected IConsoleDocumentPartitioner getPartitioner() {
		return partitioner;
	}

	@Override
	public IPageBookViewPage createPage(IConsoleView view) {
		return new TextConsolePage(this, view) {
			@Override
			protected TextConsoleViewer createViewer(Composite parent) {
				return new AMPLConsoleViewer(parent, AMPLConsole.this);
			}
		};
	}

	private static void runInUI(Runnable runnable) {
		if (Display.getCurrent() != null)
			runnable.run();
		else
			ConsolePlugin.getStandardDisplay().asyncExec(runnable);
	}

	/**
	 * Inserts text at the caret, so a command being typed stays after it, and moves the caret past
	 * it.
	 */
	private void insert(String text) {
		updating = true;
		try {
			getDocument().replace(caret, 0, text);
			caret += text.length();
		} catch (BadLocationException e) {
			Log.log(e);
		} finally {
			updating = false;
		}
	}

	/**
	 * Sends everything from the caret to the end to AMPL; the caret moves to the end.
	 */
	private void sendInput() {
		IDocument document = getDocument();
		try {
			String command = document.get(caret, document.getLength() - caret);
			caret = document.getLength();
			process.getStreamsProxy().write(command.endsWith("\n") ? command : command + "\n");
		} catch (BadLocationException | IOException e) {
			Log.log(e);
		}
	}

	/**
	 * Offset where the user's command starts: the end of AMPL's last output.
	 */
	public int getCaret() {
		return caret;
	}

	public ConsoleHistory getHistory() {
		return history;
	}

	public ProcessTerminatedListenerList processTerminatedListeners() {
		return process;
	}

	/**
	 * Shows the command as if typed at the caret and sends it to AMPL. Any thread may call it.
	 */
	public void typeAndSendUICommand(String command) {
		runInUI(() -> {
			insert(command + "\n");
			try {
				process.getStreamsProxy().write(command + "\n");
			} catch (IOException e) {
				Log.log(e);
			}
		});
	}

	@Override
	public void clearConsole() {
		runInUI(() -> {
			updating = true;
			getDocument().set("");
			caret = 0;
			updating = false;
		});
	}

	public String workingDir() {
		return workingDir;
	}

	/**
	 * Changes AMPL's working directory to dir, relative to the current one, and tells the
	 * listeners. Returns false, changing nothing, when dir is not an existing directory.
	 */
	public boolean setWorkingDir(String dir) {
		Path path;
		try {
			path = Paths.get(workingDir).resolve(dir).normalize();
		} catch (RuntimeException e) {
			return false;
		}
		if (!Files.isDirectory(path))
			return false;
		workingDir = path.toString();
		typeAndSendUICommand("cd " + Util.quote(workingDir) + ";");
		for (IWorkingDirListener listener : workingDirListeners)
			listener.workingDirChanged(workingDir);
		return true;
	}

	public void addWorkingDirListener(IWorkingDirListener listener) {
		workingDirListeners.add(listener);
	}

	public void removeWorkingDirListener(IWorkingDirListener listener) {
		workingDirListeners.remove(listener);
	}
}
