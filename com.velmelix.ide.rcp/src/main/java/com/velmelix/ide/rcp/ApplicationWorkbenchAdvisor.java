/*
 * Sets up the application's workbench. initialize turns on save-and-restore and opens the AMPL
 * console through the workbench's AMPLService, and this class supplies the window advisor and the
 * initial perspective. postStartup prunes the preference dialog, then asks the same service to
 * open files.
 */
package com.velmelix.ide.rcp;

import com.velmelix.ide.AMPLService;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "com.velmelix.ide.Perspective";

	@Override
	public void postStartup() {
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		// Each ID names a contributed preference page to hide from the dialog.
		pm.remove("org.eclipse.help.ui.browsersPreferencePage");
		pm.remove("org.eclipse.ant.ui.AntPreferencePage");
		pm.remove("org.eclipse.pde.ui.MainPreferencePage");
		pm.remove("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage");
		addTextEditorPreference(pm);
		// AMPLService must be registered as a workbench service, or getService yields null and
		// openFiles fails.
		AMPLService s = PlatformUI.getWorkbench().getService(AMPLService.class);
		s.openFiles();
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		// Window and perspective state is saved on exit and restored at the next start.
		configurer.setSaveAndRestore(true);
		AMPLService s = PlatformUI.getWorkbench().getService(AMPLService.class);
		// Like postStartup, this needs AMPLService registered, since the result is used without a
		// null check.
		s.openAMPLConsole();
	}

	// Moves the text editor page, without its sub-pages, to the root and drops the Workbench pages.
	public void addTextEditorPreference(PreferenceManager pm) {
		// Assumes the Workbench page exists; a null result here would fail at getSubNodes.
		IPreferenceNode iPreferenceNode = pm.find("org.eclipse.ui.preferencePages.Workbench");
		IPreferenceNode[] nodes = iPreferenceNode.getSubNodes();
		for (IPreferenceNode subNode : nodes) {
			if (!"org.eclipse.ui.preferencePages.Editors".equalsIgnoreCase(subNode.getId()))
				iPreferenceNode.remove(subNode);
			// Runs for every subnode, whether detached or not, so only a GeneralTextEditor child
			// under any of them survives, moved to the root.
			for (IPreferenceNode editorNode : subNode.getSubNodes()) {
				if ("org.eclipse.ui.preferencePages.GeneralTextEditor".equalsIgnoreCase(editorNode.getId())) {
					for (IPreferenceNode editorSubNode : editorNode.getSubNodes())
						editorNode.remove(editorSubNode);
					pm.addToRoot(editorNode);
				} else
					subNode.remove(editorNode);
			}
		}
		// Drops the Workbench page with whatever remains under it, including the emptied Editors
		// page.
		pm.remove(iPreferenceNode);
	}

}
