/*
 * Runs as the application in place of the IDE: it creates the workbench with a subclass of the
 * IDE's own advisor, runs the JUnit classes in TESTS on the UI thread once startup is done, then
 * closes the workbench. Shared state lives in UI's static fields: the work directory, the recorded
 * dialogs, the startup refusal and two shutdown flags. The exit code is 1 if any test failed.
 */
package com.velmelix.ide;

import com.velmelix.ide.rcp.ApplicationWorkbenchAdvisor;

import java.nio.file.Files;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the workbench as the IDE does, lets the licence check refuse the ampl stand-in (the
 * dialog is recorded instead of opened), starts AMPL behind the check as the program does, runs
 * the tests and exits non-zero on a failure.
 */
public class TestRunner implements IApplication {

	/**
	 * Order matters: StartTest sees the editors and views as startup left them, and LifecycleTest
	 * ends AMPL and stops the bundle, so it comes last.
	 */
	static final Class<?>[] TESTS = { StartTest.class, LicenceTest.class, ConsoleTest.class,
			com.velmelix.ide.editors.EditorTest.class, com.velmelix.ide.views.ExplorerTest.class,
			PreferencesTest.class, LifecycleTest.class };

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// toRealPath resolves links in the temporary folder's path so that paths built on workDir
		// compare equal to the ones the IDE reports.
		UI.workDir = Files.createTempDirectory("ampl-work").toRealPath();
		// Written before the workbench exists so the service starts AMPL in this directory.
		InstanceScope.INSTANCE.getNode(Plugin.ID).put(AMPLService.WORKING_DIR_KEY, UI.workDir.toString());
		Display display = PlatformUI.createDisplay();
		Result[] result = new Result[1];
		PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
			@Override
			public void initialize(IWorkbenchConfigurer configurer) {
				// Put in the workbench context before super.initialize so the licence dialog at
				// startup is recorded in UI.ERRORS instead of opened.
				PlatformUI.getWorkbench().getService(IEclipseContext.class).set(ErrorHandler.class, UI.ERRORS);
				try {
					super.initialize(configurer);
				} catch (RuntimeException e) {
					// The refusal is kept for LicenceTest instead of ending the startup.
					UI.startupRefusal = e;
				}
				// Starts AMPL although the check refused it, so the other tests have a process to
				// talk to.
				PlatformUI.getWorkbench().getService(AMPLService.class).startAMPL(UI.ERRORS);
			}

			@Override
			public void postStartup() {
				super.postStartup();
				// asyncExec runs the tests inside the running event loop, which UI.waitFor needs
				// through Display.getCurrent.
				display.asyncExec(() -> {
					result[0] = new JUnitCore().run(TESTS);
					// Lifted only here, so shutdowns that tests trigger, such as Reset IDE, are
					// recorded but refused, and this close goes through.
					UI.vetoShutdown = false;
					PlatformUI.getWorkbench().close();
				});
			}

			@Override
			public boolean preShutdown() {
				UI.shutdownRequested = true;
				// Every shutdown request is recorded; it is allowed only after the veto is lifted
				// and the advisor agrees.
				return !UI.vetoShutdown && super.preShutdown();
			}
		});
		display.dispose();
		for (Failure f : result[0].getFailures())
			System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace());
		System.out.println(result[0].getRunCount() - result[0].getFailureCount() + " passed, "
				+ result[0].getFailureCount() + " failed");
		// result[0] is set by the time createAndRunWorkbench returns, since the workbench closes
		// only from the task that ran the tests.
		return result[0].wasSuccessful() ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}
}
