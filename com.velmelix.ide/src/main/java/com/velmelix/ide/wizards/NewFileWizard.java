package com.velmelix.ide.wizards;

import com.velmelix.ide.AMPLService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates an empty file in a folder: the given one, or AMPL's working directory when none is
 * given.
 */
public class NewFileWizard extends Wizard {

	private final NamePage page;

	/**
	 * Asks for the folder and the name; an empty name or one that exists is refused.
	 */
	private class NamePage extends WizardPage {
		private final Path dir;
		Text folder;
		Text name;

		NamePage(Path dir) {
			super("name", getWindowTitle(), null);
			this.dir = dir;
		}

		@Override
		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			new Label(composite, SWT.NONE).setText("Folder:");
			folder = new Text(composite, SWT.BORDER | SWT.SINGLE);
			folder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			folder.setText(dir.toString());
			new Label(composite, SWT.NONE).setText("Name:");
			name = new Text(composite, SWT.BORDER | SWT.SINGLE);
			name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			folder.addModifyListener(e -> validate());
			name.addModifyListener(e -> validate());
			setControl(composite);
			validate();
		}

		Path target() {
			return Paths.get(folder.getText()).resolve(name.getText());
		}

		void validate() {
			String error = null;
			try {
				if (name.getText().trim().isEmpty())
					error = "Enter a name.";
				else if (!Files.isDirectory(Paths.get(folder.getText())))
					error = "The folder does not exist.";
				else if (Files.exists(target()))
					error = "'" + name.getText() + "' already exists.";
			} catch (InvalidPathException e) {
				error = "Invalid name.";
			}
			setErrorMessage(error);
			setPageComplete(error == null);
		}
	}

	public NewFileWizard(Path dir) {
		setWindowTitle(title());
		AMPLService service = AMPLService.instance();
		if (dir == null)
			dir = Paths.get(service != null ? service.console().workingDir() : System.getProperty("user.home"));
		page = new NamePage(dir);
	}

	protected String title() {
		return "New File";
	}

	protected void create(Path target) throws IOException {
		Files.createFile(target);
	}

	@Override
	public void addPages() {
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		try {
			create(page.target());
			return true;
		} catch (IOException | InvalidPathException e) {
			page.setErrorMessage(e.toString());
			return false;
		}
	}
}
