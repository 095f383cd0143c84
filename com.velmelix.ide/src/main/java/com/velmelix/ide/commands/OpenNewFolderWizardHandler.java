/*
 * Shows the new-folder wizard as a modal dialog and then refreshes the views. It passes the wizard
 * the directory selected in the current directory explorer view. The path passed stays null when
 * that view is absent from the active page or is not wrapped in a ViewWrapper.
 */
package com.velmelix.ide.commands;

import com.velmelix.ide.commands.internal.CommandsWithRefresh;
import com.velmelix.ide.views.CDEView;
import com.velmelix.ide.views.ViewWrapper;
import com.velmelix.ide.wizards.NewFolderWizard;

import java.nio.file.Path;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the new folder wizard.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class OpenNewFolderWizardHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IViewPart view = window.getActivePage().findView("com.velmelix.ide.CurrDirExplorer");		

		Path path = null;
		if(view instanceof ViewWrapper) {
			CDEView cdeView = (CDEView) (((ViewWrapper) view).getComponent());			
			path = cdeView.getSelectedDir();			
		}
		
		WizardDialog wizard = new WizardDialog(window.getShell(), new NewFolderWizard(path));
		wizard.open();
		// Runs once the blocking dialog has closed, so any newly created folder shows up in the
		// explorer.
		CommandsWithRefresh.globalRefresh();
		return null;
	}
}
