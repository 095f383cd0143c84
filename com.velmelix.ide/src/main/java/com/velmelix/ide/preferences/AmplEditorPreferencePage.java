/*
 * Shows one checkbox for the editor tooltip flag, which lives in the plug-in's configuration-scope
 * preference node. createContents builds the checkbox and then loads the stored flag into it. Its
 * selection listener copies each click into isTooltipEnabled, and performOk writes and flushes
 * that value. performDefaults copies the default-scope flag into both the field and the checkbox.
 */
package com.velmelix.ide.preferences;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Preference page that lets the user enable or disable the editor tooltip.
 * The setting is stored in the configuration scope of the plug-in.
 */
public class AmplEditorPreferencePage extends PreferencePage implements
  IWorkbenchPreferencePage {

  /**
   * Holds the pending checkbox state; only performOk stores it, so clicks are lost if the page is
   * closed with Cancel.
   */
  private boolean isTooltipEnabled;
  private Preferences preferences;
  public static final String EDITOR_TOOLTIP = "EditorTooltip";
  public Button checkBox;

  public AmplEditorPreferencePage() {
    super();
    // Used only when the page opens; performOk and performDefaults each fetch their own node
    // instead of reusing this one.
    this.preferences = ConfigurationScope.INSTANCE.getNode("com.velmelix.ide");
  }

  private void initTooltipPreference() {
    boolean select = this.preferences.getBoolean(EDITOR_TOOLTIP, false);
    isTooltipEnabled = select;
    // Only a true value needs setting, because a newly created check button starts unselected; a
    // missing key reads as false.
    if (select)
      checkBox.setSelection(select);
  }

  public void init(IWorkbench workbench) {
    setPreferenceStore(new ScopedPreferenceStore(ConfigurationScope.INSTANCE,
      "com.velmelix.ide"));
  }

  protected Control createContents(Composite parent) {
    Composite root = new Composite(parent, SWT.NONE);
    root.setLayout(new GridLayout(2, false));

    checkBox = new Button(root, SWT.CHECK);
    checkBox.setText("Enable Tooltip For Editor");
    checkBox.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        Button btn = (Button) event.getSource();
        isTooltipEnabled = btn.getSelection();
      }
    });
    // Runs after the checkbox is built, since initTooltipPreference writes to checkBox and would
    // fail on a null button.
    initTooltipPreference();
    

    return root;
  }

  @Override
  protected IPreferenceStore doGetPreferenceStore ( ) {
    return super.doGetPreferenceStore();
  }

  @Override
  public boolean performOk(){
    Preferences preferences = ConfigurationScope.INSTANCE.getNode("com.velmelix.ide");
    preferences.putBoolean(AmplEditorPreferencePage.EDITOR_TOOLTIP, this.isTooltipEnabled);
    try {
      // flush persists the node; if it fails, the stack trace is printed and the page still closes
      // with the base result.
      preferences.flush();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
    return super.performOk();
  }

  @Override
  protected void performDefaults() {
    Preferences preferences = DefaultScope.INSTANCE.getNode("com.velmelix.ide");
    // The checkbox and isTooltipEnabled take the default; nothing is stored until OK.
    isTooltipEnabled = preferences.getBoolean(AmplEditorPreferencePage.EDITOR_TOOLTIP, false);
    checkBox.setSelection(isTooltipEnabled);
    super.performDefaults();
  }

  @Override
  protected void performApply() {

    // The JFace base implementation sends Apply through performOk, so Apply writes and flushes the
    // flag just as OK does.
    super.performApply();
  }

}
