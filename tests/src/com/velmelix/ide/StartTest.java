/*
 * Checks the state the IDE is in right after startup, which is why it runs first in
 * TestRunner.TESTS: the perspective and its views, the console list, the trimmed preference tree
 * and the editors opened from the command line.
 */
package com.velmelix.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velmelix.ide.console.AMPLConsole;
import com.velmelix.ide.views.CDEView;
import com.velmelix.ide.views.EntityEditorView;
import com.velmelix.ide.views.ModelEntitiesView;
import com.velmelix.ide.views.ViewWrapper;

import java.util.Arrays;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.Test;

/**
 * The window, its perspective, the trimmed preferences and the files of the command line.
 */
public class StartTest {

	@Test
	public void windowOpensInThePerspectiveWithExplorerAndConsole() {
		assertEquals(Perspective.ID, UI.page().getPerspective().getId());
		// The explorer is registered as a ViewWrapper, whose component is the CDEView that
		// ExplorerTest reaches through getComponent.
		assertTrue(UI.page().findView(CDEView.ID) instanceof ViewWrapper);
		assertNotNull(UI.page().findView(IConsoleConstants.ID_CONSOLE_VIEW));
		assertNotNull(UI.page().findView(IPageLayout.ID_OUTLINE));
		// Among the console manager's consoles there must be an AMPLConsole.
		assertTrue(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.anyMatch(c -> c instanceof AMPLConsole));
	}

	@Test
	public void preferencesHoldTheTextEditorPageAtTheRootWithoutWorkbench() {
		// PreferenceManager.find takes a path of IDs joined by '/', so a bare ID looks only at the
		// root: the general workbench page must be gone, the text editor page must sit at the root
		// and the environment path page under the IDE's own node.
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		assertNull(pm.find("org.eclipse.ui.preferencePages.Workbench"));
		assertNotNull(pm.find("org.eclipse.ui.preferencePages.GeneralTextEditor"));
		assertNotNull(pm.find("com.velmelix.ide.preferences/com.velmelix.ide.preferences.envPath"));
	}

	@Test
	public void commandLineFilesOpenAndMissingOnesAreSkipped() {
		// start.mod and no-such-file.mod are expected among the program arguments; the existing
		// file is open and the missing one gets no editor.
		IEditorReference[] editors = UI.page().getEditorReferences();
		assertTrue(Arrays.stream(editors).anyMatch(e -> e.getName().equals("start.mod")));
		assertTrue(Arrays.stream(editors).noneMatch(e -> e.getName().equals("no-such-file.mod")));
	}

	@Test
	public void registeredViewsOpen() throws Exception {
		assertTrue(UI.page().showView(EntityEditorView.ID) instanceof EntityEditorView);
		assertTrue(UI.page().showView(ModelEntitiesView.ID) instanceof ModelEntitiesView);
	}
}
