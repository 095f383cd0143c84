package com.velmelix.ide.launching;

import com.velmelix.ide.Log;
import com.velmelix.ide.console.AMPLConsole;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.console.PatternMatchEvent;

/**
 * Turns AMPL's error location lines, such as "diet.mod, line 3 (offset 45):", into links that open
 * the file at that line.
 */
public class AMPLErrorListener extends PatternMatchListener {

	private static final Pattern LOCATION = Pattern.compile("(.+), line (\\d+) \\(offset \\d+\\):");

	public AMPLErrorListener(AMPLConsole console) {
		super(console);
	}

	@Override
	public String getPattern() {
		return LOCATION.pattern();
	}

	@Override
	public void matchFound(PatternMatchEvent event) {
		AbstractHyperlink link = new AbstractHyperlink(console, workingDir) {
			@Override
			protected void matchedLine(String matchedLine) {
				Matcher m = LOCATION.matcher(matchedLine);
				if (!m.find())
					return;
				// A prompt that shares the line is not part of the file name.
				String file = m.group(1);
				if (file.startsWith(AMPLProcess.PROMPT))
					file = file.substring(AMPLProcess.PROMPT.length());
				openInEditor(file, Integer.parseInt(m.group(2)));
			}
		};
		try {
			console.addHyperlink(link, event.getOffset(), event.getLength());
		} catch (BadLocationException e) {
			Log.log(e);
		}
	}
}
