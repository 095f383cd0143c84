/*
 * Adapts CDEView to the workbench view-part API through the e4 DIViewPart bridge.
 */
package com.velmelix.ide.views;

import org.eclipse.e4.tools.compat.parts.DIViewPart;

public class ViewWrapper extends DIViewPart<CDEView> {

  public ViewWrapper() {
    super(CDEView.class);
  }

}
