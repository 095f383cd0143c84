/*
 * Holds the text styles used for default text, strings, comments, keywords and functions, each
 * with a foreground color obtained from the given ColorManager.
 */
package com.velmelix.ide.editors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

public final class TextAttributes {

	final TextAttribute DEFAULT;
	final TextAttribute STRING;
	final TextAttribute COMMENT;
	final TextAttribute KEYWORD;
	final TextAttribute FUNCTION;
	
	public TextAttributes(ColorManager colorManager) {
		DEFAULT = new TextAttribute(
				colorManager.getColor(new RGB(0, 0, 0)));
		STRING = new TextAttribute(
				colorManager.getColor(new RGB(42, 0, 255)));
		COMMENT = new TextAttribute(
				colorManager.getColor(new RGB(63, 127, 95)));
		// Keywords share their color with functions but are bold, with the background taken from
		// the default style.
		KEYWORD = new TextAttribute(
				colorManager.getColor(new RGB(127, 0, 85)),
				DEFAULT.getBackground(), SWT.BOLD);
		FUNCTION = new TextAttribute(
				colorManager.getColor(new RGB(127, 0, 85)));
	}

}
