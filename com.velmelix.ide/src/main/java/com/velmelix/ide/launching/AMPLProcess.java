/*
 * Starts the AMPL executable as an Eclipse debug runtime process, gives it a console and tells its
 * own listeners when it ends. start builds the process command line, environment and working
 * directory, gets an ILaunch from the AMPL launch configuration type, and picks the Windows or
 * Unix subclass. It then attaches the optional output listener and sets AMPL's prompt. The console
 * field is static, so every instance shares the console of the most recently constructed process.
 * Termination reaches listeners through fireTerminateEvent, which runs the debug framework's event
 * first and then this class's own listener list.
 */
package com.velmelix.ide.launching;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.Log;
import com.velmelix.ide.console.AMPLConsole;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

public class AMPLProcess extends RuntimeProcess implements ProcessTerminatedListenerList {

	/**
	 * Launch attribute key under which start stores the service's plugin directory.
	 */
	static final String PLUGIN_DIR_ATTR = "com.velmelix.ide.PluginDir";

	/**
	 * Sent as AMPL's prompt1 option right after start, so the prompt AMPL prints is this text.
	 */
	static final String PROMPT = "ampl: ";

	/**
	 * Static, so every constructor replaces it and getConsole or sendAMPLCommand on any instance
	 * use the newest console.
	 */
	private static AMPLConsole console;

	private ListenerList<IAMPLProcessTerminateListener> processTerminatedList =
			new ListenerList<IAMPLProcessTerminateListener>();

	AMPLProcess(final ILaunch launch, final Process process, final String name, String workingDir) {
		super(launch, process, name, null);

		// The new console gets this process, the name "AMPL" and the working directory, and is
		// added to the console manager so it shows in the Console view.
		console = new AMPLConsole(this, "AMPL", null, workingDir);

		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
	}

	public static AMPLProcess start(AMPLService service, IStreamListener sl, Map<String, String> env, IEclipsePreferences prefs) throws IOException, CoreException {
		String amplPath = service.amplPath();
		Log.log(String.format("Starting ampl: %s", amplPath));
		final ProcessBuilder pb =
				new ProcessBuilder(amplPath, "-b4");
		Log.log(String.format("Environment: %s", env));
		// With no working directory preference, or one naming a path that does not exist (for
		// example a deleted folder), AMPL starts in the user's home directory.
		String workingDir = prefs.get(AMPLService.WORKING_DIR_KEY, null);
		if (   workingDir == null 
			|| !Files.exists(Paths.get(workingDir))) {
			workingDir = System.getProperty("user.home");
		}
		pb.directory(new File(workingDir));
		// Merges stderr into stdout, so the output listener also receives AMPL's error messages.
		pb.redirectErrorStream(true);
		pb.environment().putAll(env);

		ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType configType = launchMgr.getLaunchConfigurationType(LaunchDelegate.AMPL_ID);
		// A new, unsaved working copy named "main" of the AMPL launch type, launched in run mode
		// only to obtain an ILaunch.
		ILaunchConfigurationWorkingCopy config = configType.newInstance(null, "main");
		ILaunch launch = config.launch(ILaunchManager.RUN_MODE, null);
		launch.setAttribute(PLUGIN_DIR_ATTR, service.pluginDir());

		AMPLProcess p;
		String name = "";
		if (Platform.isWindows())
			p = new WindowsAMPLProcess(launch, pb, name);
		else
			p = new UnixAMPLProcess(launch, pb, name);
		DebugUIPlugin.getDefault().getProcessConsoleManager().launchRemoved(launch);
		IStreamsProxy proxy = p.getStreamsProxy();
		if (sl != null)
			proxy.getOutputStreamMonitor().addListener(sl);
		// Written through the streams proxy, the same channel the output listener is attached to
		// just above.
		proxy.write("option prompt1 '" + PROMPT + "';\n");
		return p;
	}


	public void stop(AMPLService service) throws DebugException {
		/* service not currently used */
		if (this.canTerminate()) {
			// Listeners are cleared before terminating, so a stop through this method does not
			// notify them.
			this.processTerminatedList.clear();
			this.terminate();
			this.terminate();
		} else
			super.terminate();
	}


	public AMPLConsole getConsole() {
		return console;
	}

	public boolean sendAMPLCommand(String command) {
		// Null only until the first AMPLProcess has been constructed, because the field is static.
		if (console != null) {
			console.typeAndSendUICommand(command);
			return true;
		} else
			return false;
	}

	@Override
	public void addListener(final IAMPLProcessTerminateListener listener) {
		this.processTerminatedList.add(listener);
	}

	@Override
	public void removeListener(final IAMPLProcessTerminateListener listener) {
		this.processTerminatedList.remove(listener);
	}

	@Override
	public Object[] getListeners() {
		return this.processTerminatedList.getListeners();
	}

	private void notifyTerminateListeners() {
		// getListeners returns an array snapshot, so a listener may add or remove listeners during
		// notification.
		for (final Object listener : this.processTerminatedList.getListeners()) {
			((IAMPLProcessTerminateListener) listener).amplProcessTerminated();
		}
	}

	@Override
	protected void fireTerminateEvent() {
		// The debug framework's terminate event fires first; AMPLConsoleViewer's listener then
		// makes the console read-only on the UI thread.
		super.fireTerminateEvent();
		this.notifyTerminateListeners();
	}
}
