/*
 * Drives saving to the server, saving to a local file, exporting and password saving against a
 * live LibreOffice and a ServidorEdiplus server. It checks what lands in the server's documents
 * folder, in chosen local files and in the notifications log. One office is opened per class by
 * OfficeFixture and shared through the static ac, while each test gets its own server. Each test
 * opens a document with obre, appends a unique marker with escriu, runs AppletSaveAs or
 * AppletExport, and looks for the marker in the saved ODT's content.xml or in the PDF's text.
 * Dialogs and file choosers are answered by respon on a daemon thread, which must be started
 * before the call that shows them.
 */
package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.CommonJWS;
import cat.gencat.justicia.edi.applet.callbacks.NotificadorResultats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.star.beans.PropertyValue;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XModifiable;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletExport;
import es.caltelix.edi.applet.AppletOpen;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.AppletSaveAs;
import es.caltelix.edi.applet.MainEditorJWS;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletMessage;
import es.caltelix.edi.applet.utils.Document;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * "Desar" to the server and to a local file, "Exportar" and the password, through AppletSaveAs, AppletExport and
 * NotificadorResultats as MainEditorJWS joins them, with the document open in LibreOffice. The file choosers are
 * answered from a background thread, as a user would.
 */
public class SaveExportTest {

	/**
	 * The longest time in milliseconds that respon polls for a dialog; each test also has its own
	 * 300000 ms JUnit timeout.
	 */
	private static final long ESPERA = 120000;

	/**
	 * A server per test method, while the office in ac lives for the whole class.
	 */
	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	/**
	 * Shared by every test, so each obre loads its document into the same office in place of the
	 * previous one.
	 */
	private static AppletControllerRevised ac;

	@BeforeClass
	public static void obrirOffice() throws Exception {
		// The applet's messages are localised to ca_ES before the office and any dialog start.
		AppletLocalization.localizeApplet("applicationResources", new Locale("ca", "ES"));
		ac = OfficeFixture.obre();
	}

	@AfterClass
	public static void tancarOffice() {
		OfficeFixture.tanca(ac);
	}

	/** A document left modified by a failed test would make the next load ask about it. */
	@After
	public void descartaCanvis() throws Exception {
		// Null when no document has been loaded yet, e.g. when a test failed before obre.
		if (ac.getXCurrentComponent() != null) {
			UnoRuntime.queryInterface(XModifiable.class, ac.getXCurrentComponent()).setModified(false);
		}
	}

	@Test(timeout = 300000)
	public void unDocumentNouRepIdentificadorIElsDesamentsSeguentsElGuarden() throws Exception {
		// With esNou "S", the first save creates the document on the server; the save then writes
		// the new id into idDocument.
		AppletParams ap = params("S");
		ap.set("idPlantilla", "1001");
		ap.set("nomFitxer", "nou-" + System.nanoTime() + ".odt");
		String url = obre(ap);
		// The arguments are: no password, an empty password, and not to the local file system. An
		// upload answers with the id and an empty second slot.
		String[] ids = new AppletSaveAs().saveAsAction(false, "", false, ac, ap, url);
		String id = ap.get("idDocument");
		assertArrayEquals(new String[] { id, "" }, ids);
		// esNou flips to "N", which is what lets the next save keep the same id.
		assertEquals("N", ap.get("esNou"));
		assertEquals(id, ac.getGeneratedDocument().getDocumentId());

		// the callback MainEditorJWS sends after the save
		ap.set("operacioAppletEDI", "ALTA_GENERAL");
		ap.set("urlCallback", "/jupiter/secDoc/cridarExecucioScriptDirecta.execute");
		// Each notification is logged as one JSON line. Only the last line is read, so earlier
		// entries don't matter; c0-param0 must carry "string:" plus the id.
		new NotificadorResultats().notificarUploadDocumentum(ids, ap);
		List<String> log = Files.readAllLines(servidor.dades().resolve("notificacions.log"), StandardCharsets.UTF_8);
		JsonNode crida = new ObjectMapper().readTree(log.get(log.size() - 1));
		assertEquals("string:" + id, crida.path("params").path("c0-param0").asText());

		String marca = escriu();
		assertArrayEquals(new String[] { id, "" }, new AppletSaveAs().saveAsAction(false, "", false, ac, ap, url));
		assertArrayEquals("the same document, not another", new String[] { "1.odt" }, carpeta(id).toFile().list());
		// darrera resolves to 1.odt here, so finding the marker shows that the second save's
		// content replaced the first's.
		assertTrue(contingut(darrera(id)).contains(marca));
	}

	@Test(timeout = 300000)
	public void unCampDeMetadadesNoAturaElDesament() throws Exception {
		AppletParams ap = params("N");
		ap.set("idDocument", "2001");
		String url = obre(ap);
		String marca = escriu();
		// The metadata field goes after the marker; the save must still answer with 2001.
		OfficeFixture.campDeMetadades(UnoRuntime.queryInterface(XTextDocument.class, ac.getXCurrentComponent()));
		assertArrayEquals(new String[] { "2001", "" }, new AppletSaveAs().saveAsAction(false, "", false, ac, ap, url));
		assertTrue(contingut(darrera("2001")).contains(marca));
	}

	@Test(timeout = 300000)
	public void unaValidacioRebutjadaMostraElMissatgeINoDesa() throws Exception {
		// Appends notificador.rebutja=2001 to the server's properties; the leading newline keeps
		// it off the file's last line.
		Files.write(servidor.dades().resolve("servidor.properties"), "\nnotificador.rebutja=2001\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		// The file is read back only to get the notificador.missatge template, which is formatted
		// with "2001" for the expected text.
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(servidor.dades().resolve("servidor.properties"), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		MainEditorJWS editor = new MainEditorJWS(new String[] { "pathServidor:=" + servidor.url(), "usuari:=u1", "modul:=TRA",
				"accessTokenJWT:=" + servidor.token("u1", 600), "idDocument:=2001", "validarPreDesar:=/tramitacio/validarDesat.do" });
		// Started before the save so that the refusal message is caught. It closes by disposing
		// the dialog's window rather than pressing a button.
		AtomicReference<JOptionPane> missatge = respon(JOptionPane.class, d -> SwingUtilities.getWindowAncestor(d).dispose());
		try {
			// The private parameter loading is called reflectively, so the save path sees
			// pathServidor, idDocument and validarPreDesar without init being run.
			Method carrega = CommonJWS.class.getDeclaredMethod("loadAppletParams");
			carrega.setAccessible(true);
			carrega.invoke(editor);
			// the Save button's worker; with no office and no document, going on past the refusal would throw
			Method desa = MainEditorJWS.class.getDeclaredMethod("saveAsAction");
			desa.setAccessible(true);
			desa.invoke(editor);
		} finally {
			// Disposed in finally, so a failed reflective call doesn't leave the editor's window
			// around.
			editor.dispose();
		}
		assertNotNull("no message shown", missatge.get());
		assertEquals(String.format(p.getProperty("notificador.missatge"), "2001"), missatge.get().getMessage());
	}

	@Test(timeout = 300000)
	public void ambSistemaDeFitxersDesaAlFitxerTriat() throws Exception {
		AppletParams ap = params("N");
		ap.set("idDocument", "2001");
		String url = obre(ap);
		String marca = escriu();
		// A snapshot of the server's current version, to prove afterwards that the local save
		// uploaded nothing.
		byte[] abans = Files.readAllBytes(darrera("2001"));
		File desti = new File(System.getProperty("java.io.tmpdir"), "local-" + System.nanoTime() + ".odt");
		tria(desti);
		// A save to the file system answers with two nulls instead of ids.
		assertArrayEquals(new String[2], new AppletSaveAs().saveAsAction(false, "", true, ac, ap, url));
		assertTrue(contingut(desti.toPath()).contains(marca));
		assertArrayEquals("nothing is uploaded", abans, Files.readAllBytes(darrera("2001")));
	}

	@Test(timeout = 300000)
	public void exportaAPdfAlCostatIALFitxerTriat() throws Exception {
		AppletParams ap = params("N");
		ap.set("idDocument", "2001");
		String url = obre(ap);
		String marca = escriu();
		// false means no chooser. The PDF is written next to the local ODT, whose URL with ".odt"
		// replaced by ".pdf" gives its path, and r[0] is the document id.
		Object[] r = new AppletExport().exportAction("PDF", false, ac, ap, url);
		assertEquals("2001", r[0]);
		File pdf = new File(url.replace("file:///", "").replaceAll("\\.odt$", ".pdf"));
		// "-" sends the text to stdout; the \A delimiter then reads the whole output as one token.
		Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").redirectErrorStream(true).start();
		try (Scanner s = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			assertTrue(s.next().contains(marca));
		}
		assertTrue("the edited document is uploaded", contingut(darrera("2001")).contains(marca));

		File desti = new File(System.getProperty("java.io.tmpdir"), "exportat-" + System.nanoTime() + ".doc");
		tria(desti);
		assertNotNull(new AppletExport().exportAction("DOC", true, ac, ap, url));
		// D0 CF 11 E0 is the OLE2 compound-file signature that binary .doc files start with.
		byte[] ole = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 };
		assertArrayEquals(ole, Arrays.copyOf(Files.readAllBytes(desti.toPath()), 4));
	}

	/** The ids list export answers with, when the last personal copy has no id. */
	@Test
	public void laLlistaDIdsDeLesCopiesEsTancaSiLaDarreraNoTeId() throws Exception {
		Document d = new Document("file:///tmp/edi/acta.odt");
		d.setDocumentId("2001");
		Document p1 = new Document("file:///tmp/edi/acta_1.odt");
		p1.setDocumentId("5001");
		d.getDocumentsPe().addAll(Arrays.asList(p1, new Document("file:///tmp/edi/acta_2.odt")));
		Method resposta = AppletExport.class.getDeclaredMethod("getResponseArray", Document.class);
		resposta.setAccessible(true);
		// Index 2 is the copies' id list: p1 gives 5001, and the second copy has no id, so the
		// list ends as "[5001]".
		assertEquals("[5001]", ((Object[]) resposta.invoke(new AppletExport(), d))[2]);
	}

	@Test(timeout = 300000)
	public void ambContrasenyaElDocumentDesatNomesSObreAmbElla() throws Exception {
		AppletParams ap = params("N");
		ap.set("idDocument", "3002");
		String url = obre(ap);
		String marca = escriu();
		new AppletSaveAs().saveAsAction(true, "secret-9", false, ac, ap, url);
		String desat = "file:///" + darrera("3002").toAbsolutePath();
		// carrega turns any load failure into null, so null here means the password was required.
		assertNull("opened without the password", carrega(desat, null));
		XComponent doc = carrega(desat, "secret-9");
		assertNotNull("not opened with the password", doc);
		try {
			assertTrue(UnoRuntime.queryInterface(XTextDocument.class, doc).getText().getString().contains(marca));
		} finally {
			// Closed in finally so that the hidden document doesn't stay in the shared office.
			UnoRuntime.queryInterface(XCloseable.class, doc).close(true);
		}
	}

	/**
	 * The values common to the tests: consultaEdicio "E", esPlantDoc "D", Catalan, and the esNou
	 * given.
	 */
	private AppletParams params(String esNou) throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("consultaEdicio", "E");
		ap.set("esPlantDoc", "D");
		ap.set("idiomaPlantDoc", "CAT");
		ap.set("esNou", esNou);
		return ap;
	}

	/** Opens the document as MainEditorJWS does and gives its local URL (the editor's url). */
	private static String obre(AppletParams ap) throws Exception {
		// Closed in finally whether the open succeeds or throws.
		AppletBarProgressWorker barra = new AppletBarProgressWorker(3);
		try {
			// The local URL returned here is the one each save and export call is given.
			return new AppletOpen().openAction(ac, ap, new LinkedList<AppletMessage>(), barra, true).getPathDocument();
		} finally {
			barra.tanca();
		}
	}

	private static String escriu() {
		// A base-36 nanoTime suffix makes each marker unique, so one found in a file can only come
		// from this call.
		String marca = "Marca" + Long.toString(System.nanoTime(), 36);
		XText text = UnoRuntime.queryInterface(XTextDocument.class, ac.getXCurrentComponent()).getText();
		// Appended at the end after a space; this leaves the document modified.
		text.insertString(text.getEnd(), " " + marca, false);
		return marca;
	}

	/**
	 * Hidden so no window shows. Password is added only when given, and every exception gives
	 * null, so a refused password and any other failure look the same.
	 */
	private static XComponent carrega(String url, String contrasenya) {
		PropertyValue amagat = new PropertyValue();
		amagat.Name = "Hidden";
		amagat.Value = true;
		PropertyValue clau = new PropertyValue();
		clau.Name = "Password";
		clau.Value = contrasenya;
		try {
			return ac.getXComponentLoader().loadComponentFromURL(url, "_blank", 0,
					contrasenya == null ? new PropertyValue[] { amagat } : new PropertyValue[] { amagat, clau });
		} catch (Exception e) {
			return null;
		}
	}

	private Path carpeta(String id) {
		return servidor.dades().resolve("documents").resolve(id);
	}

	/** The current (highest) version the stand-in keeps. */
	private Path darrera(String id) {
		// Version files are named "<n>.odt" and compared as numbers, so 2.odt and 10.odt give 10.
		// n starts at 0, so an empty folder gives 0.odt.
		int n = 0;
		for (String f : carpeta(id).toFile().list()) {
			n = Math.max(n, Integer.parseInt(f.substring(0, f.indexOf('.'))));
		}
		return carpeta(id).resolve(n + ".odt");
	}

	private static String contingut(Path odt) throws Exception {
		// The whole content.xml of the ODT zip is read as one string, in which the marker is
		// searched.
		try (ZipFile z = new ZipFile(odt.toFile());
				Scanner s = new Scanner(z.getInputStream(z.getEntry("content.xml")), "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}

	/** Answers the next file chooser with the file, as if typed and accepted. */
	private static void tria(final File fitxer) {
		// Must be called before the save or export that opens the chooser.
		respon(JFileChooser.class, fc -> {
			fc.setSelectedFile(fitxer);
			fc.approveSelection();
		});
	}

	/** In the background, waits for a dialog holding a component of that class and acts on it on the event thread. */
	private static <T extends Component> AtomicReference<T> respon(final Class<T> tipus, final Consumer<T> accio) {
		// Set before the action runs, so the caller can check after its call whether any dialog
		// appeared.
		final AtomicReference<T> trobat = new AtomicReference<T>();
		Thread t = new Thread(() -> {
			long fi = System.currentTimeMillis() + ESPERA;
			while (System.currentTimeMillis() < fi) {
				for (Window w : Window.getWindows()) {
					// Only showing JDialogs are searched for a component of the requested class.
					T c = w instanceof JDialog && w.isShowing() ? Finestres.trobar(w, tipus) : null;
					if (c != null) {
						trobat.set(c);
						// The action runs on the event thread; the thread stops after the first
						// match, so it answers only one dialog.
						SwingUtilities.invokeLater(() -> accio.accept(c));
						return;
					}
				}
				try {
					// Polls every 200 ms until ESPERA runs out; if nothing is found, the reference
					// stays null.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so one still waiting doesn't keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
		return trobat;
	}
}
