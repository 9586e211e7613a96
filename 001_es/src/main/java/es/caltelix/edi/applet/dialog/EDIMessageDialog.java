package es.caltelix.edi.applet.dialog;

import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * clase que implementa el dialog propi per presentar els missatges.
 *
 * @see JOptionPane
 *
 */
public class EDIMessageDialog {

    /**
     * tipus dels iconos a mostar a la finestra modal
     */
    public enum MessageIcon {ERROR, WARNING, CONFIRMATION, INFO}

    /**
     * variant amb un paràmetre per forçar el botó per defecte.
     *
     * @see JOptionPane#YES_NO_OPTION
     * @see JOptionPane#YES_NO_CANCEL_OPTION
     * @see JOptionPane#OK_CANCEL_OPTION
     * @see JOptionPane#OK_OPTION
     *
     * @see EDIMessageDialog#showDialog(JFrame, String, String, int, MessageIcon)
     *
     * @param contentPanel finestra dialog
     * @param text text missatge
     * @param title títol de la finestra
     * @param tipusDialog tipus de quadre a mostar
     * @param icon tipus d'icona
     * @param defaultButton botó a seleccionar com a deafult, 1 segon botó,0 primer,...
     * @return tipus de respositper part del usuari
     */
    public static int showDialog(JFrame contentPanel, String text, String title, int tipusDialog, MessageIcon icon, int defaultButton) {


        // creació dels botons
        final EDIButton yes     = new EDIButton(AppletLocalization.getAppletMessages().getString("applet.button.yes"));
        final EDIButton cancel  = new EDIButton(AppletLocalization.getAppletMessages().getString("applet.button.cancel"));
        final EDIButton no      = new EDIButton(AppletLocalization.getAppletMessages().getString("applet.button.no"));
        final EDIButton ok      = new EDIButton(AppletLocalization.getAppletMessages().getString("applet.button.ok"));

        // definicio dels botons a mostar
        EDIButton[] buttons = {};

        switch (tipusDialog) {
            case JOptionPane.YES_NO_OPTION:
                buttons = new EDIButton[]{yes, no};
                break;
            case JOptionPane.YES_NO_CANCEL_OPTION:
                buttons = new EDIButton[]{yes, no, cancel};
                break;
            case JOptionPane.OK_CANCEL_OPTION:
                buttons = new EDIButton[]{ok, cancel};
                break;
        }

        // Every case uses DEFAULT_OPTION and PLAIN_MESSAGE. The buttons and the icon alone decide
        // what is shown.
        final JOptionPane pane;

        // segons el tipus d'icona cream el dialog
        switch (icon) {
            case ERROR:
                // A missing icon resource fails here with NullPointerException rather than showing
                // the dialog without an icon.
                ImageIcon errorIcon = new ImageIcon(Objects.requireNonNull(EDIMessageDialog.class.getResource("/icons/error.png")));
                // defaultButton must be a valid index into buttons, from 0 up to buttons.length -
                // 1.
                pane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, errorIcon, buttons, buttons[defaultButton]);
                break;
            case WARNING:
                ImageIcon warningIcon = new ImageIcon(Objects.requireNonNull(EDIMessageDialog.class.getResource("/icons/warning.png")));
                pane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, warningIcon, buttons, buttons[defaultButton]);
                break;
            case CONFIRMATION:
                ImageIcon confirmationIcon = new ImageIcon(Objects.requireNonNull(EDIMessageDialog.class.getResource("/icons/help-circle.png")));
                pane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, confirmationIcon, buttons, buttons[defaultButton]);
                break;
            case INFO:
                ImageIcon infoIcon = new ImageIcon(Objects.requireNonNull(EDIMessageDialog.class.getResource("/icons/info.png")));
                pane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, infoIcon, buttons, buttons[defaultButton]);
                break;
            default:
                pane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, buttons, buttons[defaultButton]);
                break;
        }

        // si es polsat sobre el botó marcam com seleccionat el botó propi
        yes.addActionListener(new ActionListener() {
                                  @Override
                                  public void actionPerformed(ActionEvent e) {
                                      pane.setValue(yes);
                                  }
                              }
        );
        cancel.addActionListener(new ActionListener() {
                                     @Override
                                     public void actionPerformed(ActionEvent e) {
                                         pane.setValue(cancel);
                                     }
                                 }
        );
        no.addActionListener(new ActionListener() {
                                 @Override
                                 public void actionPerformed(ActionEvent e) {
                                     pane.setValue(no);
                                 }
                             }
        );
        ok.addActionListener(new ActionListener() {
                                 @Override
                                 public void actionPerformed(ActionEvent e) {
                                     pane.setValue(ok);
                                 }
                             }
        );

        // mostram el dialeg
        JDialog dialog = pane.createDialog(contentPanel, title);
        // This call blocks until a value is set or the dialog is closed.
        dialog.setVisible(true);

        // amb el botó premi reotnrnam el tipus de botó premut
        if (pane.getValue() == yes) {
            return JOptionPane.YES_OPTION;
        }
        if (pane.getValue() == no) {
            return JOptionPane.NO_OPTION;
        }
        if (pane.getValue() == ok) {
            return JOptionPane.OK_OPTION;
        }

        return JOptionPane.CANCEL_OPTION;

    }


    /**
     * funció que obre un quadre de diàleg modal amb els botons i icones indicat per paràmetre.
     * de la clase MessageIcon.
     *
     * A prgarmetres tenim el panell on evncastar, el text, el titol de la finestar, el tipus deld com a botons, i el tipus d'icona.
     *
     * @see JOptionPane#YES_NO_OPTION
     * @see JOptionPane#YES_NO_CANCEL_OPTION
     * @see JOptionPane#OK_CANCEL_OPTION
     * @see JOptionPane#OK_OPTION
     *
     * @param contentPanel finestra dialog
     * @param text text missatge
     * @param title títol de la finestra
     * @param tipusDialog tipus de quadre a mostar
     * @param icon tipus d'icona
     * @return tipus de respositper part del usuari
     */
    public static int showDialog(JFrame contentPanel, String text, String title, int tipusDialog, MessageIcon icon) {

        // This overload uses the first button as the default.
        return showDialog(contentPanel,text,title,tipusDialog,icon,0);

    }


}
