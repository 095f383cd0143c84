package com.velmelix.ide.commands;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.launching.AMPLProcess;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Calls the AMPL command <code>reset;</code>.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class ResetAMPLHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		AMPLService service = PlatformUI.getWorkbench().getService(AMPLService.class);
		AMPLProcess process = service.amplProcess();
		// reset; is sent only while an AMPL process exists; otherwise the command does nothing.
		if(process != null) {
			service.sendAMPLCommand("reset;");			
		} 
		return null;
	}
}
