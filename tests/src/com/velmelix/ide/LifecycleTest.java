/*
 * Checks that Log reaches the platform log file and that the end of AMPL is seen by the console
 * and brought about by Plugin.stop. It sits last in TestRunner.TESTS because it ends AMPL and
 * stops the plugin bundle.
 */
package com.velmelix.ide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmelix.ide.launching.AMPLProcess;

import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.part.PageBookView;
import org.junit.Test;

/**
 * The platform log, a console that ends with AMPL, and Plugin.stop.
 */
public class LifecycleTest {

	@Test
	public void logWritesErrorsToThePlatformLog() {
		Log.log(new IllegalStateException("written by LifecycleTest"));
		// The log file is reread on each turn of the event loop until the entry shows up; an
		// IOException counts as not yet.
		UI.waitFor("the log entry", () -> {
			try {
				return Files.readString(Platform.getLogFileLocation().toFile().toPath()).contains("written by LifecycleTest");
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void consoleBecomesReadOnlyWhenAmplEndsAndPluginStopEndsAmpl() throws Exception {
		PageBookView view = (PageBookView) UI.page().showView(IConsoleConstants.ID_CONSOLE_VIEW);
		// Taken before quitting so the same widget can be checked after AMPL ends.
		StyledText text = (StyledText) view.getCurrentPage().getControl();
		AMPLService service = UI.service();
		AMPLProcess ended = service.amplProcess();
		// quit ends this process; the process started below is a different object, which is why
		// this one is kept.
		service.sendAMPLCommand("quit;");
		UI.waitFor("AMPL to end", ended::isTerminated);
		UI.waitFor("a read-only console", () -> !text.getEditable());

		// stop then startAMPL gives a new running process, which stopping the bundle must end,
		// after which the service holds no process.
		service.stop();
		AMPLProcess running = service.startAMPL(UI.ERRORS);
		assertFalse(running.isTerminated());
		Platform.getBundle(Plugin.ID).stop();
		UI.waitFor("Plugin.stop to end AMPL", running::isTerminated);
		assertTrue(service.amplProcess() == null);
	}
}
