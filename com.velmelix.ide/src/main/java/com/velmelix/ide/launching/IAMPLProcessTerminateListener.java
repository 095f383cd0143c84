package com.velmelix.ide.launching;

/**
 * Told when the AMPL process ends.
 */
public interface IAMPLProcessTerminateListener {

	void amplProcessTerminated();

}
