/*
 * Seeds the plug-in's default-scope preference node with the editor tooltip flag set to false, so
 * the tooltip starts turned off.
 */
package com.velmelix.ide.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.service.prefs.Preferences;

/**
 * Class used to initialize default preference values.
 */
public class AmplEditorPreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		Preferences node = DefaultScope.INSTANCE.getNode("com.velmelix.ide");
		node.putBoolean(AmplEditorPreferencePage.EDITOR_TOOLTIP, false);
	}

}
