package com.velmelix.ide.wizards;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates a folder in a folder: the given one, or AMPL's working directory when none is given.
 */
public class NewFolderWizard extends NewFileWizard {

	public NewFolderWizard(Path dir) {
		super(dir);
	}

	@Override
	protected String title() {
		return "New Folder";
	}

	@Override
	protected void create(Path target) throws IOException {
		Files.createDirectory(target);
	}
}
