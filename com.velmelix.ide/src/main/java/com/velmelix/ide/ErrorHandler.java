/*
 * Shows errors to the user in two ways. handle opens a modal dialog whose message sits in a
 * read-only text box, and report logs a status and displays it through the workbench status
 * manager.
 */
package com.velmelix.ide;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

public class ErrorHandler {

	/**
	 * Message dialog with no parent shell, whose message is a read-only wrapping text field
	 * instead of a label.
	 */
	private static class ErrorDialog extends MessageDialog {

		private Text messageText;

		public ErrorDialog(String title, String message) {
			super(null, title, null, message, MessageDialog.ERROR,
					new String[] { IDialogConstants.CLOSE_LABEL }, 0);
		}
		
		@Override
		protected Control createMessageArea(Composite composite) {
			// The message is blanked while the superclass builds the area so that it adds no
			// message label, and it is restored in finally even if that step fails.
			String savedMessage = message;
			try {
				message = null;
				super.createMessageArea(composite);
			} finally {
				message = savedMessage;
			}
			if (message != null) {
				messageText = new Text(composite, SWT.BORDER | SWT.WRAP
						| SWT.READ_ONLY);
				messageText.setText(message);
				// The width is held at about 300 dialog units, and the height follows the wrapped
				// text.
				GridDataFactory
						.fillDefaults()
						.align(SWT.FILL, SWT.BEGINNING)
						.grab(true, false)
						.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
						.applyTo(messageText);
			}
			return composite;
		}
	}

	public void handle(final String title, final String message) {
		// syncExec runs the dialog on the UI thread and blocks the caller until the dialog closes,
		// so start waits for the user before it throws.
		Display.getDefault().syncExec(new Runnable() {
			
			public void run() {
				ErrorDialog dialog = new ErrorDialog(title, message);
				dialog.open();
			}
		});
	}

	/**
	 * Logs and shows the error through the Eclipse status handler.
	 */
	public static void report(Exception e, String message) {
		IStatus status = new Status(IStatus.ERROR, Plugin.ID, message, e);
		StatusManager.getManager().handle(status, StatusManager.LOG
				| StatusManager.SHOW);
	}

}
