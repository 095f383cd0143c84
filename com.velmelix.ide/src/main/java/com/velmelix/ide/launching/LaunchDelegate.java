package com.velmelix.ide.launching;

import com.velmelix.ide.AMPLService;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IPatternMatchListener;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

import sampl.Util;

public class LaunchDelegate extends LaunchConfigurationDelegate {

	/** ID of the configuration which runs the ampl shell */
	public static final String AMPL_ID = "com.velmelix.ide.launching.ampl";

	/**
	 * IPatternMatchListener that in the case of an AMPL prompt, removes itself
	 * from the console
	 *
	 */
	private static class PromptListener implements IPatternMatchListener {

		private TextConsole console;

		@Override
		public void connect(TextConsole console) {
			this.console = console;
		}

		@Override
		public void disconnect() {
			this.console = null;
		}

		@Override
		public void matchFound(PatternMatchEvent event) {
			if (console == null)
				return;

			// Only the first prompt after the launch commands matters, so the listener stops
			// scanning once it has matched.
			console.removePatternMatchListener(this);
		}

		@Override
		public String getPattern() {
			return AMPLProcess.PROMPT;
		}

		@Override
		public int getCompilerFlags() {
			return 0;
		}

		@Override
		public String getLineQualifier() {
			return null;
		}
	}

	/**
	 * Utility for getting the file associated with the project name (there
	 * should be only one)
	 */
	private static File getWorkingDir(List<?> projectNames) {
		// Only the first project name is used. An empty list yields null, and the launch then does
		// nothing.
		if (projectNames.isEmpty())
			return null;

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject((String) projectNames.get(0));
		return new File(root.getRawLocation().toString(), project
				.getFullPath().toString());
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// this could be called from within a job somewhere, thus we need to be
		// able to support cancelling the launch of the ampl process
		if (monitor == null)
			monitor = new NullProgressMonitor();

		try {
			monitor.beginTask(
					MessageFormat.format("{0}...", configuration.getName()),
					2);
			// Cancellation is checked only here, before any command is built or sent.
			if (monitor.isCanceled())
				return;

			/*
			 * Set up the command to load the appropriate files
			 */
			List<?> projectNames = configuration.getAttribute(
					"ampl.projectNames", Collections.emptyList());

			File workingDir = getWorkingDir(projectNames);
			if(workingDir==null) return;

			AMPLService service = PlatformUI.getWorkbench()
					.getService(AMPLService.class);

			File includeDir = new File(service.pluginDir(), "include");

			/*
			 * Set up AMPL environment, working directory, etc.
			 */
			StringBuilder loadCmd = new StringBuilder();

			loadCmd.append("print;\n"); // blank output, the console is still at
										// last prompt
			loadCmd.append("reset;\n");

			// Two search entries separated by a newline: the current directory first, then the
			// plugin include directory, e.g. ".\n/plugin/include".
			String includePath = "." + "\n" + includeDir.getPath();
			loadCmd.append("option ampl_include " + Util.quote(includePath)
					+ ";\n");

			String file = "prelaunch.ampl";
			// Loaded by bare name, which AMPL finds through the ampl_include path set above, and
			// only if the file exists.
			if (new File(includeDir, file).exists()) {
				loadCmd.append("model " + Util.quote(file) + ";\n");
			}

			monitor.worked(1);

			AMPLProcess process = service.amplProcess();

			File solFile = null;
			List<?> paths = configuration.getAttribute("ampl.relativePaths",
					Collections.emptyList());

			String discardOutput = null;
			// Chooses a null device so the output of cd is hidden. If neither device exists, the
			// cd output stays visible.
			if (new File("/dev/null").exists())
				discardOutput = "> /dev/null";
			else if (new File("NUL").exists())
				discardOutput = "> NUL";

			loadCmd.append("cd " + Util.quote(workingDir.toString())
					+ (discardOutput != null ? " " + discardOutput : "") + ";");

			for (Object object : paths) {
				String path = object.toString();

				// Names ending in ".dat" in any letter case are loaded as data, and all other
				// names as models. They are resolved relative to the directory set by the cd
				// above.
				if (path.toLowerCase().endsWith(".dat"))
					loadCmd.append("data");
				else
					loadCmd.append("model");

				loadCmd.append(" " + Util.quote(path));

				loadCmd.append(";\n");
			}

			if (configuration.getAttribute("ampl.autoSolve", false)) {
				/*
				 * solve and write the solution to a temp file
				 */
				String extension = ".sol";
				// The temp file path is passed to writesol.ampl through the __sol_filename
				// parameter.
				solFile = File.createTempFile("ampl", extension);
				String path = solFile.getAbsolutePath();
				loadCmd.append("solve;\n");
				loadCmd.append("param __sol_filename symbolic = '");
				loadCmd.append(path);
				loadCmd.append("';");
				loadCmd.append("model writesol.ampl;");
			}

			// restore the prompt
			loadCmd.append("option prompt1 '" + AMPLProcess.PROMPT + "';\n");

			// Hide some junk in the console
			IConsole console = process.getConsole();
			if (console instanceof TextConsole) {
				TextConsole textConsole = (TextConsole) console;

				// Registered before the commands are written, so the prompt that follows them is
				// not missed.
				textConsole.addPatternMatchListener(new PromptListener());

			}

			process.getStreamsProxy().write(loadCmd.toString());
			monitor.worked(1);

		} catch (IOException e) {
			// IOException, which can come from creating the temp file, is rethrown unchecked.
			throw new RuntimeException(e);
		} finally {
			// Runs on every exit path, including the early returns.
			monitor.done();
		}
	}
}
