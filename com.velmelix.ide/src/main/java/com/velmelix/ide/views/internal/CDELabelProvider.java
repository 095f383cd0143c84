package com.velmelix.ide.views.internal;

import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Labels of the current directory explorer: the resource name with a folder or file image.
 */
public class CDELabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		return ((CDEResource) element).getName();
	}

	@Override
	public Image getImage(Object element) {
		String image = ((CDEResource) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE;
		return PlatformUI.getWorkbench().getSharedImages().getImage(image);
	}
}
