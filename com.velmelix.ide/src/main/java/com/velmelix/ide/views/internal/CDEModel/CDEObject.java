package com.velmelix.ide.views.internal.CDEModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Base model node wrapping a path and its parent node; subclasses must set path before any
 * accessor is used.
 */
public abstract class CDEObject {
	
	protected Path path;
	protected CDEObject parent;
		
	/**
	 * Test if resource is a file system directory
	 * @return True if resource is a directory
	 */
	public boolean isDirectory() {
		return Files.isDirectory(path);
	}

	/**
	 * Get the path of the resource
	 * 
	 * @return String path
	 */
	public String getPath() {
		return path.toString();
	}

	/**
	 * Get the file of the resource
	 * @return Path file
	 */
	public Path getFile() {
		return path;
	}

	/**
	 * Get the resource file's name
	 * 
	 * @return String name
	 */

	public String getName() {
		// A root has no file name, so its full path string is shown instead.
		Path pathURI = Paths.get(path.toUri());
		Path name = pathURI.getFileName();
		String nameStr = "";
		if (name != null) {
			nameStr = name.toString();
		} else {
			nameStr = pathURI.toString();
		}
		return nameStr;
	}
	
	/**
	 * Gets the Parent directory of the current directory
	 * @return The parent directory
	 */
	public Path getParentDir() {
		return path.getParent();
	}
	
	/**
	 * Checks if the current directory has a parent
	 * If it has, it return true, else it returns false 
	 * @return True if it has a parent directory, or false if it does not
	 */
	public boolean hasParentDir() {
		if (path.getParent() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the current path if the current directory is root
	 * else gets the Parent directory of the current directory
	 * @return The root or the parent directory
	 */
	public String rootParentDir() {
		// For a root the path itself is returned, so navigating upward stops there.
		String parent = path.getParent() != null ? path.getParent().toString() : null;
		if (parent != null) {
			return parent;
		}
		return getPath();
	}
	
	public CDEObject getParent(){
		return parent;
	}
	
	/**
	 * Finds the extension of a file.
	 * @param aPath The file to look for an extension.
	 * @return The extension.
	 */
	protected static String getExtension(Path aPath){
		String ext = "";
		
		// Get the filename.
		String filename = aPath.getFileName().toString(); 
		// "model.MOD" gives "mod"; ".bashrc" (dot first) and "file." (dot last) give "".
		int i = filename.lastIndexOf('.');
		if (i>0 && i<filename.length()-1)
				ext = filename.substring(i+1).toLowerCase();
		return ext;
	}
	
}
