package com.velmelix.ide;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewLayout;

/**
 * Describes widget layout of the AMPL perspective.
 */
public class Perspective implements IPerspectiveFactory {

	/**
	 * Perspective identifier, to be used when this layout is opened or referenced elsewhere.
	 */
	public static final String ID = "com.velmelix.ide.Perspective";
	
	public void createInitialLayout(IPageLayout layout) {
	    String editorArea = layout.getEditorArea() ;

	    // The explorer takes 18 percent of the editor area's width, placed to its left.
	    layout.addView("com.velmelix.ide.CurrDirExplorer", IPageLayout.LEFT, 0.18f,  editorArea );

	    // The console is placed left of the editor and takes 45 percent of the space the editor
	    // still holds.
	    layout.addView("org.eclipse.ui.console.ConsoleView", IPageLayout.LEFT, 0.45f, editorArea );
	    layout.setEditorAreaVisible(true);
	    IViewLayout vLayout = layout.getViewLayout("com.velmelix.ide.CurrDirExplorer");
	    // The explorer and the console cannot be closed by the user.
	    vLayout.setCloseable(false);
	    vLayout = layout.getViewLayout("org.eclipse.ui.console.ConsoleView");
	    vLayout.setCloseable(false);
	}
}
