/*
 * Holds the plugin's user-facing strings. The static block fills each public field from the
 * messages resource bundle by matching field names to keys, so every field name must have a
 * matching key in that bundle.
 */
package com.velmelix.ide;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velmelix.ide.messages"; //$NON-NLS-1$
	public static String Plugin_FailedToStartAMPL;
	public static String Plugin_LicenseError;
	public static String Plugin_Error;
	public static String Plugin_Assistance;
	public static String Plugin_Assistance_Mac;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
