package com.velmelix.ide.commands;

import com.velmelix.ide.commands.internal.CommandsWithRefresh;
import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the rename dialog on the file or folder selected in the current directory explorer, then
 * refreshes the explorer.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 */
public class RenameHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object element = ((IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event)).getFirstElement();
		if (element instanceof CDEResource) {
			new RenameDialog(HandlerUtil.getActiveShell(event), ((CDEResource) element).getFile()).open();
			CommandsWithRefresh.globalRefresh();
		}
		return null;
	}
}
