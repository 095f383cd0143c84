package com.velmelix.ide.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Creates each colour once and disposes of them all with the editor.
 */
public class ColorManager {

	private final Map<RGB, Color> colors = new HashMap<>();

	public Color getColor(RGB rgb) {
		return colors.computeIfAbsent(rgb, key -> new Color(Display.getCurrent(), key));
	}

	public void dispose() {
		for (Color color : colors.values())
			color.dispose();
		colors.clear();
	}
}
