package com.velmelix.ide.commands;

import com.velmelix.ide.AMPLService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Prompts a user on whether or not to restore the defaults and restart the
 * IDE.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class ResetRestartHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		
		// Nothing changes unless the user confirms.
		boolean result = MessageDialog.openConfirm(window.getShell(), "Restore to defaults", "Are you sure you wish to reset the IDE on restart?");
		if(result) {
			// Close all editors
			HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().closeAllEditors(true);
			
			// Editors are closed first, with a prompt to save unsaved changes. Defaults are
			// restored next, and restart comes last because it shuts down the workbench.
			AMPLService service = PlatformUI.getWorkbench().getService(AMPLService.class);
			service.restoreDefaults();
			PlatformUI.getWorkbench().restart();
		}
		return null;
	}
}
