package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XStorable;
import com.sun.star.style.BreakType;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XModifiable;

import cat.gencat.justicia.edi.applet.dialog.AppletImpressioDialog;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.AppletPrintLibreOffice;
import es.caltelix.edi.applet.MainEditorJWS;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.httpfiletransfer.client.ImprimirPaperOfici;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Print, print on official paper and the browser buttons of the editor opened on a new blank TRA document (no
 * generated document until a save). Prints land as PDFs of CUPS's default "PDF" printer; the browser is found through
 * the reg stand-in (HOME/reg-app-paths.txt) and records its arguments in HOME/navegador.log.
 */
public class PrintTest {

	private static final long ESPERA = 180000;
	private static final String CAMI = "/ediplus/consulta?expedient=123/2026&part=àè";

	@ClassRule
	public static ServidorEdiplus servidor = new ServidorEdiplus();

	private static MainEditorJWS editor;
	private static final String nomFitxer = "impressio-" + System.nanoTime() + ".odt";
	private static final File HOME = new File(System.getenv("HOME"));

	@BeforeClass
	public static void obrir() throws Exception {
		new File(System.getProperty("java.io.tmpdir")).mkdirs();
		String boto = Base64.getEncoder().encodeToString(CAMI.getBytes(StandardCharsets.UTF_8));
		editor = new MainEditorJWS(new String[] { "pathServidor:=" + servidor.url(),
				"accessTokenJWT:=" + servidor.token("u1", 3600), "usuari:=u1", "perfil:=E", "docBase:=EDI", "idUnitat:=U1",
				"idiomaPlantDoc:=CAT", "modul:=TRA", "accesFunc:=D", "consultaEdicio:=E", "esPlantDoc:=D", "esNou:=S",
				"nomFitxer:=" + nomFitxer, "navegador:=CHROME", "boto1:=Consulta@" + boto, "boto2:=Altra@" + boto });
		editor.init();
		Finestres.esperar("the editor did not open in time", ESPERA, () -> {
			senseError();
			// built enabled, the button is disabled before its panel is shown and enabled once the document is in
			JButton imprimeix = boto("printButton");
			return imprimeix != null && imprimeix.isShowing() && imprimeix.isEnabled() ? true : null;
		});
		escriuTresPagines();
	}

	/** Closes through the window's own close, with System.exit turned into an exception. */
	@AfterClass
	public static void tancar() throws Exception {
		if (editor == null) {
			return;
		}
		try {
			// no "save changes?" question, whatever a failed test left
			XModifiable document = UnoRuntime.queryInterface(XModifiable.class, controller().getXCurrentComponent());
			if (document != null) {
				document.setModified(false);
			}
			Finestres.acabaAmbExit(() -> editor.windowClosing(null));
		} finally {
			editor.dispose();
		}
	}

	@Test
	public void imprimeixNomesLesPaginesTriades() throws Exception {
		assertEquals(2, imprimir("2-3", false));
	}

	@Test
	public void totImprimeixTotEncaraQueHiHagiUnRang() throws Exception {
		assertEquals(3, imprimir("2", true));
	}

	@Test
	public void paperOficiImprimeixElPdfDelServidor() throws Exception {
		long inici = System.currentTimeMillis();
		clicar(boto("printButtonOFicial"));
		assertEquals(3, paginesDelPdf("Java_Printing", inici));
	}

	/**
	 * A personal copy appended to the document for printing is taken out of it again (in the editor LibreOffice's
	 * Print and Save commands stay disabled, so nothing is printed or saved here).
	 */
	@Test
	public void lesCopiesAfegidesPerImprimirNoEsQuedenAlDocument() throws Exception {
		XTextDocument doc = UnoRuntime.queryInterface(XTextDocument.class, controller().getXCurrentComponent());
		String text = doc.getText().getString();
		XStorable desa = UnoRuntime.queryInterface(XStorable.class, doc);
		String copia = desa.getLocation().replace(".odt", "-copia.odt");
		desa.storeToURL(copia, new PropertyValue[0]);
		Document original = new Document(desa.getLocation());
		original.setDocumentOriginal(true);
		original.getDocumentsPe().add(new Document(copia));
		Document abans = controller().getGeneratedDocument();
		controller().setGeneratedDocument(original);
		Exception[] error = new Exception[1];
		Thread impressio = new Thread(() -> {
			try {
				new AppletPrintLibreOffice().printAction(controller(), "S");
			} catch (Exception e) {
				error[0] = e;
			}
		});
		try {
			impressio.start();
			JOptionPane pregunta = Finestres.esperar("no question on the copies", ESPERA, Finestres::dialegMostrat);
			Finestres.esperarBucleModal();
			SwingUtilities.invokeAndWait(() -> pregunta.setValue(JOptionPane.YES_OPTION));
			impressio.join(ESPERA);
		} finally {
			controller().setGeneratedDocument(abans);
		}
		assertEquals(null, error[0]);
		assertEquals(text, doc.getText().getString());
	}

	/**
	 * Official paper with the choices of the print dialog (printer PDF, two copies, one-sided) reaches the print job.
	 * (cups-pdf writes one copy whatever the count, so the job's attributes are read from CUPS.)
	 */
	@Test
	public void paperOficiImprimeixAmbLesOpcionsTriades() throws Exception {
		if (controller().getGeneratedDocument() == null) {
			controller().setGeneratedDocument(new Document((String) camp("url")));
		}
		long inici = System.currentTimeMillis();
		new ImprimirPaperOfici().printOficialAction(controller(), servidor.params("u1"), true, "PDF", "2", false);
		String feina = atributsDeLaFeina("Java_Printing", inici);
		assertTrue(feina, feina.contains("copies (integer) = 2") && feina.contains("sides (keyword) = one-sided"));
	}

	/** The official-paper PDF from a server that can't be reached is an error, not a file without a name. */
	@Test(expected = AppletException.class)
	public void paperOficiSenseServidorEsUnError() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("pathServidor", "http://127.0.0.1:1");
		new ImprimirPaperOfici().imprimirDocumentBackEnd(ap, new Document((String) camp("url")));
	}

	@Test
	public void obreElNavegadorDelRegistreAmbLaUrl() throws Exception {
		File navegador = Paths.get(System.getProperty("basedir", "."), "../stubs/bin/navegador").toFile().getCanonicalFile();
		Files.write(new File(HOME, "reg-app-paths.txt").toPath(), ("chrome.exe=" + navegador + "\n").getBytes(StandardCharsets.UTF_8));
		File registre = new File(HOME, "navegador.log");
		registre.delete();
		clicar(boto("botonExtra1"));
		Finestres.esperar("the browser was not started", ESPERA, () -> {
			senseError();
			return registre.exists() && registre.length() > 0 ? true : null;
		});
		assertEquals("-new-window " + servidor.url() + CAMI,
				new String(Files.readAllBytes(registre.toPath()), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void senseNavegadorRegistratMostraLError() throws Exception {
		new File(HOME, "reg-app-paths.txt").delete();
		clicar(boto("botonExtra2"));
		JOptionPane error = Finestres.esperar("no error dialog", ESPERA, Finestres::dialegMostrat);
		Finestres.tancarDialeg(error);
		assertEquals(Finestres.missatge("error.open.navegador"), error.getMessage());
	}

	/**
	 * Three pages, stored so that the document has no unsaved changes. (cups-pdf's PDFs keep no extractable text, so
	 * the pages printed are counted.)
	 */
	private static void escriuTresPagines() throws Exception {
		XTextDocument doc = UnoRuntime.queryInterface(XTextDocument.class, controller().getXCurrentComponent());
		XText text = doc.getText();
		text.setString("1");
		XTextCursor c = text.createTextCursorByRange(text.getEnd());
		for (String pagina : new String[] { "2", "3" }) {
			text.insertControlCharacter(c, ControlCharacter.PARAGRAPH_BREAK, false);
			UnoRuntime.queryInterface(XPropertySet.class, c).setPropertyValue("BreakType", BreakType.PAGE_BEFORE);
			text.insertString(c, pagina, false);
		}
		UnoRuntime.queryInterface(XStorable.class, doc).store();
	}

	/** Presses Print and, in its dialog, chooses the range; with tot, "Tot" is chosen again before accepting. */
	private static int imprimir(final String rang, final boolean tot) throws Exception {
		long inici = System.currentTimeMillis();
		clicar(boto("printButton"));
		final AppletImpressioDialog dialeg = Finestres.esperar("no print dialog", ESPERA, () -> {
			AppletImpressioDialog d = null;
			for (Window w : Window.getWindows()) {
				d = w instanceof AppletImpressioDialog && w.isShowing() ? (AppletImpressioDialog) w : d;
			}
			return d;
		});
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField t : Finestres.totes(dialeg, JTextField.class)) {
				if (!(t instanceof JFormattedTextField)) {
					t.setText(rang);
				}
			}
			Finestres.boto(dialeg, "Pàgines").doClick();
			if (tot) {
				Finestres.boto(dialeg, "Tot").doClick();
			}
			Finestres.boto(dialeg, Finestres.missatge("dialog.impressio.accept")).doClick();
		});
		return paginesDelPdf("EJCAT_TRA_U1_DOCUMENT_" + nomFitxer, inici);
	}

	/** The pages of the PDF that CUPS-PDF wrote since inici under a name holding nom (in ~/PDF of the system user); deletes it. */
	private static int paginesDelPdf(String nom, long inici) throws Exception {
		File carpeta = new File(System.getProperty("user.home"), "PDF");
		long fi = System.currentTimeMillis() + ESPERA;
		while (System.currentTimeMillis() < fi) {
			senseError();
			File[] pdfs = carpeta.listFiles((dir, f) -> f.contains(nom) && f.endsWith(".pdf"));
			for (File pdf : pdfs == null ? new File[0] : pdfs) {
				if (pdf.lastModified() >= inici - 2000) {
					Process p = new ProcessBuilder("pdfinfo", pdf.getPath()).redirectErrorStream(true).start();
					try (Scanner s = new Scanner(p.getInputStream(), "UTF-8")) {
						String pagines = s.findWithinHorizon("Pages:\\s*(\\d+)", 0) != null ? s.match().group(1) : null;
						if (p.waitFor() == 0 && pagines != null) {
							pdf.delete();
							return Integer.parseInt(pagines);
						}
					}
				}
			}
			Thread.sleep(500);
		}
		fail("no PDF named " + nom + " in " + carpeta);
		return 0;
	}

	/** What CUPS keeps of the job whose PDF (named "...job_ID.pdf" by cups-pdf) holds nom and was written since inici; deletes the PDF. */
	private static String atributsDeLaFeina(String nom, long inici) throws Exception {
		File carpeta = new File(System.getProperty("user.home"), "PDF");
		File pdf = Finestres.esperar("no PDF named " + nom + " in " + carpeta, ESPERA, () -> {
			senseError();
			File[] pdfs = carpeta.listFiles((dir, f) -> f.contains(nom) && f.matches(".*job_\\d+\\.pdf"));
			for (File f : pdfs == null ? new File[0] : pdfs) {
				if (f.lastModified() >= inici - 2000) {
					return f;
				}
			}
			return null;
		});
		String feina = pdf.getName().replaceAll(".*job_(\\d+)\\.pdf", "$1");
		Process p = new ProcessBuilder("ipptool", "-tv", "ipp://localhost/jobs/" + feina, "get-job-attributes.test")
				.redirectErrorStream(true).start();
		try (Scanner s = new Scanner(p.getInputStream(), "UTF-8")) {
			String atributs = s.useDelimiter("\\A").hasNext() ? s.next() : "";
			p.waitFor();
			pdf.delete();
			return atributs;
		}
	}

	private static void senseError() throws Exception {
		JOptionPane error = Finestres.dialegMostrat();
		if (error != null) {
			Finestres.tancarDialeg(error);
			fail(String.valueOf(error.getMessage()));
		}
	}

	private static void clicar(final JButton b) {
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	private static AppletControllerRevised controller() throws Exception {
		return (AppletControllerRevised) camp("appletControllerRevised");
	}

	private static JButton boto(String nom) throws Exception {
		return (JButton) camp(nom);
	}

	private static Object camp(String nom) throws Exception {
		Field f = MainEditorJWS.class.getDeclaredField(nom);
		f.setAccessible(true);
		return f.get(editor);
	}
}
