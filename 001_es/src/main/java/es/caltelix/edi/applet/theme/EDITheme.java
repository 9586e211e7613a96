/*
 * Installs the application's look by writing UIManager defaults. It loads a bundled TrueType font,
 * derives a 12-point copy, and sets it as the font for a long list of Swing component keys. It
 * also sets white backgrounds for several components, a rounded border for text fields and a red
 * toolbar shadow. Components read these defaults when their UI is installed, so setTheme must run
 * before the widgets are built; existing components pick up the change only when their UI is
 * updated. The class extends DefaultMetalTheme, but setTheme is static and uses none of the
 * inherited methods.
 */
package es.caltelix.edi.applet.theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class EDITheme extends DefaultMetalTheme {

    public static void setTheme() {
        Font font = null;

        try {
            // Read from the classpath root, next to the other resources under the fonts folder.
            InputStream is = EDITheme.class.getResourceAsStream("/fonts/OpenSans-Medium.ttf");
            // Font.createFont returns a font with a point size of 1, which is why a sized copy is
            // derived below.
            font = Font.createFont(Font.TRUETYPE_FONT, is);
        } catch (FontFormatException | IOException e) {
            e.printStackTrace();
        }

        // Wrapping the font in FontUIResource marks it as a look-and-feel default. A font set
        // directly on a component is not a UIResource, so it is not replaced when the UI is
        // installed again.
        FontUIResource font12 = new FontUIResource(font.deriveFont(12f));

        UIManager.put("Button.font",                            font12);
        UIManager.put("Button.background",                      Color.WHITE);

        UIManager.put("CheckBox.font",                          font12);
        UIManager.put("CheckBox.background",                    Color.WHITE);
        UIManager.put("CheckBoxMenuItem.font",                  font12);
        UIManager.put("ColorChooser.font",                      font12);
        UIManager.put("ComboBox.font",                          font12);
        UIManager.put("EditorPane.font",                        font12);
        UIManager.put("FormattedTextField.font",                font12);
        UIManager.put("IconButton.font",                        font12);
        UIManager.put("InternalFrame.optionDialogTitleFont",    font12);
        UIManager.put("InternalFrame.paletteTitleFont",         font12);
        UIManager.put("InternalFrame.titleFont",                font12);
        UIManager.put("Label.font",                             font12);
        UIManager.put("List.font",                              font12);
        UIManager.put("List.background",                        Color.WHITE);
        UIManager.put("Menu.font",                              font12);
        UIManager.put("MenuBar.font",                           font12);
        UIManager.put("MenuItem.font",                          font12);
        UIManager.put("OptionPane.buttonFont",                  font12);
        UIManager.put("OptionPane.font",                        font12);
        UIManager.put("OptionPane.messageFont",                 font12);
        UIManager.put("OptionPane.background",                  Color.WHITE);
        UIManager.put("Panel.font",                             font12);
        UIManager.put("Panel.background",                       Color.WHITE);
        UIManager.put("PopupMenu.font",                         font12);
        UIManager.put("ProgressBar.font",                       font12);
        UIManager.put("RadioButton.font",                       font12);
        UIManager.put("RadioButtonMenuItem.font",               font12);
        UIManager.put("ScrollPane.font",                        font12);
        UIManager.put("ScrollPane.background",                  Color.WHITE);
        UIManager.put("Slider.font",                            font12);
        UIManager.put("Spinner.font",                           font12);
        UIManager.put("TabbedPane.font",                        font12);
        UIManager.put("TabbedPane.smallFont",                   font12);
        UIManager.put("Table.font",                             font12);
        UIManager.put("TableHeader.font",                       font12);
        UIManager.put("TextArea.font",                          font12);
        UIManager.put("TextField.font",                         font12);
        UIManager.put("TextField.background",                   Color.WHITE);
        // One RoundedBorder instance is shared by every text field that takes the default border.
        UIManager.put("TextField.border",                       new RoundedBorder(5));
        UIManager.put("TextPane.font",                          font12);
        UIManager.put("TitledBorder.font",                      font12);
        UIManager.put("ToggleButton.font",                      font12);
        UIManager.put("ToolBar.font",                           font12);
        UIManager.put("ToolBar.background",                     Color.WHITE);
        // Only the toolbar shadow is set to red; the toolbar background above is white.
        UIManager.put("ToolBar.shadow",                         Color.RED);
        UIManager.put("ToolTip.font",                           font12);
        UIManager.put("Tree.font",                              font12);
        UIManager.put("Viewport.font",                          font12);

    }


}
