package com.velmelix.ide.views.internal.CDEModel;

import com.velmelix.ide.views.internal.WindowsShortcut;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File resource object used in the CDE model
 */
public class CDEResource extends CDEObject {

	private Path defaultRoot = Paths.get(System.getProperty("user.home"));

	private List<CDEResource> children;

	/**
	 * Constructor for a Resource object; uses the user home if no path is supplied.
	 * 
	 * @param path
	 *            Initial resource path
	 */
	public CDEResource(String path) {

		// If path is provided let's try to set it as root
		if (path != null) {
			// A supplied path must exist or InvalidPathException is thrown; null falls back to the
			// user home. Parent stays null for this top node.
			Path newRoot = Paths.get(path);
			if (Files.exists(newRoot)) {
				this.path = newRoot;
			} else {
				throw new InvalidPathException(path, "Path does not exist.");
			}
		} else {
			this.path = defaultRoot;
		}
	}

	/**
	 * Constructor for Resource object with specific path
	 * @param aFile The file resource
	 */
	public CDEResource(Path aFile, CDEObject parent) {
		// On Windows, resolve .lnk shortcuts to their target
		try {
			// If the shortcut cannot be read or parsed, the error is printed and the .lnk path
			// itself is kept.
			if(Platform.isWindows() && isPotentialValidLink(aFile)){
				WindowsShortcut linkFile = new WindowsShortcut(aFile);
				aFile = Paths.get(linkFile.getRealFilename());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException ex){
			ex.printStackTrace();
		}
		path = aFile;
		this.parent = parent;
	}

	
	/**
	 * Return the children of the current resource
	 * @return Array of children Resource's
	 */
	public CDEResource[] getChildren() {
		// The first call lists the directory; later calls reconcile, so existing child objects and
		// their cached children survive a refresh.
		if (children == null) {
			children = createChildren();
		} else {
			updateChildren();
		}
		return (children.toArray(new CDEResource[children.size()]));
	}
	
	/**
	 * Update the children's list of this resource.
	 * Mainly it will add new files and remove the ones that no longer exists.
	 */
	private void updateChildren() {
		// Each old child is compared to every new entry; matched entries are removed, so only
		// unseen paths remain to be appended.
		List<CDEResource> newChildren = createChildren();
		ListIterator<CDEResource> oldIter = children.listIterator();
		while(oldIter.hasNext()){
			CDEResource oldChild = oldIter.next();

			boolean deleteFlag = true;
			Path oldPath = oldChild.getFile();
			ListIterator<CDEResource> newIter = newChildren.listIterator();
			while(newIter.hasNext()){
				CDEResource newChild = newIter.next();
				Path newPath = newChild.getFile();
				try {
					// There is no break, so every new entry that is the same file is dropped. An
					// IOException, such as for a deleted file, counts as no match and the old
					// child is removed.
					if (Files.isSameFile(oldPath, newPath)) {
						deleteFlag = false;
						newIter.remove();
					}
				} catch (IOException e) {
				}
			}
			if (deleteFlag){
				oldIter.remove();
			}
		}
		
		// After the cycle is complete,
		// the remaining children should be added
		if(!newChildren.isEmpty()){
			for(CDEResource addChild: newChildren){
				children.add(addChild);
			}
		}
		
		// Keep the list sorted
		Collections.sort(children, new AlphabeticalComparator());
	}

	/**
	 * Create a list of children of the current resource.
	 * @return List of children resources.
	 */
	private List<CDEResource> createChildren() {
		List<CDEResource> childList = new ArrayList<CDEResource>();

		// An unreadable path yields an empty list; listing a plain file throws and the error is
		// printed.
		if (Files.isReadable(path)) {

			try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
				for (Path file : stream) {
						
					try {
						// With NOFOLLOW_LINKS a symbolic link is not "other", so links are kept
						// while devices, sockets and similar entries are skipped. Access-denied
						// entries are skipped silently.
						BasicFileAttributes attrs = Files.readAttributes(file, 
								BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
						
						if(!attrs.isOther() && !isHidden(file)){
							try{
								// A shortcut whose target is not a valid path is left out.
								childList.add(new CDEResource(file, this));
							}catch(InvalidPathException e){
							
							}
						}
					} catch (AccessDeniedException e) {
					}
				}
			} catch (IOException | DirectoryIteratorException x) {
				x.printStackTrace();
			}

		}
		return childList;
	}
	
	/**
	 * Check if a file is hidden.
	 * On Windows the DOS hidden attribute is checked.
	 * @param path The path to check.
	 * @return Hidden state.
	 */
	private boolean isHidden(Path path){
		
		boolean hidden = false;
		
		try {
			if(Platform.isWindows()){
				DosFileAttributes attrs = 
						Files.readAttributes(path, DosFileAttributes.class);
				
				// If the attributes cannot be read, the file is treated as visible.
				hidden |= attrs.isHidden();
				
			}else{
				hidden |= Files.isHidden(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hidden;
	}
	
	/**
	 * Checks if a file extension matches with the possible AMPL extensions.
	 * @return If it's an AMPL file.
	 */
	public boolean isAMPLFile(){
		String ext = getExtension(path);
		// The whole extension must match, e.g. "mod" or "AMPL", not "model".
		Pattern p = Pattern.compile("mod|dat|run|ampl", Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(ext);
		return matcher.matches();
	}
	
	/**
	 * Checks if a file extension matches SAMPL.
	 * @return If it's an SAMPL file.
	 */
	public boolean isSAMPLFile(){
		String ext = getExtension(path);
		Pattern p = Pattern.compile("sampl", Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(ext);
		return matcher.matches();
	}
	
	public static boolean isPotentialValidLink(Path file){
		boolean extensionTest = getExtension(file).toLowerCase().equals("lnk");
		boolean fileTest = Files.isRegularFile(file);
		if(extensionTest && fileTest){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isFile(){
		// Anything that is not a directory counts as a file, including a path that no longer
		// exists.
		return !Files.isDirectory(path);
	}
	
	public String getFileExtension(){
		return getExtension(path);
	}
	
	private class AlphabeticalComparator implements Comparator<CDEResource>{

		@Override
		public int compare(CDEResource res1, CDEResource res2) {
			return res1.getName().compareTo(res2.getName());
		}
		
	}
	
}
