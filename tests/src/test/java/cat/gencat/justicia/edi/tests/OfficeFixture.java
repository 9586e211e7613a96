package cat.gencat.justicia.edi.tests;

import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletControllerRevised;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * LibreOffice in a frame as MainEditorJWS joins it: a visible JFrame, AppletControllerRevised(true, ...) and
 * createOOOBean(UNO_PATH), the bean in the frame's centre. obre() before loading, tanca() after.
 */
public final class OfficeFixture {

	private OfficeFixture() {
	}

	/** Also creates java.io.tmpdir, where the editor's classes write the documents. */
	public static AppletControllerRevised obre() throws Exception {
		new File(System.getProperty("java.io.tmpdir")).mkdirs();
		final JFrame frame = new JFrame("OfficeFixture");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.setSize(1000, 800);
				frame.setVisible(true);
			}
		});
		AppletControllerRevised ac = new AppletControllerRevised(true, true, new JTextField());
		ac.createOOOBean(System.getenv("UNO_PATH"));
		frame.getContentPane().add(ac.getOooBean(), BorderLayout.CENTER);
		frame.getContentPane().validate();
		return ac;
	}

	/** Adds a metadata field at the end (as a paragraph signature or classification makes): a text field that is no dependent field. */
	public static void campDeMetadades(XTextDocument doc) throws Exception {
		doc.getText().insertTextContent(doc.getText().getEnd(), UnoRuntime.queryInterface(XTextContent.class,
				UnoRuntime.queryInterface(XMultiServiceFactory.class, doc).createInstance("com.sun.star.text.textfield.MetadataField")), false);
	}

	/** Disconnects as desconnexio does (ending the office when nothing else is open in it) and closes the frame. */
	public static void tanca(AppletControllerRevised ac) {
		if (ac == null || ac.getOooBean() == null) {
			return;
		}
		Window frame = SwingUtilities.getWindowAncestor(ac.getOooBean());
		synchronized (frame.getTreeLock()) {
			ac.disconnectOpenOffice();
		}
		frame.dispose();
	}
}
