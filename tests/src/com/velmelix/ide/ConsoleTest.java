/*
 * Drives the running IDE's AMPL console the way a user would, through its text widget, workbench
 * commands, error hyperlinks and a launch configuration, and judges each step by text appearing in
 * the console document. Before acting, most tests note the document length and search only the
 * text after it, so output left by earlier tests cannot satisfy a wait. All tests share the
 * service's single AMPL process and console, so several end by undoing what they changed: the
 * recalled input is erased, editors are closed and the working directory is put back.
 */
package com.velmelix.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmelix.ide.launching.LaunchDelegate;

import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/**
 * The AMPL console, its commands, error links and the launch type, against
 * the ampl stand-in.
 */
public class ConsoleTest {

	/**
	 * Brings up the console view on the service's console and waits until the view really shows
	 * it, since display switches pages through the event loop; only then is the current page's
	 * control the StyledText that the cast expects.
	 */
	private static StyledText widget() throws Exception {
		IConsoleView view = (IConsoleView) UI.page().showView(IConsoleConstants.ID_CONSOLE_VIEW);
		view.display(UI.console());
		UI.waitFor("console page", () -> view.getConsole() == UI.console());
		return (StyledText) ((PageBookView) view).getCurrentPage().getControl();
	}

	/**
	 * Typing is simulated on the widget itself: the text is inserted at the end, then a newline is
	 * inserted after it, which the console is expected to send to AMPL as one command line.
	 */
	@Test
	public void typedCommandReachesAmplAndUpBringsItBack() throws Exception {
		// Waiting for the prompt first means earlier output has finished, so the insert lands
		// after it.
		UI.waitFor("the prompt", () -> UI.consoleText().endsWith("ampl: "));
		StyledText text = widget();
		text.setCaretOffset(text.getCharCount());
		text.insert("print 'typed here';");
		text.setCaretOffset(text.getCharCount());
		// Taken after the command text but before the newline, so the wait below only looks at
		// what AMPL writes after the typed line.
		int from = UI.consoleText().length();
		text.insert("\n");
		UI.waitFor("AMPL's answer", () -> UI.consoleText().indexOf("typed here\n", from) >= 0);
		UI.waitFor("the prompt", () -> UI.consoleText().endsWith("ampl: "));
		// An up-arrow press sent as a VerifyKey event, which is what the widget's key listeners
		// receive; doit starts true as for a real key, and the assertion expects the last command
		// to reappear after the prompt.
		Event up = new Event();
		up.keyCode = SWT.ARROW_UP;
		up.doit = true;
		text.setCaretOffset(text.getCharCount());
		text.notifyListeners(ST.VerifyKey, up);
		assertTrue(UI.consoleText().endsWith("ampl: print 'typed here';"));
		// The console's caret marks where pending input begins, so replacing from there to the
		// widget's end removes the recalled command and leaves no input behind for later tests.
		text.replaceTextRange(UI.console().getCaret(), text.getCharCount() - UI.console().getCaret(), "");
	}

	/**
	 * The three handlers are run by command ID, and "no solver" and "Interrupted." are the replies
	 * AMPL is expected to print. The final print and the isTerminated check show that interrupting
	 * stops the current work without ending the process.
	 */
	@Test
	public void solveResetAndInterruptReachAmpl() throws Exception {
		int from = UI.consoleText().length();
		UI.execute("com.velmelix.ide.commands.solve");
		UI.waitFor("solve's answer", () -> UI.consoleText().indexOf("no solver", from) >= 0);
		UI.execute("com.velmelix.ide.commands.reset");
		UI.waitFor("reset", () -> UI.consoleText().indexOf("reset;", from) >= 0);
		UI.execute("com.velmelix.ide.commands.interrupt");
		UI.waitFor("the interruption", () -> UI.consoleText().indexOf("Interrupted.", from) >= 0);
		UI.sendAndWait("print 'still here';", "still here\n");
		assertFalse(UI.service().amplProcess().isTerminated());
	}

	/**
	 * After clearConsole both the document and the console's caret are at zero, and a following
	 * print still gets its answer, so clearing keeps the console connected to AMPL.
	 */
	@Test
	public void clearEmptiesTheConsole() throws Exception {
		UI.sendAndWait("print 1;", "1\n");
		UI.execute("com.velmelix.ide.commands.clearConsole");
		assertEquals("", UI.consoleText());
		assertEquals(0, UI.console().getCaret());
		UI.sendAndWait("print 2;", "2\n");
	}

	/**
	 * bad.mod has its syntax error on its second line, the var with nothing after ">=".
	 */
	@Test
	public void errorLocationBecomesALinkToTheLine() throws Exception {
		Files.writeString(UI.workDir.resolve("bad.mod"), "set S;\nvar x >= ;\n");
		// Counted before the command so that the wait needs a link added for this error, not one
		// left by an earlier test.
		int links = UI.console().getHyperlinks().length;
		UI.sendAndWait("model 'bad.mod';", "syntax error");
		UI.waitFor("the link", () -> UI.console().getHyperlinks().length > links);
		// Of the links whose text mentions bad.mod, reduce keeps the last, the newest one.
		IHyperlink link = Arrays.stream(UI.console().getHyperlinks()).filter(l -> {
			IRegion r = UI.console().getRegion(l);
			return UI.consoleText().substring(r.getOffset(), r.getOffset() + r.getLength()).contains("bad.mod");
		}).reduce((first, last) -> last).get();
		link.linkActivated();
		IEditorPart editor = UI.page().getActiveEditor();
		assertEquals("bad.mod", editor.getTitle());
		// JFace line numbers count from zero, so 1 is the second line of bad.mod, where the error
		// is.
		assertEquals(1, ((ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection()).getStartLine());
		UI.page().closeAllEditors(false);
	}

	/**
	 * The configuration names files as two parallel lists, project names and paths relative to
	 * those projects, so index 0 of each gives launched/launched.mod; autoSolve adds a solve after
	 * loading, whose "no solver" reply marks the end of the launch.
	 */
	@Test
	public void launchLoadsTheProjectFilesIntoAmpl() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("launched");
		project.create(null);
		project.open(null);
		Files.writeString(project.getLocation().toFile().toPath().resolve("launched.mod"), "param launched;\n");
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(LaunchDelegate.AMPL_ID).newInstance(null, "launch test");
		config.setAttribute("ampl.projectNames", Arrays.asList("launched"));
		config.setAttribute("ampl.relativePaths", Arrays.asList("launched.mod"));
		config.setAttribute("ampl.autoSolve", true);
		int from = UI.consoleText().length();
		config.launch(ILaunchManager.RUN_MODE, null);
		UI.waitFor("the solve", () -> UI.consoleText().indexOf("no solver", from) >= 0);
		// Reading the file again finds what the launch declared.
		UI.sendAndWait("model launched.mod;", "launched is already defined");
		// "Can't find" after from would mean AMPL was given a path it could not open.
		assertFalse(UI.consoleText().substring(from).contains("Can't find"));
		// Puts the console back in the shared work directory, which later tests resolve their
		// files against.
		UI.console().setWorkingDir(UI.workDir.toString());
	}
}
