package com.velmelix.ide;

import static org.junit.Assert.assertTrue;

import com.velmelix.ide.console.AMPLConsole;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * What the tests share: the running IDE, waiting on its event loop, and the recorded dialogs.
 */
public final class UI {

	/**
	 * Records the dialogs instead of opening them.
	 */
	public static class RecordingErrorHandler extends ErrorHandler {
		public final List<String> titles = new ArrayList<>();
		public final List<String> messages = new ArrayList<>();

		@Override
		public void handle(String title, String message) {
			titles.add(title);
			messages.add(message);
		}
	}

	public static final RecordingErrorHandler ERRORS = new RecordingErrorHandler();
	public static RuntimeException startupRefusal;
	public static Path workDir;
	public static boolean vetoShutdown = true;
	public static boolean shutdownRequested;

	private UI() {
	}

	public static AMPLService service() {
		return PlatformUI.getWorkbench().getService(AMPLService.class);
	}

	public static AMPLConsole console() {
		return service().console();
	}

	public static String consoleText() {
		return console().getDocument().get();
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Runs the event loop until the condition holds, failing after 20 seconds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
	}

	/**
	 * Sends a command to AMPL as the console does and waits until the console shows expected.
	 */
	public static void sendAndWait(String command, String expected) {
		int from = consoleText().length();
		service().sendAMPLCommand(command);
		waitFor("'" + expected + "' after " + command, () -> consoleText().indexOf(expected, from) >= 0);
	}

	public static void execute(String commandId) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
	}

	/**
	 * Once a modal dialog of the given type is open, fills it and presses the button.
	 */
	public static void answerDialog(Class<?> type, Consumer<Shell> fill, String button) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (type.isInstance(shell.getData()) && shell.isVisible()) {
						fill.accept(shell);
						Button b = find(shell, Button.class, button);
						if (b.isEnabled()) {
							b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
							return;
						}
						((org.eclipse.jface.window.Window) shell.getData()).close();
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	/**
	 * The controls of a type under parent, in order; with a label, the first whose text has it.
	 */
	public static <T extends Control> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(all((Composite) c, type));
		}
		return found;
	}

	public static <T extends Control> T find(Composite parent, Class<T> type, String label) {
		for (T c : all(parent, type))
			if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(label))
				return c;
		throw new AssertionError("no " + label + " in " + parent);
	}
}
