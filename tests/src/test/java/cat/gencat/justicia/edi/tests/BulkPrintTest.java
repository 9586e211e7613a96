package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.edi.applet.AppletPrinterOpenOffice;

import es.caltelix.edi.applet.MainImpressioMassivaJWS;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Bulk printing as ImpressioMassivaJWS starts it (access token only, the stand-in asking for it on every call), on the
 * CUPS PDF printer. The text of cups-pdf's PDFs can't be extracted (CUPS's PDF-to-PostScript step drops its Unicode
 * mapping), so a page counts as printed with header and footer when its rendering (pdftoppm) has text over grey bands.
 */
public class BulkPrintTest {

	private static final long ESPERA = 180000;

	@ClassRule
	public static ServidorEdiplus servidor = new ServidorEdiplus();

	private static MainImpressioMassivaJWS finestra;
	private static JButton imprimeix;
	private static String atura;
	private static ResourceBundle missatges;
	private static Path carpetaPdf;
	private static List<ProcessHandle> office;

	@BeforeClass
	public static void obre() throws Exception {
		new File(System.getProperty("java.io.tmpdir")).mkdirs();
		Files.write(servidor.dades().resolve("servidor.properties"), "\ntoken.obligatori=true\n".getBytes(), StandardOpenOption.APPEND);
		carpetaPdf = carpetaPdf();
		finestra = new MainImpressioMassivaJWS(new String[] { "llistaDocuments:=9999#1001#2001", "docBase:=EDI", "idUnitat:=U1",
				"usuari:=u1", "entorn:=DES", "pathServidor:=" + servidor.url(), "localFolder:=" + System.getenv("UNO_PATH"),
				"accessTokenJWT:=" + servidor.token("u1", 3600) });
		Set<ProcessHandle> abans = ProcessHandle.current().descendants().collect(Collectors.toSet());
		finestra.init();
		office = ProcessHandle.current().descendants().filter(p -> !abans.contains(p)).collect(Collectors.toList());
		assertTrue("the frame is shown without a refresh token", finestra.isShowing());
		missatges = ResourceBundle.getBundle("applicationResourcesAppletPrinter", new Locale("ca", "ES"));
		imprimeix = (JButton) Finestres.boto(finestra, missatges.getString("appletPrinter.botoImpressora"));
		atura = missatges.getString("appletPrinter.botoAtura");
		JComboBox<?> impressores = Finestres.trobar(finestra, JComboBox.class);
		impressores.setSelectedItem("PDF");
		assertEquals("PDF", impressores.getSelectedItem());
	}

	@AfterClass
	public static void tanca() throws Exception {
		if (finestra != null) {
			finestra.destroy();
		}
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		// after a failed run a document may keep the office up, and with it the fork's output
		for (ProcessHandle p : office == null ? Collections.<ProcessHandle>emptyList() : office) {
			try {
				p.onExit().get(30, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				p.destroyForcibly();
			}
		}
	}

	@Test
	public void imprimeixElsDosDocumentsAmbCapcaleraIPeu() throws Exception {
		long inici = clica(imprimeix);
		tancaErrorDeDescarrega();
		assertTrue(imprès("doc1001", inici, ESPERA));
		assertTrue(imprès("doc2001", inici, ESPERA));
		esperaFi();
	}

	/**
	 * 2001's current version is a cut-off file that the office can't load: the error, whose message is not a key of
	 * the bundle, shows the bundle's generic error, and the run ends with Print enabled again; the same in the
	 * other bulk-printing frame, AppletPrinterOpenOffice.
	 */
	@Test
	public void unDocumentQueNoEsPotCarregarNoAturaLaImpressio() throws Exception {
		Path danyat = servidor.dades().resolve("documents/2001/3.odt");
		Files.write(danyat, Arrays.copyOf(Files.readAllBytes(servidor.dades().resolve("documents/2001/2.odt")), 200));
		AppletPrinterOpenOffice altra = new AppletPrinterOpenOffice(new String[] { "llistaDocuments:=2001", "docbase:=EDI",
				"idUnitat:=U1", "codiUsuari:=u1", "entorn:=DES", "pathServidor:=" + servidor.url(),
				"localFolder:=" + System.getenv("UNO_PATH"), "accessTokenJWT:=" + servidor.token("u1", 3600) });
		try {
			long inici = clica(imprimeix);
			tancaErrorDeDescarrega();
			JOptionPane error = Finestres.esperar("no error dialog for 2001", ESPERA, Finestres::dialegMostrat);
			assertEquals(missatges.getString("appletPrinter.error"), error.getMessage());
			Finestres.tancarDialeg(error);
			esperaFi();
			assertTrue(imprès("doc1001", inici, ESPERA));
			altra.init();
			AbstractButton imprimeixAltra = Finestres.boto(altra, imprimeix.getText());
			clica(imprimeixAltra);
			error = Finestres.esperar("no error dialog for 2001 in the other frame", ESPERA, Finestres::dialegMostrat);
			assertEquals(missatges.getString("appletPrinter.error"), error.getMessage());
			Finestres.tancarDialeg(error);
			Finestres.esperar("Print stays disabled", ESPERA, () -> imprimeixAltra.isEnabled() ? true : null);
		} finally {
			altra.dispose();
			Files.delete(danyat);
		}
	}

	/** 2001's download is held (its file is a FIFO) until Stop has been pressed. */
	@Test
	public void aturaEntreDocuments() throws Exception {
		Path fitxer = servidor.dades().resolve("documents/2001/2.odt");
		byte[] odt = Files.readAllBytes(fitxer);
		Files.delete(fitxer);
		new ProcessBuilder("mkfifo", fitxer.toString()).start().waitFor();
		CountDownLatch descarregant = new CountDownLatch(1);
		CountDownLatch aturat = new CountDownLatch(1);
		Thread retenidor = new Thread(() -> {
			try (OutputStream out = Files.newOutputStream(fitxer)) {
				descarregant.countDown();
				aturat.await();
				out.write(odt);
			} catch (Exception e) {
				// the test fails on its own assertions
			}
		});
		retenidor.setDaemon(true);
		retenidor.start();
		try {
			long inici = clica(imprimeix);
			tancaErrorDeDescarrega();
			assertTrue("the download of 2001 starts", descarregant.await(ESPERA, TimeUnit.MILLISECONDS));
			assertTrue("progress and Stop are still shown for 2001", aturaVisible());
			clica(botoAtura());
			aturat.countDown();
			esperaFi();
			assertTrue(imprès("doc1001", inici, ESPERA));
			assertFalse(imprès("doc2001", inici, 5000));
		} finally {
			aturat.countDown();
			Files.delete(fitxer);
			Files.write(fitxer, odt);
		}
	}

	/** 9999, first in the list, is unknown to the stand-in (404): one dialog tells of it, and the list goes on when it is closed. */
	private static void tancaErrorDeDescarrega() throws Exception {
		JOptionPane error = Finestres.esperar("no error dialog for 9999", ESPERA, Finestres::dialegMostrat);
		assertEquals(missatges.getString("error.descarregaDocument"), error.getMessage());
		Finestres.tancarDialeg(error);
	}

	/** The run is over: Print is enabled again and the progress dialog, with Stop, is gone. */
	private static void esperaFi() throws Exception {
		long fi = System.currentTimeMillis() + ESPERA;
		while ((!imprimeix.isEnabled() || aturaVisible()) && System.currentTimeMillis() < fi) {
			Thread.sleep(200);
		}
		assertTrue(imprimeix.isEnabled());
		assertFalse(aturaVisible());
	}

	private static long clica(AbstractButton boto) throws Exception {
		long ara = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(boto::doClick);
		return ara;
	}

	private static boolean aturaVisible() {
		JButton b = botoAtura();
		return b != null && b.isShowing();
	}

	private static JButton botoAtura() {
		for (Window w : Window.getWindows()) {
			JButton b = (JButton) Finestres.boto(w, atura);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** cups-pdf's Out folder for this process's system user (${HOME} is that user's home, not the test's HOME). */
	private static Path carpetaPdf() throws Exception {
		String out = "/var/spool/cups-pdf/${USER}";
		for (String linia : Files.readAllLines(Paths.get("/etc/cups/cups-pdf.conf"))) {
			if (linia.matches("Out\\s.*")) {
				out = linia.substring(3).trim();
			}
		}
		Process p = new ProcessBuilder("sh", "-c", "getent passwd $(id -u)").start();
		String[] usuari = new Scanner(p.getInputStream()).nextLine().split(":");
		return Paths.get(out.replace("${HOME}", usuari[5]).replace("${USER}", usuari[0]));
	}

	/** Waits for a PDF of the document, written since the given time, with header and footer; deletes it. */
	private static boolean imprès(String document, long des, long esperaMs) throws Exception {
		long fi = System.currentTimeMillis() + esperaMs;
		do {
			File[] pdfs = carpetaPdf.toFile().listFiles((d, nom) -> nom.contains(document) && nom.endsWith(".pdf"));
			for (File pdf : pdfs == null ? new File[0] : pdfs) {
				if (pdf.lastModified() >= des && ambCapcaleraIPeu(pdf)) {
					pdf.delete();
					return true;
				}
			}
			Thread.sleep(500);
		} while (System.currentTimeMillis() < fi);
		return false;
	}

	/** Page 1 at 50 dpi: rows of text over grey (230,230,230) in its top and in its bottom quarter. */
	private static boolean ambCapcaleraIPeu(File pdf) throws Exception {
		File png = new File(System.getProperty("java.io.tmpdir"), "bulkprint-pagina");
		Process p = new ProcessBuilder("pdftoppm", "-r", "50", "-f", "1", "-l", "1", "-singlefile", "-png", pdf.getPath(),
				png.getPath()).start();
		File fitxer = new File(png.getPath() + ".png");
		if (p.waitFor() != 0 || !fitxer.exists()) {
			return false;
		}
		BufferedImage im = ImageIO.read(fitxer);
		fitxer.delete();
		int dalt = 0;
		int baix = 0;
		for (int y = 0; y < im.getHeight(); y++) {
			int gris = 0;
			int tinta = 0;
			for (int x = 0; x < im.getWidth(); x++) {
				int rgb = im.getRGB(x, y);
				int r = (rgb >> 16) & 255;
				int g = (rgb >> 8) & 255;
				int b = rgb & 255;
				gris += r > 215 && r < 245 && Math.abs(r - g) < 6 && Math.abs(r - b) < 6 ? 1 : 0;
				tinta += r + g + b < 450 ? 1 : 0;
			}
			if (gris > im.getWidth() / 3 && tinta > im.getWidth() / 10) {
				dalt += y < im.getHeight() / 4 ? 1 : 0;
				baix += y > im.getHeight() * 3 / 4 ? 1 : 0;
			}
		}
		return dalt > 1 && baix > 1;
	}
}
