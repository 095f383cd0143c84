package com.velmelix.ide.commands;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import java.nio.file.Path;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler that can be executed from a current directory explorer view.
 * The handler determines the command type (either model, data or include)
 * from the file extension of the selected file and sends it to AMPL.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class AMPLCommandHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String command = event.getParameter("com.velmelix.ide.commandType");
		// Throws ExecutionException when there is no current selection rather than returning null.
		ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
		if(selection instanceof IStructuredSelection) {
			IStructuredSelection strucSelection = (IStructuredSelection) selection;
			// Only the first selected element is used; further selected files are ignored.
			if(strucSelection.getFirstElement() instanceof CDEResource) {
				CDEResource element = (CDEResource) strucSelection.getFirstElement();
				if(element.isFile()) {
					Path file = element.getFile();
					command = getCommandFromExtension(element);
					AMPLService service = PlatformUI.getWorkbench().getService(AMPLService.class);
					// A selected "diet.dat" gives: data '<full path>/diet.dat';
					service.sendAMPLCommand(command + " '" + file.toString() + "';");
				}
			}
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
		// Same mapping as the editor handler: case-sensitive, and a null extension throws
		// NullPointerException.
		switch(ext) {
		case "dat": command = "data"; break;
		case "mod": command = "model"; break;
		default: command = "include";
		}
		return command;
	}
}
