/*
 * Builds each preference page in a throwaway shell, changes its controls, applies them with
 * performOk and checks where the value ends up: in the environment the service builds, or in the
 * configuration-scope preference. The last test runs Reset IDE with its confirmation dialog
 * answered in advance. The pages are made outside a preference dialog, so each test disposes its
 * shell itself.
 */
package com.velmelix.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmelix.ide.preferences.AmplEditorPreferencePage;
import com.velmelix.ide.preferences.EnvPathPreferencePage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The preference pages and Reset IDE.
 */
public class PreferencesTest {

	@Test
	public void environmentPathPageShowsTheDefaultsAndAnAddedDirectoryReachesAmplsPath() throws Exception {
		Shell shell = new Shell();
		EnvPathPreferencePage page = new EnvPathPreferencePage();
		page.init(PlatformUI.getWorkbench());
		page.createControl(shell);
		// The page's first List widget holds the search directories, and before any change it must
		// show exactly the service's search paths, in order.
		List list = UI.all(shell, List.class).get(0);
		assertEquals(UI.service().searchPaths(), Arrays.asList(list.getItems()));
		// Added straight to the widget; performOk is expected to store the list as it then stands.
		list.add(UI.workDir.toString());
		page.performOk();
		shell.dispose();
		// getEnvironment is private, so reflection reads the map the service builds; the added
		// directory must be one of its PATH entries split on the platform's path separator.
		Method getEnvironment = AMPLService.class.getDeclaredMethod("getEnvironment");
		getEnvironment.setAccessible(true);
		String path = ((Map<?, ?>) getEnvironment.invoke(UI.service())).get("PATH").toString();
		assertTrue(path, Arrays.asList(path.split(File.pathSeparator)).contains(UI.workDir.toString()));
	}

	@Test
	public void editorPageSwitchesTheTooltip() {
		// Both values are tried, and getBoolean falls back to !on, so a value that was never
		// written fails the assertion either way.
		for (boolean on : new boolean[] { true, false }) {
			Shell shell = new Shell();
			AmplEditorPreferencePage page = new AmplEditorPreferencePage();
			page.init(PlatformUI.getWorkbench());
			page.createControl(shell);
			// SWT's setSelection sends no Selection event, so one is sent by hand for the page's
			// listener to see the change.
			page.checkBox.setSelection(on);
			page.checkBox.notifyListeners(SWT.Selection, new Event());
			page.performOk();
			shell.dispose();
			assertEquals(on, ConfigurationScope.INSTANCE.getNode(Plugin.ID).getBoolean(AmplEditorPreferencePage.EDITOR_TOOLTIP, !on));
		}
	}

	/**
	 * Reset IDE asks for confirmation in a MessageDialog, so OK is queued before the command runs.
	 * Afterwards all editors must be closed and the working directory preference must be the
	 * user's home.
	 */
	@Test
	public void resetIdeClosesEditorsRestoresTheWorkingDirectoryAndRestarts() throws Exception {
		UI.page().showView("org.eclipse.ui.console.ConsoleView");
		org.eclipse.ui.ide.IDE.openEditorOnFileStore(UI.page(), org.eclipse.core.filesystem.EFS.getLocalFileSystem()
				.getStore(java.nio.file.Files.writeString(UI.workDir.resolve("reset.mod"), "set S;").toUri()));
		UI.answerDialog(MessageDialog.class, shell -> {
		}, "OK");
		// preShutdown in TestRunner sets this flag; vetoShutdown is still true there, so the
		// restart is recorded but the workbench stays open.
		UI.shutdownRequested = false;
		UI.execute("com.velmelix.ide.commands.resetIDE");
		assertEquals(0, UI.page().getEditorReferences().length);
		assertEquals(System.getProperty("user.home"), UI.service().preferences().get(AMPLService.WORKING_DIR_KEY, null));
		assertTrue(UI.shutdownRequested);
	}
}
