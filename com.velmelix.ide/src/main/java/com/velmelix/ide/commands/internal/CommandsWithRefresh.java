package com.velmelix.ide.commands.internal;

import org.eclipse.core.runtime.ListenerList;

/**
 * Lets commands that change files refresh every view that shows them.
 */
public final class CommandsWithRefresh {

	private static final ListenerList<IRefreshViewsListener> listeners = new ListenerList<>();

	private CommandsWithRefresh() {
	}

	public static void addRefreshViewListener(IRefreshViewsListener listener) {
		listeners.add(listener);
	}

	public static void removeRefreshViewListener(IRefreshViewsListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every listener, on the calling thread.
	 */
	public static void globalRefresh() {
		for (IRefreshViewsListener listener : listeners)
			listener.requireRefresh();
	}
}
