package com.velmelix.ide.launching;

import java.io.IOException;

import org.eclipse.debug.core.ILaunch;

/**
 * AMPL process on Windows. It starts AMPL in the builder's directory and ends it the way
 * RuntimeProcess does.
 */
class WindowsAMPLProcess extends AMPLProcess {

	WindowsAMPLProcess(ILaunch launch, ProcessBuilder pb, String name) throws IOException {
		super(launch, pb.start(), name, pb.directory().getPath());
	}

}
