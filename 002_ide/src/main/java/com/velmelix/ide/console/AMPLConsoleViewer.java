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

public class AMPLConsoleViewer extends TextConsoleViewer {

	private IDocumentListener documentListener;
	private IAMPLProcessTerminateListener processTerminateListener;

	private ConsoleHistory history;

	private AMPLConsole console;

	/**
	 * Wires focus, key, verify and process-termination handling onto the console widget; the
	 * termination listener is detached again in handleDispose.
	 */
	public AMPLConsoleViewer(Composite parent, AMPLConsole console) {
		super(parent, console);
		StyledText styledText = getTextWidget();
		this.history = console.getHistory();
		this.console = console;
		styledText.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				// This will place the cursor at the end of the console the first time it's focused
				styledText.setCaretOffset(getDocument().getLength());
				styledText.removeFocusListener(this);
			}
		});
		styledText.addVerifyKeyListener(new AMPLKeyChecker());
		processTerminateListener = new IAMPLProcessTerminateListener() {

			@Override
			public void amplProcessTerminated() {
				// setEditable has to run on the display thread, so it is posted there instead of
				// being called from whichever thread reports termination.
				ConsolePlugin.getStandardDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						setReadOnly();
					}
				});

			}
		};
		this.console.processTerminatedListeners().addListener(processTerminateListener);
	}

	@Override
	protected void handleDispose() {

		// Unregister so the console does not call setReadOnly on a disposed viewer.
		this.console.processTerminatedListeners().removeListener(processTerminateListener);
		super.handleDispose();
	}

	private boolean isCarriageReturn = false;

	@Override
	protected void handleVerifyEvent(VerifyEvent e) {

		IDocument doc = getDocument();
		String[] legalLineDelimiters = doc.getLegalLineDelimiters();
		String eventString = e.text;
		try {
			// Reset for each event; the document listener also reads this flag while the replace
			// below runs, and it stays set until the next verify event.
			isCarriageReturn = false;
			// The edit lies in the editable region after the last command.
			if (e.start >= console.getCaret()) {
				// new text typed
				for (int i = 0; i < legalLineDelimiters.length; i++) {
					if (e.text.equals(legalLineDelimiters[i])) {
						isCarriageReturn = true;
						try {
							// Capture the command from the caret to the end before the delimiter
							// is inserted, so the history entry holds no line break.
							history.add(doc.get(console.getCaret(), getLenNewCommand()));
						} catch (BadLocationException e1) {
							e1.printStackTrace();
						}
						break;
					}
				}
				if (!isCarriageReturn) {
					super.handleVerifyEvent(e);
					return;
				}

			}
			// Reached for edits before the caret and for Enter. Unless the edit is already at the
			// end, the text is appended to the document end and the widget edit is cancelled, so
			// Enter never splits a command.
			int length = doc.getLength();

			if (e.start == length) {
				super.handleVerifyEvent(e);
			}

			else {
				try {
					doc.replace(length, 0, eventString);
				} catch (BadLocationException e1) {

				}
				e.doit = false;
			}
		} finally {
			StyledText text = (StyledText) e.widget;
			// After Enter, move the caret past the inserted delimiter.
			if (isCarriageReturn)
				text.setCaretOffset(text.getCharCount());

		}

	}


	public void setReadOnly() {
		getTextWidget().setEditable(false);

	}

	@Override
	public void setDocument(IDocument document) {

		IDocument oldDocument = getDocument();
		// Swap the single shared listener from the old document to the new one.
		super.setDocument(document);
		if (oldDocument != null) {
			oldDocument.removeDocumentListener(getDocumentListener());
		}
		if (document != null) {
			document.addDocumentListener(getDocumentListener());

		}
	}

	private boolean postCarriageReturn = false;

	/**
	 * Created once so the same instance can later be removed from a replaced document.
	 */
	private IDocumentListener getDocumentListener() {
		if (documentListener != null)
			return documentListener;

		documentListener = new IDocumentListener() {

			@Override
			public void documentChanged(DocumentEvent event) {
				// This will reveal the end of the document whenever it's changed.
				revealEndOfDocument();
				// Because isCarriageReturn stays true until the next key event, output that
				// arrives after Enter also pulls the caret to the end.
				if (isCarriageReturn) {
					getTextWidget().setCaretOffset(getTextWidget().getCharCount());
				}

				if (postCarriageReturn) {
					postCarriageReturn = false;
				}

				if (isCarriageReturn) {
					postCarriageReturn = true;
				}

			}

			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}
		};

		return documentListener;
	}

	protected boolean isCaretInEditableRange() {
		// Returns true if the insertion caret is in the editable range, i.e.
		// after the last command. Otherwise false is returned.
		if (getTextWidget().getCaretOffset() >= console.getCaret()) {
			return true;
		}
		return false;
	}

	/**
	 * For example, 120 characters with the command starting at 100 gives 20.
	 */
	protected int getLenNewCommand() {
		// Returns the length of the new command to be executed
		return getTextWidget().getCharCount() - console.getCaret();
	}

	public class AMPLKeyChecker implements VerifyKeyListener {

		@Override
		public void verifyKey(VerifyEvent event) {
			if (isCaretInEditableRange()) {
				if (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN) {
					// Stop the widget from moving the caret; up and down swap the typed command
					// for a history entry instead.
					event.doit = false;
					IDocument doc = getDocument();
					try {
						// Get new command to replace
						if (history.canPrevious() && event.keyCode == SWT.ARROW_UP) {
							doc.replace(console.getCaret(), getLenNewCommand(), history.getPrevious());
						}
						// Get new command to replace
						if (history.canNext() && event.keyCode == SWT.ARROW_DOWN) {
							doc.replace(console.getCaret(), getLenNewCommand(), history.getNext());
						}
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}
			}
			// Home goes to the start of the command, not the start of the line.
			if (isCaretInEditableRange() && event.keyCode == SWT.HOME) {
				// Resets the caret position to editable range
				event.doit = false;
				getTextWidget().setCaretOffset(console.getCaret());
			}
		}
	}

}
