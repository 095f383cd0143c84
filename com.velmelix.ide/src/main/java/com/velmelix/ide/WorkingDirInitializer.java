/*
 * Puts the user's home directory into the default preference scope as the AMPL working directory.
 * That value applies until the console's working-directory listener saves another one.
 */
package com.velmelix.ide;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.service.prefs.Preferences;

/**
 * Initializes default working directory with the user's home dir.
 */
public class WorkingDirInitializer extends AbstractPreferenceInitializer
{
	public WorkingDirInitializer()
	{
	}

	public void initializeDefaultPreferences()
	{
		Preferences defaultPrefs = DefaultScope.INSTANCE.getNode(Plugin.ID);
		// Stored under the key that AMPLService also reads and writes.
		defaultPrefs.put(AMPLService.WORKING_DIR_KEY, System.getProperty("user.home"));
	}
}
