/*
 * Dialog that renames a file or directory within its own parent directory. createDialogArea builds
 * a one-column form whose text field is prefilled with the current name. okPressed resolves the
 * entered name next to the old one and moves the file there. Overwriting an existing target
 * requires the user's confirmation first.
 */
package com.velmelix.ide.commands;

import com.velmelix.ide.ErrorHandler;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog box for rename operations in the current directory explorer view. 
 * 
 *
 */
public class RenameDialog extends TrayDialog {
	/**
	 * The path being renamed; only its last name element changes, and its parent is kept.
	 */
	private Path file;
	private Text filenameText;

	protected RenameDialog(Shell parentShell, Path file) {
		super(parentShell);
		this.file = file;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 15;
		layout.numColumns = 1;
		composite.setLayout(layout);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(data);

		Label label = new Label(composite, SWT.NONE);
		label.setText("New name: ");
		
		this.filenameText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		this.filenameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));		
		this.filenameText.setText(file.getFileName().toString());
		return parent;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Rename File");
	}
			
	/**
	 * Renames the file to the entered name. If a file with that name already
	 * exists, asks whether to replace it.
	 */
	@Override
	protected void okPressed() {
		// resolveSibling keeps the parent directory, so renaming /w/a.mod to "b.mod" gives
		// /w/b.mod.
		Path newFile = file.resolveSibling(filenameText.getText()); 
		try {
			if(Files.exists(newFile)) {
				boolean replace = MessageDialog.openQuestion(getShell(), "Replace", "This file or directory already exists.\nWould you like to replace it?");			
				// Declining returns before super.okPressed(), so the dialog stays open for a
				// different name.
				if(!replace) {
					return;
				}
				Files.move(file, newFile, StandardCopyOption.REPLACE_EXISTING);
			} else {
				// Without REPLACE_EXISTING, a target that appears between the exists check and the
				// move throws FileAlreadyExistsException, which is handled below.
				Files.move(file, newFile);
			}		
		} catch (FileAlreadyExistsException e) {			
			MessageDialog.openError(getShell(), "Error!", "File/directory cannot be renamed.");
		} catch (IOException ex) {
			ErrorHandler.report(ex, "File/directory cannot be renamed.");
		}							
		// Reached after a failed move too, because the catch blocks only report the error, so the
		// dialog closes either way.
		super.okPressed();
	}
}
