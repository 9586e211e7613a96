package es.caltelix.edi.applet.theme;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Botó amb l'estil de l'editor: fons blanc, text blau i vora arrodonida.
 */
public class EDIButton extends JButton {

    private static final long serialVersionUID = 1L;

    static final Color BLAU = new Color(0, 51, 153);

    public EDIButton(String text) {
        super(text);
        setBackground(Color.WHITE);
        setForeground(BLAU);
        setFocusPainted(false);
        setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(5),
                BorderFactory.createEmptyBorder(2, 10, 2, 10)));
    }

    /**
     * Botó d'acció dels panells de l'editor; la mida la fixa el layout del panell.
     */
    public static EDIButton createStandardButton(String text) {
        return new EDIButton(text);
    }
}
