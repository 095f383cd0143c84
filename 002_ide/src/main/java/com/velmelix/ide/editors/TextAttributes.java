package com.velmelix.ide.editors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours are obtained from the ColorManager; this class creates no Color objects itself.
 */
public final class TextAttributes {

	final TextAttribute DEFAULT;
	final TextAttribute STRING;
	final TextAttribute COMMENT;
	final TextAttribute KEYWORD;
	final TextAttribute FUNCTION;
	final TextAttribute VARIABLE;

	public TextAttributes(ColorManager colorManager) {
		DEFAULT = new TextAttribute(
				colorManager.getColor(new RGB(0, 0, 0)));
		STRING = new TextAttribute(
				colorManager.getColor(new RGB(42, 0, 255)));
		COMMENT = new TextAttribute(
				colorManager.getColor(new RGB(63, 127, 95)));
		// Same colour as FUNCTION, told apart only by bold; the background comes from DEFAULT,
		// which sets none.
		KEYWORD = new TextAttribute(
				colorManager.getColor(new RGB(127, 0, 85)),
				DEFAULT.getBackground(),
				SWT.BOLD);
		FUNCTION = new TextAttribute(
					colorManager.getColor(new RGB(127, 0, 85)));
		VARIABLE = new TextAttribute(
				colorManager.getColor(new RGB(100, 0, 240)));
	}

}
