/*
 * Lets the user edit the list of environment directories stored under
 * AMPLService.ENVIRONMENT_PATH_KEY in the configuration-scope node. The list widget is the working
 * copy: it is filled from the stored string when the page is created and changed in place by the
 * Add and Remove buttons. performDefaults refills it from the default scope. Only performOk joins
 * it back into one separator-joined string and flushes it, so nothing is written before OK. The
 * label warns that changes take effect only after a restart.
 */
package com.velmelix.ide.preferences;

import com.velmelix.ide.AMPLService;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class EnvPathPreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage {

  /**
   * Single-selection list with one directory per item; its items are exactly what performOk saves.
   */
  private List list;

  public void init(IWorkbench workbench) {
    setPreferenceStore(new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.velmelix.ide"));
  }

  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginWidth = 0;
    composite.setLayout(layout);

    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    composite.setLayoutData(gridData);

    list = new List(composite, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
    GridData listData = new GridData(GridData.FILL_BOTH);
    list.setLayoutData(listData);
    initList();

    createFileButtons(composite);
    
    Label note = new Label(composite, SWT.NONE);
    note.setText("Warning! AMPL IDE must be restarted in order for any changes to take effect.");
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
    gd.horizontalSpan = 2;
    note.setLayoutData(gd);

    return composite;
  }

  private void initList() {
    // get default/user preference
    Preferences preferences = ConfigurationScope.INSTANCE
        .getNode("com.velmelix.ide");
    Preferences defaultPreferences = DefaultScope.INSTANCE.getNode("com.velmelix.ide");
    String defaultValue = defaultPreferences.get(AMPLService.ENVIRONMENT_PATH_KEY, "");
    
    // The default-scope string is used only when no configuration value exists; a stored empty
    // string takes precedence and leaves the list empty.
    String values = preferences.get(AMPLService.ENVIRONMENT_PATH_KEY, defaultValue);
    // Entries saved by performOk end with a separator, so "a:b:" on a ':' platform splits into a
    // and b; empty pieces from doubled separators or an empty value are skipped below.
    String[] individualValues = values.split(System.getProperty("path.separator"));
    for (int i = 0; i < individualValues.length; i++)
      if (!individualValues[i].isEmpty())
        this.list.add(individualValues[i]);
  }

  private void createFileButtons(Composite parent) {
    Composite fileButtons = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    fileButtons.setLayout(layout);

    GridData gridData = new GridData(SWT.CENTER, SWT.TOP, false, true);
    fileButtons.setLayoutData(gridData);

    Button addFile = new Button(fileButtons, SWT.PUSH);
    addFile.setText("Add");
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    addFile.setLayoutData(data);
    addFile.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        DirectoryDialog dlg = new DirectoryDialog(getShell());
        dlg.setText("Add Folder to Path");
        dlg.setMessage("Select a directory:");

        String dir = dlg.open();

        // open returns null when the dialog is cancelled, which leaves the list unchanged; a
        // folder that is already listed is added again.
        if (dir != null) {
          list.add(dir);
        }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    Button removeFile = new Button(fileButtons, SWT.PUSH);
    removeFile.setText("Remove");
    data = new GridData(GridData.FILL_HORIZONTAL);
    removeFile.setLayoutData(data);
    removeFile.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        // An index of -1 means nothing is selected, so the click does nothing.
        int index = list.getSelectionIndex();
        if (index >= 0)
          list.remove(index);
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
   */
  protected void performDefaults() {
    // The list is cleared first so the default entries replace the user's entries rather than
    // being appended to them; nothing is stored until OK.
    list.removeAll();
    String defaultValue = DefaultScope.INSTANCE.getNode("com.velmelix.ide").get(AMPLService.ENVIRONMENT_PATH_KEY, "");
    String[] individualValues = defaultValue.split(System.getProperty("path.separator"));
    if (individualValues.length != 0) {
      for (int i = 0; i < individualValues.length; i++)
        if (!individualValues[i].isEmpty())
          this.list.add(individualValues[i]);
    }
    super.performDefaults();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.preference.IPreferencePage#performOk()
   */
  public boolean performOk() {
    Preferences preferences = ConfigurationScope.INSTANCE
        .getNode("com.velmelix.ide");
    String[] values = this.list.getItems();
    // Each item is followed by the separator, so items a and b give "a:b:" and an empty list gives
    // an empty string.
    String mValue = "";
    for (int i = 0; i < values.length; i++) {
      mValue += values[i] + System.getProperty("path.separator");
    }
    preferences.put(AMPLService.ENVIRONMENT_PATH_KEY, mValue);
    try {
      // If the flush fails, the stack trace is printed and the page still returns the base result.
      preferences.flush();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
    return super.performOk();
  }
  

}
