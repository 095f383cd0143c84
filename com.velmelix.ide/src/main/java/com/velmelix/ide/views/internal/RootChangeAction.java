/*
 * A drop-down toolbar action that lists the readable file system roots and switches the AMPL
 * console's working directory to the chosen one. getMenu rebuilds the menu each time it opens,
 * with one RootAction per root. Running a RootAction first records the directory being left under
 * its own root in the shared FileSystemRoots, then sets the console to the directory remembered
 * for the target root. dispose releases the menu and the FileSystemRoots listener.
 */
package com.velmelix.ide.views.internal;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.console.AMPLConsole;
import com.velmelix.ide.views.CDEView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

public class RootChangeAction extends Action implements IMenuCreator {
	
	private Menu menu;
	
	private FileSystemRoots rootDirs;
	
	public RootChangeAction(CDEView view) {
		super("Change Root", IAction.AS_DROP_DOWN_MENU);
		setImageDescriptor(view.getImageDescriptor("tree_mode.gif"));
		rootDirs = new FileSystemRoots();
		this.setMenuCreator(this);
	}

	@Override
	public void dispose(){
		disposeMenu();
		rootDirs.dispose();
	}
	
	void disposeMenu() {
		if (menu != null) {
			menu.dispose();
		}
	}

	@Override
	public Menu getMenu(Control parent) {
		// The previous menu is disposed before a new one is built, so the list shows the roots
		// present at each opening.
		disposeMenu();
		menu = new Menu(parent);
		List<Path> roots = rootDirs.listRoots();
		for (Path root : roots) {
			RootAction rootAct = new RootAction(root);
			addActionToMenu(menu, rootAct);
		}
		return menu;
	}
	
	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}
	
	protected void addActionToMenu(Menu parent, Action action) {
		ActionContributionItem item = new ActionContributionItem(action);
		// An index of -1 appends the item at the end of the menu.
		item.fill(parent, -1);
	}
	
	private class RootAction extends Action {
		
		private Path root;
		
		public RootAction(Path root) {
			super(root.toString());
			this.root = root;
		}
		
		@Override
		public void run(){
			AMPLConsole console = PlatformUI.getWorkbench().getService(AMPLService.class).console();
			try {
				// Remember the current dir of the root being left
				Path prevCurrDir = Paths.get(console.workingDir());
				// When the chosen root is the one already in use, nothing is recorded. Otherwise
				// the directory being left is stored under its own root, so switching back later
				// returns to it.
				if (!Files.isSameFile(root, prevCurrDir.getRoot())) {
					rootDirs.updateRootCurrDir(prevCurrDir);
				}
			
				// For example, choosing D:\ returns to D:\data if that was last current there, or
				// to D:\ itself when nothing was saved.
				console.setWorkingDir(rootDirs.getRootCurrDir(root.getRoot()).toString());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
	}

}
