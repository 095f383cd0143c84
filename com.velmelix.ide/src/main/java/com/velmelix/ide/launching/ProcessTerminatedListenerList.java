package com.velmelix.ide.launching;

/**
 * The listeners told when an AMPL process ends.
 */
public interface ProcessTerminatedListenerList {

	void addListener(IAMPLProcessTerminateListener listener);

	void removeListener(IAMPLProcessTerminateListener listener);

	Object[] getListeners();

}
