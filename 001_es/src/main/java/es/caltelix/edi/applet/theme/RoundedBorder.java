/*
 * Paints a gray one-pixel rounded rectangle around a component and reports insets that leave room
 * for it; EDIButton wraps it with extra padding.
 */
package es.caltelix.edi.applet.theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * Vora d'una línia amb les cantonades arrodonides.
 */
public class RoundedBorder implements Border {

    private final int radius;

    public RoundedBorder(int radius) {
        this.radius = radius;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Paints on a copy, so the antialiasing hint and color do not leak into the caller's
        // Graphics; the copy is disposed after use.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.GRAY);
        // Subtracting one keeps the stroke inside the bounds; the arc diameter is twice the
        // radius.
        g2.drawRoundRect(x, y, width - 1, height - 1, radius * 2, radius * 2);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // Radius 5 gives insets of 3 at top and bottom (5/2+1) and 5 at left and right.
        return new Insets(radius / 2 + 1, radius, radius / 2 + 1, radius);
    }

    @Override
    public boolean isBorderOpaque() {
        // The corners outside the arc are left unpainted.
        return false;
    }
}
