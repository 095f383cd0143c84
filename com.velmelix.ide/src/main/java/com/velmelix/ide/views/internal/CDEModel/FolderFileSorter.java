package com.velmelix.ide.views.internal.CDEModel;

import java.text.Collator;

import org.eclipse.jface.viewers.ViewerComparator;

/**
 * A viewer comparator that places folders before other resources, and
 * uses the label provider to retrieve resource names for alphabetical sorting.
 */
public class FolderFileSorter extends ViewerComparator {

	/**
	 * Creates a viewer sorter that uses the default collator for string comparison.
	 */
	public FolderFileSorter() {
	}

	/**
	 * Creates a viewer sorter that uses the given collator for string comparison.
	 *
	 * @param collator the collator
	 */
	public FolderFileSorter(Collator collator) {
		// Names within one category are compared with this collator.
		super(collator);
	}

	/**
	 * Returns an int used by <code>#compare</code> to sort objects.
	 * <p>
	 * The category used correspond to the following precedence amongst elements:
	 * <ol>
	 * <li> directory <code>CDEResource</code>
	 * <li> file <code>CDEResource</code>
	 * <li> other
	 * </ol>
	 * </p>
	 */
	@Override
	public int category(Object element) {
		if (element instanceof CDEResource) {
	        CDEResource cdeelement = (CDEResource)element;

	        // ViewerComparator sorts lower categories first, so directories (1) come before files
	        // (2) and all other elements (5). Only the order of these values matters, not their
	        // size.
	        if (cdeelement.isDirectory()){
	        	return 1;
	        }
	        else { // is File
	        	return 2;
	        }
		}

		// not a CDEResource
		return 5;
	}
}
