/*
 * Defines a second Eclipse workbench view part, also named by its own fixed identifier.
 */
package com.velmelix.ide.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ModelEntitiesView extends ViewPart {

	/**
	 * Public and constant so other code can name this view without repeating the string.
	 */
	public static final String ID = "com.velmelix.ide.modeEntitiesView";

	public ModelEntitiesView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		
	}

	@Override
	public void setFocus() {
		
	}

}
