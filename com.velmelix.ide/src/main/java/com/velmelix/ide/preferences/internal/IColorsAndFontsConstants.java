package com.velmelix.ide.preferences.internal;

/**
 * These values are lookup keys. Changing a value changes which font or color definition is found.
 */
public interface IColorsAndFontsConstants {
  /**
   * Defines font id for the AMPL Console font
   */
  String CONSOLE_FONT = "com.velmelix.ide.preferences.colorsFonts.consoleFont";

  /**
   * Defines font id for the AMPL Editor font
   */
  String EDITOR_FONT = "com.velmelix.ide.preferences.colorsFonts.editorFont";
  
  /**
   * Defines color id for the AMPL Console background color
   */
  String CONSOLE_COLOR = "com.velmelix.ide.preferences.colorsFonts.consoleColor";
  
  /**
   * Defines color id for the AMPL Editor background color
   */
  String EDITOR_COLOR = "com.velmelix.ide.preferences.colorsFonts.editorColor";

}
