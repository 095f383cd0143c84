/*
 * Copies files from the system clipboard into a target directory. The target is the directory
 * selected in the current directory explorer view, or AMPL's console working directory when none
 * is selected. Each clipboard path is copied under its own file name, and errors are reported per
 * file so the remaining files are still copied. The views are refreshed afterwards, and a
 * clipboard holding no file data gives an error dialog instead.
 */
package com.velmelix.ide.commands;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.ErrorHandler;
import com.velmelix.ide.commands.internal.CommandsWithRefresh;
import com.velmelix.ide.views.CDEView;
import com.velmelix.ide.views.ViewWrapper;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler that is called on the "Paste" operation.
 * <p>
 * The instantiation of this class is done via the plug-in's <code>plugin.xml</code>
 * file.
 * 
 *
 */
public class PasteCDEHandler extends AbstractHandler {	

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {		
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IViewPart view = window.getActivePage().findView("com.velmelix.ide.CurrDirExplorer");		
		Path path = null;
		if(view instanceof ViewWrapper) {
			CDEView cdeView = (CDEView) (((ViewWrapper) view).getComponent());			
			path = cdeView.getSelectedDir();			
		}
		// With the explorer closed or nothing selected, the files go to AMPL's working directory.
		if(path == null)
			path = Paths.get(PlatformUI.getWorkbench().getService(AMPLService.class).console().workingDir());
		
		FileTransfer fileTransfer = FileTransfer.getInstance();
		// Display.getCurrent() is null off the UI thread, and a Clipboard needs a display, so the
		// command then does nothing.
		Display display = Display.getCurrent();
		if(display == null)
			return null;
		Clipboard clipboard = new Clipboard(display);
		
		String[] fileData = (String[])clipboard.getContents(fileTransfer);
		// The Clipboard holds system resources, so it is disposed right after the file list is
		// read.
		clipboard.dispose();
		if(fileData != null) {
			for(int i = 0; i < fileData.length; i++) {
				try {
					Path fileToCopy = Paths.get(fileData[i]);
					// NOFOLLOW_LINKS copies a symbolic link itself rather than its target. Without
					// REPLACE_EXISTING, an existing name throws FileAlreadyExistsException. For
					// example, /a/m.mod pasted into /w gives /w/m.mod.
					Files.copy(fileToCopy, path.resolve(fileToCopy.getFileName()), LinkOption.NOFOLLOW_LINKS);
				} catch (FileAlreadyExistsException e) {
					MessageDialog.openError(HandlerUtil.getActiveWorkbenchWindow(event).getShell(), "Copy", "A file with the same name already exists in the target directory.");
				} catch (IOException e) {
					ErrorHandler.report(e, "Error copying file");
				}
			}		
			CommandsWithRefresh.globalRefresh();
		} else {
			MessageDialog.openError(HandlerUtil.getActiveWorkbenchWindow(event).getShell(), "Paste", "Cannot paste the clipboard contents into the selected element");
		}
		return null;
	}
}
