/*
 * Names the three outline section kinds, each with the icon its heading node shows.
 */
package com.velmelix.ide.editors;

import org.eclipse.jface.resource.ImageDescriptor;

enum Section {
	Model(Images.MODEL), Data(Images.DATABASE), Script(Images.SCRIPT);

	final ImageDescriptor image;

	Section(ImageDescriptor image) {
		this.image = image;
	}
}
