package com.velmelix.ide.commands;

import com.velmelix.ide.console.AMPLConsole;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

/**
 * Handler for the "Clear Console" button on the AMPL console in the IDE.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class AMPLConsoleHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
	    // Every registered AMPL console is cleared, not just the visible one; consoles of other
	    // types are left untouched.
	    IConsole[] allConsoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
	    for(IConsole iConsole : allConsoles) {
	      if (iConsole instanceof AMPLConsole){
	         AMPLConsole console = (AMPLConsole) iConsole;
	         console.clearConsole();
	      }
	   }
		return null;
	}

}
