/*
 * Uses one office instance for the whole class: it is opened in @BeforeClass through OfficeFixture
 * and closed after all tests, with the server rule also at class level. carrega copies a
 * document's version 1 into a temp file and loads the copy, so tests never change the server's
 * data files. The first test builds the marks tree for template 1001, docks the marks panel in the
 * office frame, double-clicks the MA mark and answers the name prompt. It then reads the resulting
 * user field master and the document text. The other two run block-mark interpretation on document
 * 1001 and check the expanded text, one of them with a metadata field added first.
 */
package cat.gencat.justicia.edi.tests;

import static cat.gencat.justicia.edi.tests.Finestres.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.edi.applet.openoffice.AppletInterpretacio;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletEDIXml;
import es.caltelix.edi.applet.AppletMarcas;
import es.caltelix.edi.applet.AppletParams;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The marks jobs that write into the document in LibreOffice: a mark inserted from the tree (J5), a block mark interpreted (J19). */
public class MarksOfficeTest {

	/**
	 * Two minutes per dialog wait, in milliseconds; each test also has its own 300-second timeout.
	 */
	private static final long ESPERA = 120000;

	@ClassRule
	public static ServidorEdiplus servidor = new ServidorEdiplus();

	/**
	 * Shared by all tests; each test loads its own copy into it and reads it back through
	 * getXCurrentComponent.
	 */
	private static AppletControllerRevised ac;

	@BeforeClass
	public static void obre() throws Exception {
		ac = OfficeFixture.obre();
	}

	@AfterClass
	public static void tanca() {
		OfficeFixture.tanca(ac);
	}

	private static XTextDocument carrega(String id) throws Exception {
		// REPLACE_EXISTING is needed because createTempFile has already created the (empty) target
		// file.
		Path copia = Files.createTempFile(Paths.get(System.getProperty("java.io.tmpdir")), "doc" + id, ".odt");
		Files.copy(servidor.dades().resolve("documents/" + id + "/1.odt"), copia, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ac.loadFromURL(copia.toUri().toString(), new PropertyValue[0]);
		return UnoRuntime.queryInterface(XTextDocument.class, ac.getXCurrentComponent());
	}

	@Test(timeout = 300000)
	public void dobleClicEnUnaMarcaMALaInsereixAmbElNomDemanatIElTextDAjuda() throws Exception {
		XTextDocument doc = carrega("3002");
		AppletParams ap = servidor.params("u1");
		ap.set("idPlantilla", "1001");
		AppletEDIXml xml = new AppletEDIXml();
		// The tree is built from the server's marks for template 1001 before the panel is made
		// from it.
		xml.construirArbreMarquesFiltrat(ac, ap, "text lliure", null, "C");
		final AppletMarcas panell = new AppletMarcas(ac, true, xml.getArbreMarques(), "S", "1001", "C");
		// The panel is docked in the frame that holds the office bean, so an insertion from it
		// writes into the loaded document.
		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(ac.getOooBean());
		final JTree arbre = trobar(panell, JTree.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getContentPane().add(panell, BorderLayout.EAST);
				frame.getContentPane().validate();
				// rows: the count, the group, MA_113
				arbre.setSelectionRow(2);
			}
		});
		// The row bounds are read after invokeAndWait, so the panel has been validated. The press,
		// with a click count of 2, is dispatched through invokeLater because its handler opens a
		// modal prompt that would block invokeAndWait until answered.
		final Rectangle fila = arbre.getRowBounds(2);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				arbre.dispatchEvent(new MouseEvent(arbre, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
						(int) fila.getCenterX(), (int) fila.getCenterY(), 2, false));
			}
		});
		final JOptionPane pregunta = esperar("no dialog", ESPERA, Finestres::dialegMostrat);
		assertEquals(missatge("dialog.addmarks.MA.label"), pregunta.getMessage());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The first button of the prompt is taken as accept; the typed name appears in
				// angle brackets as the field's content and in the inserted text.
				trobar(pregunta, JTextField.class).setText("Observacions");
				totes(pregunta, JButton.class).get(0).doClick();
			}
		});
		// the insertion goes on in the same event as the double click: wait for it to end
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Any dialog still showing at this point would be an error from the insertion.
		JOptionPane error = dialegMostrat();
		assertTrue("error dialog: " + (error == null ? null : error.getMessage()), error == null);

		XNameAccess mestres = UnoRuntime.queryInterface(XTextFieldsSupplier.class, doc).getTextFieldMasters();
		// The field master's name joins the mark code, the template and the index 0, giving
		// MA_113_1001_0; after this first MA insertion the controller's MA counter is 1.
		XPropertySet camp = UnoRuntime.queryInterface(XPropertySet.class, mestres.getByName("com.sun.star.text.fieldmaster.User.MA_113_1001_0"));
		assertEquals("<Observacions>", camp.getPropertyValue("Content"));
		String text = doc.getText().getString();
		assertTrue(text, text.startsWith("[MA_113_1001_0_Observacions]\n"));
		assertEquals(1, ac.getComptadorMarquesMA());
	}

	@Test(timeout = 300000)
	public void laInterpretacioExpandeixLaMarcaBlocEntreSeparadors() throws Exception {
		XTextDocument doc = carrega("1001");
		new AppletInterpretacio(servidor.url(), "IJU", "EDI", "U1", "u1", servidor.token("u1", 600)).interpretacioMarquesBlocAction("CAT",
				ac.getXCurrentComponent());
		// Carriage returns are removed and U+2029 paragraph separators become newlines before the
		// markers are searched.
		String text = doc.getText().getString().replace("\r", "").replace("\u2029", "\n");
		int inici = text.indexOf("[INICI Marca: 106, Contingut: <Fonaments de dret> ]");
		int bloc1 = text.indexOf("[INICI Bloc: 3001, Contingut: Fonaments generals ]");
		int text1 = text.indexOf("Són aplicables els articles 249 i 250");
		int text2 = text.indexOf("Les costes s'imposen a la part demandada.");
		int fi = text.indexOf("[FINAL Marca: 106, Contingut: <Fonaments de dret> ]");
		// If any marker is missing, indexOf gives -1 and the chain fails: either inici is negative
		// or a later index is not greater than the one before it.
		assertTrue(text, 0 <= inici && inici < bloc1 && bloc1 < text1 && text1 < text2 && text2 < fi);
		XNameAccess mestres = UnoRuntime.queryInterface(XTextFieldsSupplier.class, doc).getTextFieldMasters();
		for (String nom : mestres.getElementNames()) {
			// Every field master for block mark BA_106 must have no dependent fields left once its
			// block has been expanded into text.
			if (nom.endsWith(".BA_106")) {
				XPropertySet mestre = UnoRuntime.queryInterface(XPropertySet.class, mestres.getByName(nom));
				assertEquals("the field is gone", 0, ((Object[]) mestre.getPropertyValue("DependentTextFields")).length);
			}
		}
	}

	@Test(timeout = 300000)
	public void unCampDeMetadadesNoAturaLaInterpretacio() throws Exception {
		XTextDocument doc = carrega("1001");
		// A metadata field is added first; both the block pass and the MB pass must still run, and
		// the start markers of marks 106 and 105 must appear.
		OfficeFixture.campDeMetadades(doc);
		AppletInterpretacio interpretacio = new AppletInterpretacio(servidor.url(), "IJU", "EDI", "U1", "u1", servidor.token("u1", 600));
		interpretacio.interpretacioMarquesBlocAction("CAT", ac.getXCurrentComponent());
		interpretacio.interpretacioMarquesMB("CAT", ac.getXCurrentComponent());
		String text = doc.getText().getString();
		assertTrue(text, text.contains("[INICI Marca: 106, Contingut: <Fonaments de dret> ]"));
		assertTrue(text, text.contains("[INICI Marca: 105, Contingut: <Fórmula de comiat> ]"));
	}
}
