/*
 * Stops the running AMPL process. It gets the current process from the workbench's AMPLService and
 * terminates it only if the process reports that it can be terminated; a DebugException is
 * reported through ErrorHandler.
 */
package com.velmelix.ide.commands;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.ErrorHandler;
import com.velmelix.ide.launching.AMPLProcess;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.ui.PlatformUI;

/**
 * Interrupts AMPL.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class InterruptAMPLHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		AMPLService service = PlatformUI.getWorkbench().getService(AMPLService.class);
		AMPLProcess process = service.amplProcess();
		// A null process means AMPL is not running, so the command does nothing.
		if(process != null) {
			try {
				if(process.canTerminate())
					process.terminate();
			} catch (DebugException e) {
				ErrorHandler.report(e, "Error interrupting AMPL");
			}
		} 
		return null;
	}
}
