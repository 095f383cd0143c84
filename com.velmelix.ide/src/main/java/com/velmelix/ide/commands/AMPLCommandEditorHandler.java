package com.velmelix.ide.commands;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.ErrorHandler;
import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Command handler that can be executed from an editor window. The handler
 * determines the command type (either model, data or include) from the file
 * extension of the edited file and sends it to AMPL.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class AMPLCommandEditorHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String command = event.getParameter("com.velmelix.ide.commandType");

		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		// The cast assumes the active editor was opened on a file store input; any other editor
		// input type throws ClassCastException here.
		FileStoreEditorInput input = (FileStoreEditorInput)editor.getEditorInput();
		URI uri = input.getURI();
		try {
			// A URI that cannot be turned into a local path is reported to the user below instead
			// of propagating.
			Path path = Paths.get(uri);
			CDEResource cdeResource = new CDEResource(path.toString());
			if(cdeResource.isFile()) {
				Path file = cdeResource.getFile();
				command = getCommandFromExtension(cdeResource);
				AMPLService service = PlatformUI.getWorkbench().getService(AMPLService.class);
				// The path is wrapped in single quotes, so an edited "/tmp/diet.mod" sends: model
				// '/tmp/diet.mod';
				service.sendAMPLCommand(command + " '" + file.toString() + "';");
			}
		} catch(IllegalArgumentException | FileSystemNotFoundException e) {
			ErrorHandler.report(e, "Unable to execute this file in AMPL.");
		}
		return null;
	}

	/**
	 * Determines what command should be used from the file extension.
	 * 
	 * @param cdeResource the {@link com.velmelix.ide.views.internal.CDEModel.CDEResource CDEResource} of the selected
	 * elements.
	 * @return The AMPL command.
	 */
	public String getCommandFromExtension(CDEResource cdeResource) {
		String ext = cdeResource.getFileExtension();
		String command = "";
		// A null extension would throw NullPointerException in this switch; matching is
		// case-sensitive, so "MOD" falls through to include.
		switch(ext) {
		case "dat": command = "data"; break;
		case "mod": command = "model"; break;
		// Any other extension, or none at all, is sent with include.
		default: command = "include";
		}
		return command;
	}
}
