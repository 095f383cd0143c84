package com.velmelix.ide.commands.internal;

/**
 * A view that shows the file system and must be refreshed after a command changed it.
 */
public interface IRefreshViewsListener {

	void requireRefresh();

}
