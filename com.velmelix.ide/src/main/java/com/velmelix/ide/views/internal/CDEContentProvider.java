package com.velmelix.ide.views.internal;

import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree of the current directory explorer: the input's children, and folders that expand to
 * theirs.
 */
public class CDEContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return ((CDEResource) parentElement).getChildren();
	}

	@Override
	public Object getParent(Object element) {
		return ((CDEResource) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		return ((CDEResource) element).isDirectory();
	}
}
