/*
 * Builds the default environment path by joining the AMPL workbench service's search paths with
 * the platform path separator, and stores the result in the default-scope node.
 */
package com.velmelix.ide.preferences;

import com.velmelix.ide.AMPLService;

import java.io.File;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.Preferences;

/**
 * Class used to initialize default preference values.
 */
public class EnvPathInitializer extends AbstractPreferenceInitializer {

  public void initializeDefaultPreferences() {
    Preferences node = DefaultScope.INSTANCE.getNode("com.velmelix.ide");
    StringBuilder paths = new StringBuilder();
    
    AMPLService service =PlatformUI.getWorkbench().getService(AMPLService.class);

    for(String path : service.searchPaths()){
      // The separator goes only between entries, so paths a and b give "a:b" on a ':' platform,
      // with no trailing separator.
      if(paths.length() != 0){
        paths.append(File.pathSeparatorChar);
      }
      paths.append(path);
    }

    node.put(AMPLService.ENVIRONMENT_PATH_KEY, paths.toString());
  }

}
