/*
 * Tracks, for each readable file system root, the directory that was last current on that root.
 * These are persisted in instance preferences under the node "RootCurrentDir", keyed by the root's
 * string. The constructor loads saved values, using the root itself when none was saved. It then
 * registers a console listener that sends every non-null working-directory change through
 * updateRootCurrDir, and drops preference keys for roots that are no longer present. dispose must
 * be called to remove that listener. getRootCurrDir returns null for a root that was never loaded
 * or updated.
 */
package com.velmelix.ide.views.internal;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.IWorkingDirListener;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class FileSystemRoots {
		
	/**
	 * Maps a root to its remembered current directory. Keys come from the readable roots found at
	 * construction and from the root of any path passed to updateRootCurrDir.
	 */
	private Map<Path, Path> rootsMap = new HashMap<Path, Path>();
	
	private String rootCurrDirPath = "RootCurrentDir";

	private IWorkingDirListener workingDirListener;

	public FileSystemRoots() {
		Preferences preferences = InstanceScope.INSTANCE.getNode("com.velmelix.ide");
		Preferences rootCurrDirNode = preferences.node(rootCurrDirPath);

		Iterable<Path> dirs = FileSystems.getDefault().getRootDirectories();
		Path rootCurrDir;
		for(Path root: dirs)
		{
			if (Files.isReadable(root)) {
				// Stored current dir of the root, or the root itself if none was saved
				rootCurrDir = Paths.get(rootCurrDirNode.get(root.toString(), root.toString()));
				rootsMap.put(root, rootCurrDir);
			}
		}
		
		AMPLService s = PlatformUI.getWorkbench().getService(AMPLService.class);
		s.console().addWorkingDirListener(workingDirListener = new IWorkingDirListener() {

			@Override
			public void workingDirChanged(String dir) {
				if (dir == null) {
					return;
				}
				updateRootCurrDir(Paths.get(dir));
			}
		});
		
		//Removes unavailable roots from prefs.
		cleanPrefs();
	}

	/**
	 * List all roots in this machine
	 * 
	 * @return List of all roots
	 */
	public List<Path> listRoots() {
		List<Path> rootsList = new ArrayList<Path>();
		Iterable<Path> dirs = FileSystems.getDefault().getRootDirectories();
		for(Path root: dirs)
		{
			if (Files.isReadable(root)) {
				rootsList.add(root);
			}
		}
		return rootsList;
	}

	/**
	 * Updates the current dir used by root 
	 * Maybe not any root
	 * @param currDir The new current dir
	 */
	public void updateRootCurrDir(Path currDir) {
		// The map and the preference node are both keyed by currDir.getRoot(), so C:\work\models
		// is stored under C:\ and a later directory on the same root replaces it.
		rootsMap.put(currDir.getRoot(), currDir);
		
		Preferences preferences = InstanceScope.INSTANCE.getNode("com.velmelix.ide");
		Preferences rootCurrDirNode = preferences.node(rootCurrDirPath);
		rootCurrDirNode.put(currDir.getRoot().toString(), currDir.toString());
	}
	
	/**
	 * Stops following the console's working directory.
	 */
	public void dispose() {
		PlatformUI.getWorkbench().getService(AMPLService.class).console().removeWorkingDirListener(workingDirListener);
	}

	public Path getRootCurrDir(Path root) {
		return rootsMap.get(root);
	}
	
	private void cleanPrefs() {
		Preferences preferences = InstanceScope.INSTANCE.getNode("com.velmelix.ide");
		Preferences rootCurrDirNode = preferences.node(rootCurrDirPath);
		
		Iterable<Path> dirs = FileSystems.getDefault().getRootDirectories();
		try {
			String[] prefKeys = rootCurrDirNode.keys();
			int i, prefKeysSize = prefKeys.length;
			//if there are no keys yet, do nothing.
			if (prefKeysSize == 0) {
				return;
			}
			// A key is removed when no present root's string equals it exactly, so entries for
			// drives that are gone are dropped. Roots that exist but are unreadable keep their
			// keys.
			for (i = 0; i < prefKeysSize; i++){

				boolean exists = false;
				for(Path root: dirs)
				{
					if(prefKeys[i].equals(root.toString())){
						exists = true;
						break;
					}
				}
				if (!exists) {
					rootCurrDirNode.remove(prefKeys[i]);
				}
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}

	}

}
