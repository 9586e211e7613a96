/*
 * Drives the lite editor end to end against a local server rule. Before each test it builds the
 * editor from "name:=value" arguments, waits for the save button to become enabled, and appends a
 * fixed phrase to the open text document through UNO. Each test presses save through
 * desarIEsperar, which waits for the answer dialog, closes it and returns its message. The test
 * then checks the files and JSON that the server rule keeps under its data folder. After each test
 * the window's close handler must end the program, and the frame is disposed whether or not that
 * check passes.
 */
package cat.gencat.justicia.edi.tests;

import static cat.gencat.justicia.edi.tests.Finestres.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cat.gencat.justicia.edi.applet.lite.MainEditorLiteJWS;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.star.comp.beans.OOoBean;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The lite editor as EditorLiteSW starts it: it opens request SSE-1 in LibreOffice, the text is edited and saved. */
public class LiteEditorTest {

	/**
	 * Wait limit in milliseconds: 180000 is three minutes, used both for the editor to open and
	 * for the answer to a save.
	 */
	private static final long ESPERA = 180000;

	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	private MainEditorLiteJWS editor;

	@Before
	public void obrir() throws Exception {
		// Makes sure the JVM's temporary directory exists before the editor starts; mkdirs does
		// nothing if it is already there.
		new File(System.getProperty("java.io.tmpdir")).mkdirs();
		// The token for u1 is issued by the server rule, with 600 passed as its lifetime argument.
		editor = new MainEditorLiteJWS(new String[] { "pathServidor:=" + servidor.url(), "codiUsuari:=u1",
				"idPeticioSSE:=SSE-1", "accessTokenJWT:=" + servidor.token("u1", 600) });
		editor.init();
		// An enabled save button counts as the editor being ready. A dialog shown meanwhile means
		// opening failed, so the test fails at once with its message instead of waiting out the
		// limit. Returning null keeps the poll going.
		esperar("the editor did not open in time", ESPERA, () -> {
			if (desa() != null && desa().isEnabled()) {
				return true;
			}
			JOptionPane error = dialegMostrat();
			if (error != null) {
				fail("the editor did not open: " + error.getMessage());
			}
			return null;
		});
		// The office bean is found in the frame's component tree. Its document is queried as a
		// text document, and the phrase is appended at its end so the save has new content to
		// check for.
		OOoBean bean = trobar(editor.getContentPane(), OOoBean.class);
		XText text = UnoRuntime.queryInterface(XTextDocument.class, bean.getDocument()).getText();
		text.insertString(text.getEnd(), "Text afegit amb l editor lite", false);
	}

	/** Closes through the window's own close, with System.exit turned into an exception. */
	@After
	public void tancar() {
		try {
			// acabaAmbExit runs the close and reports whether it ended in System.exit; the finally
			// block still disposes the frame when the assertion fails.
			assertTrue("closing must end the program", acabaAmbExit(() -> editor.windowClosing(null)));
		} finally {
			editor.dispose();
		}
	}

	@Test
	public void desaElDocumentEditatALaPeticio() throws Exception {
		// On an unsigned request the save answers with the ok message, and the server stores the
		// edited document as version 3 of document 2001.
		assertEquals(missatge("ok.saveas.document"), desarIEsperar());
		Path versio = servidor.dades().resolve("documents/2001/3.odt");
		// An .odt file is a zip whose body text is in content.xml; a horizon of 0 lets the scanner
		// search the whole entry.
		try (ZipFile odt = new ZipFile(versio.toFile());
				Scanner contingut = new Scanner(odt.getInputStream(odt.getEntry("content.xml")), StandardCharsets.UTF_8.name())) {
			assertNotNull(contingut.findWithinHorizon("Text afegit amb l editor lite", 0));
		}
		// The request record must keep its edit notes and now name u1 as its user.
		ObjectNode peticio = (ObjectNode) new ObjectMapper().readTree(servidor.dades().resolve("peticions-sse.json").toFile()).get("SSE-1");
		assertEquals("Reviseu l'adreça del destinatari", peticio.path("observacionsEdicio").asText());
		assertEquals("u1", peticio.path("usuari").asText());
	}

	@Test
	public void unaPeticioSignadaNoEsDesa() throws Exception {
		File fitxer = servidor.dades().resolve("peticions-sse.json").toFile();
		ObjectMapper json = new ObjectMapper();
		ObjectNode peticions = (ObjectNode) json.readTree(fitxer);
		((ObjectNode) peticions.get("SSE-1")).put("signada", true);
		json.writeValue(fitxer, peticions);

		assertEquals(missatge("error.saveas.peticioSignada"), desarIEsperar());
		assertFalse(servidor.dades().resolve("documents/2001/3.odt").toFile().exists());
	}

	private String desarIEsperar() throws Exception {
		// invokeAndWait runs the click on the event thread and returns only after its listeners
		// have run, so polling starts after the save has been triggered.
		SwingUtilities.invokeAndWait(() -> desa().doClick());
		JOptionPane resposta = esperar("no answer to the save", ESPERA, Finestres::dialegMostrat);
		// The dialog is closed before returning so no modal is left open for the close in tancar.
		Finestres.tancarDialeg(resposta);
		return String.valueOf(resposta.getMessage());
	}

	/** The lite frame's only button: save. */
	private JButton desa() {
		return trobar(editor.getContentPane(), JButton.class);
	}




}
