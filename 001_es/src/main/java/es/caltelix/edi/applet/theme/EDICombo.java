package es.caltelix.edi.applet.theme;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.UIManager;

/**
 * clase que implementa el custom Combo de la applet
 */
public class EDICombo<E> extends JComboBox<E> {
        /**
         * color per deafualt de la selecccio en hover!
         */
    private static final Color defaultSecondaryColor = new Color(13505583);

    @Override
    public void updateUI() {

        // This changes the global UIManager default, so it also affects every combo box created
        // afterwards.
        UIManager.put("ComboBox.selectionBackground", defaultSecondaryColor);
        // The custom UI is set again whenever the look and feel is updated, so it survives a UI
        // refresh.
        setUI(new EDIComboUI());

    }

}
