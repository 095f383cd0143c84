/*
 * Opens the new-file wizard in a modal dialog, then refreshes the views. The wizard is given the
 * directory selected in the current directory explorer view; if that view is not open in the
 * active page, or is not a ViewWrapper, the wizard is given null instead.
 */
package com.velmelix.ide.commands;

import com.velmelix.ide.commands.internal.CommandsWithRefresh;
import com.velmelix.ide.views.CDEView;
import com.velmelix.ide.views.ViewWrapper;
import com.velmelix.ide.wizards.NewFileWizard;

import java.nio.file.Path;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the new file wizard.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class OpenNewFileWizardHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IViewPart view = window.getActivePage().findView("com.velmelix.ide.CurrDirExplorer");		

		Path path = null;
		if(view instanceof ViewWrapper) {
			CDEView cdeView = (CDEView) (((ViewWrapper) view).getComponent());			
			path = cdeView.getSelectedDir();			
		}
		WizardDialog wizard = new WizardDialog(window.getShell(), new NewFileWizard(path));
		wizard.open();
		// The dialog blocks on open, so this refresh runs after the wizard closes, whether it
		// finished or was cancelled.
		CommandsWithRefresh.globalRefresh();
		return null;
	}
}
