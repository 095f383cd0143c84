/*
 * Locates the AMPL executable, checks its license output, and starts and tracks one AMPL process
 * for the workbench. start searches directories relative to the install and then PATH, runs the
 * executable with -v, and passes the output to checkAMPLOutput together with a release number
 * taken from the bundle version. Any failure is shown through ErrorHandler before a
 * LicenseException is thrown. On success, startAMPL launches the process with an environment built
 * from PATH and the preferences, then attaches an error listener and a listener that saves
 * working-directory changes. openAMPLConsole and restartAMPL reach start through dependency
 * injection, and stop clears the process so the next call starts a new one.
 */
package com.velmelix.ide;

import com.velmelix.ide.console.AMPLConsole;
import com.velmelix.ide.launching.AMPLErrorListener;
import com.velmelix.ide.launching.AMPLProcess;
import com.velmelix.ide.views.internal.CDEModel.IDEUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugException;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.util.Util;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;

/**
 * Encapsulates a running AMPL subProcess.
 */
// TODO Ensure initialization easier to follow.
public class AMPLService {

	/**
	 * Directory of this bundle on disk; searchPaths climbs up from it to find the install
	 * directory.
	 */
	private String pluginDir;
	private String amplPath; // non-null only if found, after start()
	private AMPLProcess amplProcess; // non-null only if started successfully
	/**
	 * Preference node injected into start, which is the only place that sets it; it is kept for
	 * the working-directory listener and restoreDefaults.
	 */
	private IEclipsePreferences prefs;

	/**
	 * Returns null when the version output shows a usable license, otherwise the message to show.
	 * A busy license yields an empty string, which is still non-null, so start reports it with
	 * only the path and the output. An expiry number below releaseDate is rejected, and one at or
	 * above it passes. Output that matches none of the patterns gets the assistance text.
	 */
	private String checkAMPLOutput(String output, int releaseDate) {
		final String lineSeparator = System.getProperty("line.separator");

		String license = "License .* for ampl is busy";
		// DOTALL lets the leading and trailing .* span line breaks, so each pattern finds its
		// phrase anywhere in multi-line output.
		Pattern pattern = Pattern.compile(".*" +
		// Error cases
				license + ".*",
				Pattern.DOTALL);
		Matcher matcher = pattern.matcher(output);
		if (matcher.matches())
			return "";

		// Group 2 is the number after whichever phrase matched; the expired-license alternative
		// needs AMPL Version at the start of the next line.
		String re = ".*(Temporary license expires" //
				+ "|Demo license with maintenance expiring"//
				+ "|The license for this AMPL processor has expired." + lineSeparator + "AMPL Version"//
				+ "|Maintenance expires with version"//
				+ ") (\\d+).*";
		pattern = Pattern.compile(re, Pattern.DOTALL);
		matcher = pattern.matcher(output);
		if (matcher.matches()) {
			int maintDate = Integer.parseInt(matcher.group(2));
			if (maintDate < releaseDate)
				return String.format("This version of IDE requires maintenance expiration date of %d or later."
						+ "\n%s\n", releaseDate, Messages.Plugin_Assistance);
			return null;
		}
		
		// Success cases
		pattern = Pattern.compile(".*(AMPL Student Version" //
				+ "|License [0-9a-fA-F]+-[0-9] for ).*", Pattern.DOTALL);
		if (pattern.matcher(output).matches())
			return null;
		
		return Messages.Plugin_Assistance + "\n";
	}

	/**
	 * Expects a qualifier of yyyyMMdd followed by four more digits, the same shape as the fallback
	 * format, and divides by 10000 to drop those last four digits, leaving the eight-digit
	 * yyyyMMdd number. An unexpanded qualifier falls back to today's date, so such a build accepts
	 * any maintenance expiry from today on.
	 */
	protected int getReleaseDate(Bundle amplBundle) {
		String v = amplBundle.getVersion().getQualifier();
		if ("qualifier".equals(v))
			v = new SimpleDateFormat("yyyyMMdd0000").format(new Date());
		return (int) (Long.parseLong(v) / 10000);
	}

	/**
	 * Runs the command, waits for it to finish and returns its output.
	 */
	protected String run(ProcessBuilder pb) throws IOException {
		Process p = pb.start();
		// Closing stdin and stderr leaves stdout as the only stream to read; start merges errors
		// into it.
		p.getOutputStream().close();
		p.getErrorStream().close();
		try (Scanner s = new Scanner(p.getInputStream())) {
			// The end-of-input delimiter turns the whole output into a single token, and no output
			// gives an empty string.
			s.useDelimiter("\\Z");
			return s.hasNext() ? s.next() : "";
		}
	}

	public AMPLService(String pluginDir) {
		this.pluginDir = pluginDir;
	} 
	
	public AMPLService() throws IOException {
		// The bundle root is turned into a file URL so that pluginDir names a local directory
		// path.
		Bundle bundle = Platform.getBundle("com.velmelix.ide"); //org.eclipse.core.runtime
		URL location = FileLocator.find(bundle, new Path(""), null);
		String dir = FileLocator.toFileURL(location).getFile();
		pluginDir = new Path(dir).toString();
	}

	public final String pluginDir() {
		return pluginDir;
	}

	public final String amplPath() {
		return amplPath;
	}
	
	/**
	 * Returns two directories: the parent of the install directory and the install directory's
	 * ampl subdirectory. For pluginDir /a/b/plugins/ide the install directory is /a/b, which gives
	 * /a and /a/b/ampl; on macOS two more levels are climbed first.
	 */
	public List<String> searchPaths() {
		List<String> paths = new ArrayList<>();
		File plugins = new File(pluginDir);
		
		File app = plugins // -> plugins
				.getParentFile()
				.getParentFile()
						;
		if (com.sun.jna.Platform.isMac())
			app = app.getParentFile().getParentFile();
		paths.add(app.getParentFile().getPath());
		app = new File(app, "ampl");
		paths.add(app.getPath());

		return paths;
	}

	public AMPLProcess amplProcess() {
		return amplProcess;
	}

	/**
	 * Needs a started process, because amplProcess is null before start and after stop.
	 */
	public AMPLConsole console() {
		return amplProcess.getConsole();
	}

	/**
	 * Builds the child environment as a copy of this process's variables with the search path
	 * rewritten. For PATH /jre/bin:/usr/bin and the preference /opt/ampl, the result is
	 * /usr/bin:/opt/ampl: the leading JRE entry is dropped and each kept entry ends with the
	 * separator.
	 */
	private Map<String, String> getEnvironment() {
		Map<String, String> env = new HashMap<>(System.getenv());
		String pathEnv = "PATH";
		String path = env.get(pathEnv);
		// Windows may store the variable as Path; the same key is written back later, so no second
		// entry is added.
		if(path == null && com.sun.jna.Platform.isWindows()) {
			pathEnv = "Path";
			path = env.get(pathEnv);
		}
		if(path == null) 
			path = "";

		// The preference page stores the directories in the configuration scope. Without a value
		// there, the default-scope value or "" is used.
		String searchDirs = ConfigurationScope.INSTANCE.getNode(Plugin.ID).get(ENVIRONMENT_PATH_KEY, null);
		if (searchDirs == null) {
			IEclipsePreferences defaultPrefs = DefaultScope.INSTANCE.getNode(Plugin.ID);
			searchDirs = defaultPrefs.get(ENVIRONMENT_PATH_KEY, "");
		}

		String separator = System.getProperty("path.separator");
		List<String> paths = new ArrayList<>(Arrays.asList(path.split(Pattern.quote(separator))));
		
		// Drop leading JRE directories from the inherited path
		if (!paths.isEmpty()) {
			// Each suffix is tested against the current first entry, so a run of leading JRE
			// entries is dropped only when the entries appear in this suffix order.
			for (String suffix : new String[] { "bin/client", "bin", "lib/i386", "lib/amd64" }) {
				if (paths.get(0).endsWith("jre/" + suffix))
					paths.remove(0);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String p : paths) {
			// Splitting an empty PATH gives one empty entry, which is skipped here.
			if (p.isEmpty())
				continue;
			sb.append(p);
			sb.append(separator);
		}
		path = sb.toString();
		env.put(pathEnv, path + searchDirs);
		// Empty AMPL prompt
		env.put("prompt1", "");
		return env;
	}

	/**
	 * Called through dependency injection by openAMPLConsole, which supplies prefs and
	 * errorHandler from the workbench context.
	 */
	@Execute
	public AMPLProcess start(@Preference(nodePath=Plugin.ID) IEclipsePreferences prefs, ErrorHandler errorHandler)
			throws IOException {
		// A live process is reused, so repeated calls start at most one AMPL.
		if (amplProcess != null && !amplProcess.isTerminated())
			return amplProcess;
		this.prefs = prefs;

		List<String> paths = searchPaths();

		String pathEnv = getSystemPath();
		if (pathEnv != null)
			paths.addAll(Arrays.asList(pathEnv.split(Pattern.quote(File.pathSeparator))));
		String executableName = com.sun.jna.Platform.isWindows() ? "ampl.exe" : "ampl";
		String output = null;
		for (String path : paths) {
			File file = new File(path, executableName);
			if (!file.isFile())
				continue;
			amplPath = file.getPath();
			// The first regular file with the executable name is used; -v prints the version and
			// license lines that are checked below.
			ProcessBuilder pb = new ProcessBuilder(amplPath, "-v").redirectErrorStream(true);
			output = run(pb);
			break;
		}
		if (amplPath == null) {
			StringBuilder sb = new StringBuilder("The IDE cannot find the AMPL executable.\n" + appendIfMac() + assistMsgIfMac(Messages.Plugin_Assistance)
					+ "\n" + "Search paths:");
			for (String dir : paths)
				sb.append('\n').append(dir);
			// The dialog is shown before the exception, so the user sees every searched directory
			// even though the caller gets only a LicenseException.
			errorHandler.handle(Messages.Plugin_Error, sb.toString());
			throw new LicenseException("AMPL not found");
		}
		Bundle amplBundle = Platform.getBundle("com.velmelix.ide");
		String msg = checkAMPLOutput(output, getReleaseDate(amplBundle));
		if (msg != null) {
			errorHandler.handle(Messages.Plugin_LicenseError, msg + "AMPL path:\n" + amplPath + "\nAMPL output:\n"
					+ output.trim());
			throw new LicenseException("License error");
		}
		
		return startAMPL(errorHandler);
	}

	public static final String WORKING_DIR_KEY = "WorkingDirectory";

	public static final String ENVIRONMENT_PATH_KEY = "EnvironmentPath";

	/**
	 * Reads only the variable named PATH; when it is unset, start searches just the
	 * install-relative directories.
	 */
	protected String getSystemPath() {
		return System.getenv("PATH");
	}

	public IEclipsePreferences preferences() {
		return prefs;
	}

	/**
	 * When the launch fails, the error is shown and the field is returned unchanged, so the caller
	 * gets no new process.
	 */
	protected AMPLProcess startAMPL(ErrorHandler errorHandler) {
		Map<String, String> env = getEnvironment();
		try {
			amplProcess = AMPLProcess.start(this, null, env, prefs);
		} catch (Exception e) {
			errorHandler.handle(Messages.Plugin_FailedToStartAMPL, e.toString());
			return amplProcess;
		}

		AMPLConsole console = amplProcess.getConsole();
		// Error highlighting is attached only when the console is a TextConsole.
		if (console instanceof TextConsole) {
			TextConsole tc = (TextConsole) console;
			tc.addPatternMatchListener(new AMPLErrorListener(console));
		}
		// Each working-directory change made in the console is saved to the preferences under
		// WORKING_DIR_KEY.
		console.addWorkingDirListener(new IWorkingDirListener() {
					public void workingDirChanged(String dir) {
						prefs.put(WORKING_DIR_KEY, dir);
					}
				});
		return amplProcess;
	}

	/**
	 * Clearing the field after stopping lets openAMPLConsole start a fresh process.
	 */
	public void stop() throws DebugException {
		if (amplProcess == null)
			return;
		amplProcess.stop(this);
		amplProcess = null;
	}

	/**
	 * A failed stop is reported and the field is cleared anyway, so a new process is still
	 * started.
	 */
	public AMPLProcess restartAMPL() {
		try {
			stop();
		} catch(Exception e) {
			ErrorHandler.report(e, Messages.Plugin_FailedToStartAMPL);
			amplProcess = null;
		}
		return openAMPLConsole();
	}

	/**
	 * Returns the current process if there is one; otherwise it invokes start, whose exceptions
	 * reach the caller.
	 */
	public AMPLProcess openAMPLConsole() {
		if(amplProcess != null)
			return amplProcess;
		return (AMPLProcess) ContextInjectionFactory.invoke(this, Execute.class, 
		//TODO Review if AMPLService needs context or list of services supplied in another way  
				PlatformUI.getWorkbench().getService(IEclipseContext.class));
	}

	/**
	 * Sets the same home-directory value that WorkingDirInitializer puts in the default scope.
	 */
	public void restoreDefaults() {
		prefs.put(WORKING_DIR_KEY, System.getProperty("user.home"));
	}

	/**
	 * Sends a command to the running AMPL process; returns false if none is running.
	 */
	public boolean sendAMPLCommand(String command) {
		// TODO If not active, issue an error message and return false.
		if(amplProcess != null)
			return amplProcess.sendAMPLCommand(command);
		return false;
	}

	public String appendIfMac() {
		String s = "Please drag the \"amplide\" application (with black cat's-head icon) into your AMPL folder (\"ampl.macosx64\" or similar); " + 
			"then double-click \"amplide\" to start the AMPL IDE. ";
		return Util.isMac() ? s : "";
	}

	public String assistMsgIfMac(String msg) {
		return Util.isMac() ? Messages.Plugin_Assistance_Mac : msg;
	}

	/**
	 * Returns the workbench's service while its AMPL process exists, otherwise null.
	 */
	public static AMPLService instance() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		AMPLService service = PlatformUI.getWorkbench().getService(AMPLService.class);
		return service != null && service.amplProcess != null ? service : null;
	}

	/**
	 * Opens in editors the files named on the command line; arguments that are not existing files
	 * are skipped.
	 */
	public void openFiles() {
		// Editors open in the active page of the active window, so a running workbench with an
		// open window is needed.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		for (String arg : Platform.getApplicationArgs()) {
			File file = new File(arg);
			if (!file.isFile())
				continue;
			IFileStore store = EFS.getLocalFileSystem().getStore(file.toURI());
			// The default editor for each file is checked before opening it; a file that cannot be
			// opened is reported and the remaining arguments are still tried.
			IDEUtil.checkDefaultEditor(store);
			try {
				IDE.openEditorOnFileStore(page, store);
			} catch (PartInitException e) {
				ErrorHandler.report(e, "Cannot open " + arg);
			}
		}
	}

}
