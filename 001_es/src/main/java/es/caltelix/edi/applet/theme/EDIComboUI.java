package es.caltelix.edi.applet.theme;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * clase que implementa el UIComponet de l'EDICombo
 * @see EDICombo
 */
public class EDIComboUI extends BasicComboBoxUI {
    /**
     * color per deafualt de la selecccio en hover!
     */
    private static final Color defaultSecondaryColor = new Color(13505583);

    @Override
    public void paint(Graphics g, final JComponent c) {

        // The colour is set before the base paint. The base painting may replace it with its own
        // colours.
        g.setColor(defaultSecondaryColor);
        super.paint(g, c);

    }

}
