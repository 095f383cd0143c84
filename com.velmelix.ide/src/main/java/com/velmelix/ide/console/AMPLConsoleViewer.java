package com.velmelix.ide.console;

import com.velmelix.ide.launching.IAMPLProcessTerminateListener;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.TextConsoleViewer;

/**
 * Console viewer in which only the text after console.getCaret() is editable. It keeps the caret
 * at the end, keeps command history and becomes read-only once the process terminates.
 */
public class AMPLConsoleViewer extends TextConsoleViewer {
	private IDocumentListener documentListener;
	private IAMPLProcessTerminateListener processTerminateListener;
	private ConsoleHistory history;
	private AMPLConsole console;

	/**
	 * true if a carriage return was just entered into console input
	 */
	private boolean isCarriageReturn = false;

	/**
	 * true if we have just finished a pass through the documentListener after a carriage return
	 */
	private boolean postCarriageReturn = false;

	public AMPLConsoleViewer(Composite parent, AMPLConsole console) {
		super(parent, console);
		final StyledText styledText = this.getTextWidget();
		this.history = console.getHistory();
		this.console = console;

		// move caret to end of file on focus (e.g. if user clicks on border)
		styledText.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				styledText.setCaretOffset(AMPLConsoleViewer.this.getDocument().getLength());
				// Removes itself, so only the first focus moves the caret to the end.
				styledText.removeFocusListener(this);
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		styledText.addVerifyKeyListener(new AMPLKeyChecker());

		this.processTerminateListener = new IAMPLProcessTerminateListener() {
			public void amplProcessTerminated() {
				// Termination may be reported off the UI thread, so the widget is only touched
				// through the display.
				ConsolePlugin.getStandardDisplay().asyncExec(new Runnable() {
					public void run() {
						AMPLConsoleViewer.this.setReadOnly();
					}
				});
			}
		};

		console.processTerminatedListeners().addListener(this.processTerminateListener);
	}

	@Override
	protected void handleDispose() {
		// Unregisters before disposal, so a later termination no longer reaches this viewer.
		this.console.processTerminatedListeners().removeListener(this.processTerminateListener);
		super.handleDispose();
	}

	/**
	 * Every legal line delimiter of the document is treated as a carriage return
	 */
	@Override
	protected void handleVerifyEvent(final VerifyEvent e) {
		final IDocument doc = this.getDocument();
		final String[] legalLineDelimiters = doc.getLegalLineDelimiters();
		final String eventString = e.text;

		try {
			this.isCarriageReturn = false;

			/*
			 * entering a command?
			 */
			if (e.start >= this.console.getCaret()) {
				// if a carriage return then add this to the history
				for (int i = 0; i < legalLineDelimiters.length; i++) {
					if (e.text.equals(legalLineDelimiters[i])) {
						this.isCarriageReturn = true;
						try {
							// The delimiter is not in the document yet, so the recorded command
							// excludes it. For example, with a command start of 100 and 106
							// characters, the six characters 100..105 are added.
							this.history.add(doc.get(this.console.getCaret(), this.getLenNewCommand()));
						} catch (final BadLocationException e1) {
							e1.printStackTrace();
						}
						break;
					}
				}

				// not a carriage return, so pass to normal handler
				if (!this.isCarriageReturn) {
					super.handleVerifyEvent(e);
					return;
				}
			}

			// Reached for edits before the command start and for a line delimiter typed inside the
			// command.
			final int length = doc.getLength();

			/*
			 * text inserted at the end of the document is handled normally
			 */
			if (e.start == length) {
				super.handleVerifyEvent(e);
			}
			/*
			 * otherwise (block) paste into last line of file
			 */
			else {
				try {
					// Typed or pasted text aimed at earlier output is appended at the end instead.
					// The original edit is then cancelled with doit = false, so past output is
					// never changed.
					doc.replace(length, 0, eventString);
				} catch (final BadLocationException e1) {
				}

				e.doit = false;
			}
		} finally {
			/* always reset caret to end of document */
			final StyledText text = (StyledText) e.widget;
			// Runs on every path, including the early returns after normal handling, so the caret
			// always ends up after the last character and typing continues at the prompt.
			text.setCaretOffset(text.getCharCount());
		}
	}

	/**
	 * Makes the console non-editable
	 */
	public void setReadOnly() {
		final StyledText text = this.getTextWidget();
		text.setEditable(false);
	}

	public class AMPLKeyChecker implements VerifyKeyListener {
		/**
		 * Acts only while the caret is at or after the command start. Up and Down replace the
		 * whole command with a history entry.
		 */
		public void verifyKey(final VerifyEvent event) {
			// up & down arrow keys browse the command history
			if (isCaretInEditableRange()) {
				if ((event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN)) {

					// don't allow the key press to be handled normally
					event.doit = false;

					// swap new command with appropriate element in the history
					final IDocument doc = AMPLConsoleViewer.this.getDocument();

					try {
						// The arrow key is swallowed even when the history cannot move further, so
						// the caret never leaves the command line this way.
						if (AMPLConsoleViewer.this.history.canPrevious()
								&& event.keyCode == SWT.ARROW_UP) {
							doc.replace(AMPLConsoleViewer.this.console.getCaret(),
									AMPLConsoleViewer.this.getLenNewCommand(),
									AMPLConsoleViewer.this.history.getPrevious());
						}

						if (AMPLConsoleViewer.this.history.canNext()
								&& event.keyCode == SWT.ARROW_DOWN) {
							doc.replace(AMPLConsoleViewer.this.console.getCaret(),
									AMPLConsoleViewer.this.getLenNewCommand(),
									AMPLConsoleViewer.this.history.getNext());
						}
					} catch (final BadLocationException e) {
						e.printStackTrace();
					}
				}
			}
			// home key jumps to the start of the command being entered
			if (isCaretInEditableRange() && event.keyCode == SWT.HOME) {
				event.doit = false;
				getTextWidget().setCaretOffset(AMPLConsoleViewer.this.console.getCaret());
			}
		}
	}

	@Override
	public void setDocument(final IDocument document) {
		final IDocument oldDocument = getDocument();
		super.setDocument(document);
		// The listener moves from the old document to the new one. It is removed after
		// super.setDocument, so either document may be null.
		if (oldDocument != null) {
			oldDocument.removeDocumentListener(getDocumentListener());
		}
		if (document != null) {
			document.addDocumentListener(getDocumentListener());
		}
	}

	/**
	 * Created once and reused, so setDocument removes from the old document the same listener
	 * instance it added.
	 */
	private IDocumentListener getDocumentListener() {
		if (this.documentListener != null) {
			return this.documentListener;
		}

		this.documentListener = new IDocumentListener() {
			public void documentAboutToBeChanged(final DocumentEvent event) {
			}

			public void documentChanged(final DocumentEvent event) {
				// Every change, including process output, scrolls to the end and moves the caret
				// there.
				AMPLConsoleViewer.this.revealEndOfDocument();
				AMPLConsoleViewer.this.getTextWidget().setCaretOffset(AMPLConsoleViewer.this.getTextWidget().getCharCount());

				// postCarriageReturn is true only for the one document change that follows a
				// carriage return accepted in handleVerifyEvent. The next change clears it.
				if (AMPLConsoleViewer.this.postCarriageReturn) {
					AMPLConsoleViewer.this.postCarriageReturn = false;
				}

				if (AMPLConsoleViewer.this.isCarriageReturn) {
					AMPLConsoleViewer.this.postCarriageReturn = true;
				}
			}
		};

		return this.documentListener;
	}

	protected boolean isCaretInEditableRange() {
		if (this.getTextWidget().getCaretOffset() >= this.console.getCaret()) {
			return true;
		}

		return false;
	}

	/**
	 * Widget character count minus command start. It is zero when nothing has been typed after the
	 * prompt.
	 */
	protected int getLenNewCommand() {
		return this.getTextWidget().getCharCount() - this.console.getCaret();
	}
}
