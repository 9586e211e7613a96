/*
 * Shows a modal dialog with a label, a scrollable word-wrapping text area and Accept, Cancel and
 * Stop buttons, and returns the typed text. showDialog waits a configured delay, builds a new
 * instance, stores it in the static dialog field and blocks on setVisible until a button handler
 * or the window close hides it. The handlers write the result into value and set one of two static
 * AtomicBoolean flags, which callers read through isStopped and isCancelled after showDialog
 * returns. The constructor resets both flags, and textArea is static, so only one dialog is meant
 * to be live at a time.
 */
package es.caltelix.edi.applet.dialog;

import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;

public class AppletScrollTextBoxDialog extends AppletDialog implements ActionListener, WindowListener {

    private static final long serialVersionUID = 7421061811238110305L;

    /**
     * cadena resultant
     */
    private String value;
    /**
     * quadre de diàleg
     */
    public static AppletScrollTextBoxDialog dialog;

    private static JTextArea textArea;

    private static final AtomicBoolean stopped = new AtomicBoolean(false);
    private static final AtomicBoolean cancelled = new AtomicBoolean(false);


    // This function returns input from user.
    public static String showDialog(String labelText, String title, String initialValue) {
        
        // The argument is itself a Frame, so the new hidden JFrame becomes the owner.
        Frame frame = JOptionPane.getFrameForComponent(new JFrame());

        try {
            // Thread.sleep takes milliseconds. An interrupt only cuts the wait short; the dialog
            // is still shown.
            Thread.sleep(AppletConfig.getTimeoutDialegs());

        } catch (InterruptedException e) { }

        // Assigned before setVisible because the handlers hide the dialog through this static
        // field, not through this.
        dialog = new AppletScrollTextBoxDialog(frame, labelText, title, initialValue);
        // The dialog is modal, so this call blocks until a button or the window's close hides it.
        dialog.setVisible(true);
        // disposes the hidden owner frame and the dialog it owns
        frame.dispose();

        // Non-null only after Accept, and then possibly an empty string; Cancel, Stop and closing
        // the window all leave null.
        return dialog.value;

    }

    /**
     * Private, so showDialog is the only way in.
     */
    private AppletScrollTextBoxDialog(final Frame frame, String labelText, final String title, String initialValue) {

        // Modal dialog
        super(frame, title, true);

        // inicialitzam les flags a false
        stopped.set(false);
        // Reset on every construction, so the flags describe only the latest dialog, not earlier
        // ones.
        cancelled.set(false);

        // Buttons
        final JButton setButton = new EDIButton (AppletLocalization.getAppletMessages().getString("dialog.button.accept"));
        setButton.setActionCommand(ACCEPT);
        setButton.addActionListener(this);

        final JButton cancelButton = new EDIButton (AppletLocalization.getAppletMessages().getString("dialog.button.cancel"));
        cancelButton.setActionCommand(CANCEL);
        cancelButton.addActionListener(this);

        final JButton stopButton = new EDIButton (AppletLocalization.getAppletMessages().getString("dialog.button.stop"));
        stopButton.setActionCommand(STOP);
        stopButton.addActionListener(this);

        // Pressing Enter in the dialog fires Accept.
        getRootPane().setDefaultButton(setButton);

        textArea = new JTextArea();
        // Null, empty or whitespace-only initial values leave the area empty.
        if (StringUtils.isNotBlank(initialValue)) {
            textArea.setText(initialValue);
        }
        textArea.setEditable(true);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setRows(5);
        // Keeps the current font family but forces a plain 16-point size.
        textArea.setFont(new Font(textArea.getFont().getFontName(), Font.PLAIN, 16));

        // Both scroll bars are always shown, even though line wrap keeps the horizontal one mostly
        // idle.
        final JScrollPane listScroller = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        // panell de botons
        final JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        // Leading glue pushes the buttons to the right edge, with 10-pixel gaps between them.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(setButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(stopButton);

        JPanel panellPrincipal = new JPanel(new BorderLayout(5, 5));
        panellPrincipal.setBorder(new EmptyBorder(5, 5, 5, 5));
        panellPrincipal.add(new JLabel(labelText) , BorderLayout.PAGE_START);
        panellPrincipal.add(listScroller, BorderLayout.CENTER);
        panellPrincipal.add(buttonPane, BorderLayout.PAGE_END);
        setContentPane(panellPrincipal);
        pack();

        // show
        setResizable(true);
        Dimension dimension = getSize();
        // Doubles only the packed width: a packed 300x200 dialog becomes 600x200.
        setSize(new Dimension(dimension.width*2,dimension.height));
        // A null reference centres the dialog on the screen.
        setLocationRelativeTo(null);
        addWindowListener(this);
        // A 1x1 ARGB image starts fully transparent, so the window shows an empty icon.
        this.setIconImage(new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB));


    }

    /**
     * creacions dels events de resposta
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        String command = e.getActionCommand();

        if( StringUtils.equals(command, ACCEPT)) {

            // Reads the static textArea, which holds the current dialog's text.
            value = textArea.getText();
            dialog.setVisible(false);

        } else if(StringUtils.equals(command, CANCEL) ) {
            value = null;
            // marcam calncelat
            cancelled.set(true);
            dialog.setVisible(false);

        } else if (StringUtils.equals(command, STOP)) {

            // Stop first asks for confirmation. Only a Yes answer ends the dialog; No leaves it
            // open with nothing changed.
            if (EDIMessageDialog.showDialog(
                    null,
                    AppletLocalization.getAppletMessages().getString("dialog.button.sortir"),
                    AppletLocalization.getAppletMessages().getString("dialog.button.sortir.titol"),
                    JOptionPane.YES_NO_OPTION,
                    EDIMessageDialog.MessageIcon.CONFIRMATION) == JOptionPane.YES_OPTION) {
                // Sortir...
                value = null;
                // ATENCIÓ, marcam com a aturat...
                stopped.set(true);

                dialog.setVisible(false);
            }
        }

    }

    @Override
    public void windowActivated  (WindowEvent e) { }

    @Override
    public void windowClosed     (WindowEvent e) { }

    /**
     * Closing the window cancels, as the Cancel button does. value keeps its default of null,
     * because this is a new instance.
     */
    @Override
    public void windowClosing    (WindowEvent e) {

        cancelled.set(true);
        dialog.setVisible(false);

    }

    @Override
    public void windowDeactivated(WindowEvent e) { }

    @Override
    public void windowDeiconified(WindowEvent e) { }

    @Override
    public void windowIconified  (WindowEvent e) { }

    @Override
    public void windowOpened     (WindowEvent e) {

        // Moves the focus into the text area as soon as the window opens, so the user can type at
        // once.
        textArea.requestFocus();

    }

    // Static method to return the flag 'stopped'
    public static boolean isStopped() {

        // Set only by a confirmed Stop, and it stays set until the next dialog is built.
        return stopped.get();

    }

    // Static method to return the flag 'cancelled'
    public static boolean isCancelled() {

        // Set by Cancel or by closing the window; a confirmed Stop does not set it.
        return cancelled.get();
    }

}
