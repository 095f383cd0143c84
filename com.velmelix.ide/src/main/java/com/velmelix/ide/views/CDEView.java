/*
 * Shows the AMPL console's current working directory as a file tree, with a path text field above
 * it. The tree root follows the console: navigation (double-clicking a directory, Backspace, the
 * updir command, Return in the text field) only asks the console to change its working directory.
 * The console's working-directory listener then calls setRoot on the UI thread, which rebuilds the
 * tree and text. Files are opened in an editor on double-click, and the refresh command or
 * refresh-view listener re-reads the tree. Each listener and handler this view registers on
 * longer-lived objects is removed when the tree widget is disposed.
 */
package com.velmelix.ide.views;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.ErrorHandler;
import com.velmelix.ide.IWorkingDirListener;
import com.velmelix.ide.commands.internal.CommandsWithRefresh;
import com.velmelix.ide.commands.internal.IRefreshViewsListener;
import com.velmelix.ide.views.internal.CDEContentProvider;
import com.velmelix.ide.views.internal.CDELabelProvider;
import com.velmelix.ide.views.internal.CDEModel.CDEResource;
import com.velmelix.ide.views.internal.CDEModel.FolderFileSorter;
import com.velmelix.ide.views.internal.CDEModel.IDEUtil;
import com.velmelix.ide.views.internal.RootChangeAction;
import com.sun.jna.Platform;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.FrameworkUtil;

/**
 * This class sets up the current working directory explorer
 * 
 * <p>
 * We use the following commands
 * 
 * <li> refresh
 * <li> updir
 * 
 */
public class CDEView {
	/**
	 * View identifier string.
	 */
	public final static String ID = "com.velmelix.ide.CurrDirExplorer";
	protected TreeViewer treeViewer;
	protected Text text;

	/**
	 * Current top of the tree; setRoot replaces it, and the text field, goUpOneDirectory and
	 * getSelectedDir all read it.
	 */
	protected CDEResource root;
	private Action changeRoot;

	//Folder and file sorter
	protected ViewerComparator folderFileSorter;

	//Site
	@Inject
	private IWorkbenchPartSite site;

	@Inject
	private IViewPart viewPart;
	
	@Inject
	private AMPLService service;

	// These and the handlers are removed when the tree is disposed, because the console, the
	// refresh command and the workbench outlive the view.
	private IRefreshViewsListener refreshListener;
	/**
	 * The listener and activations are kept in fields so the tree's dispose listener can
	 * unregister exactly these instances.
	 */
	private IWorkingDirListener workingDirListener;
	private final List<IHandlerActivation> handlerActivations = new ArrayList<>();

	public CDEView() {
		// Registered when the view object is created, before createPartControl builds the tree
		// that refresh uses.
		CommandsWithRefresh.addRefreshViewListener(refreshListener = new IRefreshViewsListener() {
			@Override
			public void requireRefresh() {
				refresh();
			}
		});
	}

	@Inject
	public void createPartControl(final Composite parent) {
		service.openAMPLConsole();
		service.console().addWorkingDirListener(workingDirListener = new IWorkingDirListener() {
			@Override
			public void workingDirChanged(String dir) {
				// Working-directory changes may be reported off the UI thread, so setRoot, which
				// touches widgets, runs through asyncExec.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						setRoot(dir);					}
				});
			}
		});

		//CDEView composite
		final Composite cdeview = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		cdeview.setLayout(layout);

		this.text = new Text(cdeview, SWT.BORDER | SWT.SINGLE);
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		this.text.setLayoutData(layoutData);

		this.treeViewer = new TreeViewer(cdeview);
		this.treeViewer.setContentProvider(new CDEContentProvider());
		this.treeViewer.setLabelProvider(new CDELabelProvider());
		this.treeViewer.setUseHashlookup(true);
		layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		this.treeViewer.getControl().setLayoutData(layoutData);

		//register the treeviewer for global selections
		this.site.setSelectionProvider(this.treeViewer);

		addListeners();
		this.initSorters();

		this.createActions();
		this.createContextMenu();
		this.createToolbar();
		this.createHandlers();
		
		// Runs last because setRoot needs the tree viewer and text field created above.
		setRoot(service.console().workingDir());
	}
	
	private void setRoot(String dir) {
		try {
			// If building the resource throws InvalidPathException, root keeps its old value, the
			// tree and text are unchanged, and an error dialog names the bad directory.
			this.root = new CDEResource(dir);
			this.treeViewer.setInput(this.root);
			this.text.setText(this.root.getPath());
		} catch (InvalidPathException e) {
			MessageDialog.openError(
					site.getShell(), 
					"Error!", 
					"Invalid Directory: '" + dir + "'");
		}
	}
	

	/**
	 * Create the actions
	 */
	private void createActions() {
		this.changeRoot = new RootChangeAction(this);
	}

	/**
	 * This method adds the toolbar items
	 */
	private void createToolbar() {
		final IToolBarManager mgr = this.viewPart.getViewSite().getActionBars().getToolBarManager();

		// The change-root action appears on the toolbar only on Windows, though it is created on
		// every platform.
		if(Platform.isWindows())
			mgr.add(this.changeRoot);
	}

	/**
	 * This method creates the handlers for the different commands
	 */
	private void createHandlers() {
		final IHandlerService handlerService =
				PlatformUI.getWorkbench().getService(IHandlerService.class);

		IHandler refreshHandler = new AbstractHandler() {
			public Object execute(ExecutionEvent event) throws ExecutionException {
				refresh();
				return null;
			}
		};
		// Each activation is kept so the dispose listener can deactivate it; otherwise the
		// workbench would keep calling handlers of a disposed view.
		handlerActivations.add(handlerService.activateHandler("com.velmelix.ide.cde.refresh", refreshHandler));

		IHandler upDirHandler = new AbstractHandler() {
			public Object execute(ExecutionEvent event) throws ExecutionException {
				goUpOneDirectory();
				return null;
			}
		};
		handlerActivations.add(handlerService.activateHandler("com.velmelix.ide.cde.updir", upDirHandler));
	}

	private void initSorters() {
		this.folderFileSorter = new FolderFileSorter();
		this.treeViewer.setComparator(this.folderFileSorter);
	}

	/**
	 * Create the context menu for the tree viewer
	 */
	private void createContextMenu() {
		final MenuManager menuMgr = new MenuManager();
		final Menu menu = menuMgr.createContextMenu(this.treeViewer.getTree());
		this.treeViewer.getTree().setMenu(menu);
		this.site.registerContextMenu(menuMgr, this.treeViewer);
	}

	protected void goUpOneDirectory() {
		// At a directory with no parent nothing happens; otherwise the tree changes later, once
		// the console reports the new directory.
		if (this.root.hasParentDir()) {
			service.console().setWorkingDir(this.root.rootParentDir());
		}
	}

	private void addListeners() {

		this.treeViewer.getTree().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				CommandsWithRefresh.removeRefreshViewListener(refreshListener);
				service.console().removeWorkingDirListener(workingDirListener);
				((RootChangeAction) changeRoot).dispose();
				// Removes every listener and handler this view registered on the command class,
				// the console and the workbench, and disposes the change-root action.
				PlatformUI.getWorkbench().getService(IHandlerService.class).deactivateHandlers(handlerActivations);
			}
		});

		//Double click listener
		this.treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(final DoubleClickEvent event) {
				if (event.getSelection() instanceof IStructuredSelection) {
					final IStructuredSelection selection =
							(IStructuredSelection) event.getSelection();
					final Object selectedObject = selection.getFirstElement();

					if (selectedObject instanceof CDEResource) {
						openElement((CDEResource) selectedObject);
					}
				}
			}
		});

		this.treeViewer.getTree().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Backspace on the tree goes up one directory, like the updir command.
				if (e.keyCode == SWT.BS)
					goUpOneDirectory();
			}
		});

		this.text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Leaving the field discards unsubmitted edits and shows the current root path
				// again.
				CDEView.this.text.setText(CDEView.this.root.getPath());
			}
		});

		this.text.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_RETURN) {
					String dir = text.getText();
					// On success the field is updated later by setRoot through the console
					// listener; on failure the root path is restored and selected so the user can
					// type over it.
					if (!service.console().setWorkingDir(dir)) {
						text.setText(CDEView.this.root.getPath());
						text.selectAll();
					}
				}
			}
		});
	}

	protected void openElement(CDEResource element) {
		if (element.isDirectory()) {
			// Directories are opened by making them the console's working directory, which
			// re-roots the tree.
			service.console().setWorkingDir(element.getPath());
			return;
		} else {
			// open the editor
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(
					new Path(element.getPath()));

			// The file is checked again because it may have been deleted or replaced by a
			// directory since the tree was built.
			if (fileStore.fetchInfo().isDirectory()
			|| !fileStore.fetchInfo().exists()) {
				return;
			}

			final IWorkbenchPage page =
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

			IDEUtil.checkDefaultEditor(fileStore);

			try {
				IDE.openEditorOnFileStore(page, fileStore);
			} catch (final PartInitException e) {
				ErrorHandler.report(e, "Cannot open " + element.getPath());
			}
		}
	}

	public ImageDescriptor getImageDescriptor(final String relativePath) {
		final String iconPath = "icons/";
		try {
			// Icons are resolved from the bundle root, so relativePath "a.png" becomes the
			// bundle's icons/a.png.
			final URL installURL = FrameworkUtil.getBundle(CDEView.class).getEntry("/");
			final URL url = new URL(installURL, iconPath + relativePath);
			return ImageDescriptor.createFromURL(url);
		} catch (final MalformedURLException e) {
			//Should not happen
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}

	protected void refresh() {
		// Redraw is off while the tree is refreshed and re-expanded, so the intermediate collapsed
		// state is not painted.
		this.treeViewer.getControl().setRedraw(false);

		//Get expanded elements and treepaths
		final Object[] expandedElements = this.treeViewer.getExpandedElements();
		// Expansion is captured both as elements and as tree paths before refresh, then restored
		// after it, so open folders stay open.
		final TreePath[] treePaths = this.treeViewer.getExpandedTreePaths();

		//Refresh the tree viewer
		this.treeViewer.refresh();

		//Restore expanded TreeElements
		this.treeViewer.setExpandedElements(expandedElements);
		this.treeViewer.setExpandedTreePaths(treePaths);

		this.treeViewer.getControl().setRedraw(true);
	}

	@Focus
	public void setFocus() {
		// Focus can be requested before createPartControl has created the tree.
		if (this.treeViewer != null) {
			this.treeViewer.getTree().setFocus();
		}
	}

	/**
	 * @return the currently selected directory in the CDE view. If a file is
	 * currently selected, then the directory containing that file is returned,
	 * or the current working directory if the file has no parent directory.
	 * If nothing is selected, null is returned.
	 */
	public java.nio.file.Path getSelectedDir() {
		// Stays null when the selection is empty or its first element is not a CDEResource.
		java.nio.file.Path path = null;
		final IStructuredSelection selection =
				(IStructuredSelection) this.treeViewer.getSelection();
		final Object selectedObject = selection.getFirstElement();

		if (selectedObject instanceof CDEResource) {
			final CDEResource element = (CDEResource) selectedObject;

			if (element.isDirectory()) {
				path = element.getFile();
			} else {
				// For a file, its parent directory; for a file with none, the tree root.
				path = element.getParentDir();
				// return CWD if we have no parent dir
				if (path == null)
					path = this.root.getFile();
			}
		}

		return path;
	}
}
