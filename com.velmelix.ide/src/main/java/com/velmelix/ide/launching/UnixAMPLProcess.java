package com.velmelix.ide.launching;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.util.Scanner;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

/*
 * We use the magical interrupt sequence killpg(getpgid(<pid>), SIGINT) which is harshly documented
 */
class UnixAMPLProcess extends AMPLProcess {

    /**
     * Standard POSIX signal number for SIGINT.
     */
    private static final int SIGINT = 2;

    /**
     * We can terminate only once the prompt has been read. This flag is set
     * to true when the first prompt is read.
     */
    private volatile boolean canInterrupt;

    private static int getAMPLVersion(String amplPath)
	    throws IOException {
	ProcessBuilder pb = new ProcessBuilder(amplPath, "-v");
	pb.redirectErrorStream(true);
	Process p = pb.start();
	p.getOutputStream().close();
	Scanner scanner = new Scanner(p.getInputStream());
	try {
	    // Reads only the first output line. The last eight digits of a line ending in digits
	    // become the version, e.g. "... 20110906" gives 20110906. No match gives 0.
	    String s = scanner.findInLine(".*\\d{8}");
	    return s != null ? Integer.parseInt(s.substring(s.length() - 8))
		    : 0;
	} finally {
	    scanner.close();
	}
    }

    /**
     * Permits access to required c functions.
     * 
     */
    private interface CLibrary extends Library {
	/**
	 * Singleton C library object.
	 */
	CLibrary INSTANCE = Native.loadLibrary("c",
		CLibrary.class);

	long getpgid(long pid);

	int killpg(long pgrp, int sig);
    }

    /**
     * Attempts to get the pid of the underlying system process.
     * 
     * @return pid of the underlying system process, or {@code -1} if it cannot
     *         be retrieved.
     */
    private long getPID() {
	Process p = getSystemProcess();
	if (p == null) {
	    return -1;
	}

	return p.pid();
    }

    /*
     * Returns true if options added.
     */
    private static boolean addOptions(ProcessBuilder pb)
	    throws IOException {
	int amplVersion = getAMPLVersion(pb.command().get(0));
	if (amplVersion >= 20110906) {
	    // Inserted right after the executable path, before any other arguments. Only versions at
	    // or above 20110906 get it.
	    pb.command().add(1, "-g");
	    return true;
	}
	return false;
    }

    private UnixAMPLProcess(ILaunch launch, ProcessBuilder pb, String name,
	    boolean canInterrupt) throws IOException {
	super(launch, pb.start(), name, pb.directory().getPath());
	// Without -g, canInterrupt stays false, so terminate never sends a signal and stop falls back
	// to the base termination.
	if (!canInterrupt)
	    return;
	getStreamsProxy().getOutputStreamMonitor()
		.addListener(new IStreamListener() {

		    @Override
		    public void streamAppended(String text,
			    IStreamMonitor monitor) {
			// The prompt must arrive as a single appended chunk equal to PROMPT.
			if (text.equals(PROMPT)) {
			    UnixAMPLProcess.this.canInterrupt = true;
			    monitor.removeListener(this);
			}
		    }
		});
    }

    UnixAMPLProcess(ILaunch launch, ProcessBuilder pb, String name)
	    throws IOException {
	// addOptions runs before the process is started, so the version probe is a separate, earlier
	// run of ampl.
	this(launch, pb, name, addOptions(pb));
    }

    @Override
    public boolean canTerminate() {
	return canInterrupt;
    }

    @Override
    public void terminate() {
	if (!canInterrupt)
	    return;
	// SIGINT goes to the whole process group of ampl. A pgid of -1 means the lookup failed, and
	// nothing is sent.
	long pgid = CLibrary.INSTANCE.getpgid(getPID());
	if (pgid != -1)
	    CLibrary.INSTANCE.killpg(pgid, SIGINT);
    }

}
