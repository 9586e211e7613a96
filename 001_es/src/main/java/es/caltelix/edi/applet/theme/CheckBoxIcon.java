/*
 * Paints a checkbox as one of two 16x16 classpath images, chosen by the button model's selected
 * state. The image is loaded again on every paint. When this class's lookup of a path finds
 * nothing, the same path is looked up through the EditorJWS class.
 */
package es.caltelix.edi.applet.theme;

import cat.gencat.justicia.edi.jws.EditorJWS;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * clase que permet personalitzar les icones del CheckBox customitzat
 */
public class CheckBoxIcon implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {

        // The cast requires the painted component to be an AbstractButton.
        AbstractButton abstractButton = (AbstractButton) c;
        ButtonModel buttonModel = abstractButton.getModel();

        if (buttonModel.isSelected()) {
            g.drawImage(createImage("/icons/checkbox-checked.png"), x, y, c);
        } else {
            g.drawImage(createImage("/icons/checkbox.png"), x, y, c);
        }
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }

    protected Image createImage(String path) {
        // The leading slash resolves the path from the classpath root.
        URL imageURL = CheckBoxIcon.class.getResource(path);
        if (imageURL == null) {
            return new ImageIcon(EditorJWS.class.getResource(path)).getImage();
        }
        return new ImageIcon(imageURL).getImage();
    }
}
