package com.velmelix.ide.launching;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.Log;
import com.velmelix.ide.console.AMPLConsole;
import com.velmelix.ide.utils.Tuple;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /* The console associated with this process */
    private static AMPLConsole console;

    static final String PLUGIN_DIR_ATTR = "com.velmelix.ide.PluginDir";

    static final String PROMPT = "ampl: ";

    private ListenerList<IAMPLProcessTerminateListener> processTerminatedList = new ListenerList<IAMPLProcessTerminateListener>();

    AMPLProcess(ILaunch launch, Process process, String name, String workingDir) {
	super(launch, process, name, null);
	// The console field is static, so every new process replaces the console that getConsole
	// returns on all instances, including older ones.
	console = new AMPLConsole(this, "AMPL", null, workingDir);
	ConsolePlugin.getDefault().getConsoleManager()
		.addConsoles(new IConsole[] { console });
    }

    private static File getStartupWorkingDir(IEclipsePreferences prefs,
	    Tuple<Path, Path[]> args) {
	// A path supplied by the caller wins. The saved preference is used only if it names an
	// existing path; otherwise the user's home directory is used.
	if (args.x != null)
	    return args.x.toFile();
	String workingDir = prefs.get("WorkingDirectory", null);
	if (workingDir == null || !Files.exists(Paths.get(workingDir)))
	    workingDir = System.getProperty("user.home");
	return new File(workingDir);
    }

    /**
     *
     * @param sl
     *            an AMPLStreamListener, for implicit listening to stdout
     * @param env
     *            environment variables to set for the process
     * @throws IOException
     */
    public static AMPLProcess start(AMPLService service,
	    IStreamListener sl, Map<String, String> env,
	    IEclipsePreferences prefs, Tuple<Path, Path[]> args)
	    throws IOException, CoreException {

	String amplPath = service.amplPath();
	Log.log(String.format("Starting ampl: %s", amplPath));

	ProcessBuilder pb = new ProcessBuilder(amplPath, "-b4");

	Log.log(String.format("Environment: %s", env));

	pb.directory(getStartupWorkingDir(prefs, args));
	// Merging stderr into stdout lets a single output monitor see error messages as well as
	// results.
	pb.redirectErrorStream(true);

	// Set environment
	pb.environment().putAll(env);

	// Launch through the AMPL launch configuration
	ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();

	ILaunchConfigurationType configType = launchMgr
		.getLaunchConfigurationType(LaunchDelegate.AMPL_ID);
	ILaunchConfigurationWorkingCopy config = configType
		.newInstance(null, "main");

	ILaunch launch = config.launch("run", null);
	launch.setAttribute(PLUGIN_DIR_ATTR, service.pluginDir());
	String name = "";

	AMPLProcess p = Platform.isWindows() ? new WindowsAMPLProcess(
		launch, pb, name) : new UnixAMPLProcess(launch, pb, name);

	// Drops the debug UI's own console for this launch. Output is shown in the AMPLConsole that
	// the constructor registered instead.
	DebugUIPlugin.getDefault().getProcessConsoleManager()
		.launchRemoved(launch);

	IStreamsProxy proxy = p.getStreamsProxy();

	if (sl != null)
	    proxy.getOutputStreamMonitor().addListener(sl);

	// Fixes the prompt text to PROMPT, which UnixAMPLProcess and LaunchDelegate's prompt listener
	// look for in the output.
	String cmd = String.format("option prompt1 '%s';\n", PROMPT);
	proxy.write(cmd);
	return p;
    }

    public void stop(AMPLService service) throws DebugException {
	if (canTerminate()) {
	    // Listeners are cleared first so a deliberate stop does not notify them.
	    processTerminatedList.clear();
	    terminate();
	    terminate();
	} else {
	    // When canTerminate is false, for example on Unix before the first prompt, the base
	    // RuntimeProcess termination runs instead of the overridden terminate.
	    super.terminate();
	}
    }

    public AMPLConsole getConsole() {
	return console;
    }

    /**
     * Returns false only when no console has been created yet.
     */
    public boolean sendAMPLCommand(String command) {
	if (console != null) {
	    console.typeAndSendUICommand(command);
	    return true;
	}

	return false;
    }

    // ------------------------------- Interaction -------------------------

    @Override
    public void addListener(IAMPLProcessTerminateListener listener) {
	processTerminatedList.add(listener);
    }

    @Override
    public void removeListener(IAMPLProcessTerminateListener listener) {
	processTerminatedList.remove(listener);
    }

    @Override
    public Object[] getListeners() {
	return processTerminatedList.getListeners();
    }

    private void notifyTerminateListeners() {
	for (Object l : processTerminatedList.getListeners()) {
	    IAMPLProcessTerminateListener listener = (IAMPLProcessTerminateListener) l;
	    listener.amplProcessTerminated();
	}
    }

    /*
     * Also notifies the registered terminate listeners.
     */
    @Override
    protected void fireTerminateEvent() {
	// The debug event is fired first, then the AMPL terminate listeners are told.
	super.fireTerminateEvent();
	notifyTerminateListeners();
    }

}
