/*
 * Defines an Eclipse workbench view part named by a fixed identifier string.
 */
package com.velmelix.ide.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class EntityEditorView extends ViewPart {

	/**
	 * Public and constant so other code can name this view without repeating the string.
	 */
	public static final String ID = "com.velmelix.ide.entityEditorView";

	public EntityEditorView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		
	}

	@Override
	public void setFocus() {
		
	}

}
