/*
 * Holds the image descriptors for the icons the editor shows in its outline, each loaded once from
 * the plugin's icons folder when the class is first used.
 */
package com.velmelix.ide.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class Images {

	private Images() {
	}

	/**
	 * The path is resolved inside the bundle "com.velmelix.ide" under /icons.
	 */
	private static ImageDescriptor descriptor(String name) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.velmelix.ide",
				"/icons/" + name);
	}

	static final ImageDescriptor DATABASE = descriptor("database.png");
	static final ImageDescriptor FUNCTION = descriptor("function.png");
	static final ImageDescriptor MODEL = descriptor("model.png");
	static final ImageDescriptor PARAMETER = descriptor("parameter.png");
	static final ImageDescriptor POLYGON = descriptor("polygon.png");
	static final ImageDescriptor SCRIPT = descriptor("script.png");
	static final ImageDescriptor SET = descriptor("set.png");
	static final ImageDescriptor VARIABLE = descriptor("variable.png");
}
