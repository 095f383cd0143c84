/*
 * Static helpers that write to the LogService supplied by the running workbench, picking info,
 * warning or error severity by overload; each call looks the service up again.
 */
package com.velmelix.ide;

import org.eclipse.ui.PlatformUI;
import org.osgi.service.log.LogService;

import sampl.Diagnostic;

public final class Log {

	private Log() {
	}
	
	/**
	 * Needs a running workbench that supplies LogService. Every public overload goes through here.
	 */
	private static void log(int severity, String message, Throwable e) {
		LogService logger = PlatformUI.getWorkbench()
				.getService(LogService.class);
		logger.log(severity, message, e);
	}
	
	public static void log(String message) {
		log(LogService.LOG_INFO, message, null);
	}

	public static void log(Diagnostic d) {
		log(LogService.LOG_ERROR, d.getMessage(), null);
	}
	
	/**
	 * The exception's toString becomes the message, and the exception itself is passed along as
	 * well.
	 */
	public static void log(Throwable e) {
		log(LogService.LOG_ERROR, e.toString(), e);
	}
	
	public static void logWarning(String message) {
		log(LogService.LOG_WARNING, message, null);
	}
	
}
