/*
 * Keeps entered console commands in order and moves a cursor back and forth through them. Blank
 * commands and repeats of the last one are not stored. Callers should check canPrevious or canNext
 * before each step.
 */
package com.velmelix.ide.console;

import java.util.ArrayList;

public class ConsoleHistory {

	private final ArrayList<String> lines;

	private int currentLine = 0;

	public ConsoleHistory() {
		lines = new ArrayList<>();
	}

	public void add(String command) {
		if (command == null || command.trim().isEmpty()) {
			return;
		}

		String prevCommand = "";
		if (!lines.isEmpty()) {
			prevCommand = lines.get(lines.size() - 1);
		}

		if (!command.equals(prevCommand)) {
			lines.add(command);

		}
		// The cursor is parked one past the last entry after every add, even a skipped one, so the
		// next getPrevious returns the newest command.
		currentLine = lines.size();
	}

	public boolean canPrevious() {
		if (currentLine > 0) {
			return true;
		}
		return false;
	}

	public boolean canNext() {
		if (currentLine < lines.size()) {
			return true;
		}
		return false;
	}

	public String getPrevious() {
		currentLine--;
		return lines.get(currentLine);
	}

	public String getNext() {
		currentLine++;
		String value;
		// Stepping onto the slot past the last entry yields an empty string, so the prompt clears
		// when the user walks forward out of the history.
		if (currentLine == lines.size()) {
			value = "";
		} else {
			value = lines.get(currentLine);
		}

		return value;
	}

}
