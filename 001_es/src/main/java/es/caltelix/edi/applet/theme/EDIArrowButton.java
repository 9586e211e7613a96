package es.caltelix.edi.applet.theme;

import java.awt.Color;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Fletxa dels botons d'un sol clic del separador, en els colors de l'editor.
 */
public class EDIArrowButton extends BasicArrowButton {

    private static final long serialVersionUID = 1L;

    public EDIArrowButton(int direction) {
        super(direction, Color.WHITE, Color.LIGHT_GRAY, EDIButton.BLAU, Color.WHITE);
    }
}
