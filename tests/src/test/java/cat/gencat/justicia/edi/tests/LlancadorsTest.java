package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.caltelix.edi.applet.dialog.AppletDialog;
import es.caltelix.edi.applet.utils.AppletLocalization;

import ixleNia.TestMarcas;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ixleNia launchers, each in a child JVM because they end with System.exit and open Swing windows. TestEditor: the
 * arguments the editor receives are the "name: value" lines the first step (CommonJWS) logs before init; UNO_PATH points
 * nowhere, so no office can start, and the child is ended once init is logged. TestMarcas: Premedor, inside the child,
 * presses the list dialog's buttons once its modal loop runs.
 */
public class LlancadorsTest {

	private static final String INIT = "MainEditorJWS::init()";

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/** true: the child is started without UNO_PATH. */
	private boolean senseUnoPath;

	@Test
	public void testEditorLlegeixArgumentsTxt() throws Exception {
		File dir = carpeta.newFolder();
		escriure(new File(dir, "arguments.txt"), "usuari:=PROVA\n<![CDATA[titolDocument:=Copiat d'un JNLP]]>\n");
		String sortida = editor(dir);
		assertTrue(sortida, sortida.contains("] usuari: PROVA\n"));
		assertTrue(sortida, sortida.contains("] titolDocument: Copiat d'un JNLP\n"));
		assertFalse(sortida, sortida.contains("pathServidor:"));
	}

	/** Without localFolder and UNO_PATH the editor is still made; the credentials are logged masked. */
	@Test
	public void testEditorSenseUnoPathIAmbLesCredencialsEmmascarades() throws Exception {
		File dir = carpeta.newFolder();
		escriure(new File(dir, "arguments.txt"), "usuari:=PROVA\naccessTokenJWT:=eyJhbGciOiJub25lIn0.e30.\ncookie:=SlNFU1NJT05JRD0xQTJCM0M=\n");
		senseUnoPath = true;
		String sortida = editor(dir);
		assertTrue(sortida, sortida.contains("] usuari: PROVA\n"));
		assertTrue(sortida, sortida.contains("] accessTokenJWT: ****\n"));
		assertTrue(sortida, sortida.contains("] cookie: ****\n"));
	}

	@Test
	public void testEditorLlegeixElsArgumentsDUnJnlp() throws Exception {
		File jnlp = carpeta.newFile("editor.jnlp");
		escriure(jnlp, "<jnlp><application-desc><argument>usuari:=PROVA</argument>"
				+ "<argument><![CDATA[titolDocument:=A & B]]></argument></application-desc></jnlp>");
		String sortida = editor(carpeta.getRoot(), jnlp.getPath());
		assertTrue(sortida, sortida.contains("] usuari: PROVA\n"));
		assertTrue(sortida, sortida.contains("] titolDocument: A & B\n"));
		assertFalse(sortida, sortida.contains("pathServidor:"));
	}

	/** leerJNLP forbids a DOCTYPE: the parse fails and the editor gets the built-in set. */
	@Test
	public void testEditorRebutjaUnJnlpAmbDoctype() throws Exception {
		File jnlp = carpeta.newFile("doctype.jnlp");
		escriure(jnlp, "<!DOCTYPE jnlp><jnlp><application-desc><argument>usuari:=PROVA</argument></application-desc></jnlp>");
		String sortida = editor(carpeta.getRoot(), jnlp.getPath());
		assertTrue(sortida, sortida.contains("DOCTYPE"));
		assertTrue(sortida, sortida.contains("] usuari: TESTUSER\n"));
		assertFalse(sortida, sortida.contains("usuari: PROVA"));
	}

	@Test
	public void testEditorAcabaAmb1SiLArgumentNoEsUnJnlp() throws Exception {
		assertEquals(1, acabar(java(carpeta.getRoot(), "ixleNia.TestEditor", "editor.JNLP")));
	}

	@Test
	public void testMarcasAcabaAmb0Amb1EnCancellarIAmb2EnAturar() throws Exception {
		AppletLocalization.localizeApplet("applicationResources", new Locale("ca", "ES"));
		String si = AppletLocalization.getAppletMessages().getString("applet.button.yes");
		marcas(0, "[0]", AppletDialog.ACCEPT);
		marcas(1, "null", AppletDialog.CANCEL);
		marcas(2, "null", AppletDialog.STOP, si);
	}

	private void marcas(int estat, String indexos, String... botons) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(Premedor.class.getName()));
		args.addAll(Arrays.asList(botons));
		Process p = java(carpeta.getRoot(), args.toArray(new String[0]));
		assertEquals(Arrays.toString(botons) + ": " + llegir(), estat, acabar(p));
		assertTrue(llegir(), Arrays.asList(llegir().split("\n")).contains(indexos));
	}

	/** Runs TestEditor, waits until the editor's init is logged (or the child ends), ends it and gives its output. */
	private String editor(File dir, String... args) throws Exception {
		List<String> ordre = new ArrayList<String>(Arrays.asList("ixleNia.TestEditor"));
		ordre.addAll(Arrays.asList(args));
		Process p = java(dir, ordre.toArray(new String[0]));
		long limit = System.currentTimeMillis() + 120000;
		try {
			while (p.isAlive() && !llegir().contains(INIT) && System.currentTimeMillis() < limit) {
				Thread.sleep(200);
			}
		} finally {
			p.destroyForcibly().waitFor();
		}
		String sortida = llegir();
		assertTrue(sortida, sortida.contains(INIT));
		return sortida;
	}

	private Process java(File dir, String... args) throws IOException {
		List<String> ordre = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		ordre.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(ordre).directory(dir).redirectErrorStream(true).redirectOutput(sortida());
		if (senseUnoPath) {
			pb.environment().remove("UNO_PATH");
		} else {
			pb.environment().put("UNO_PATH", new File(dir, "sense-office").getPath());
		}
		return pb.start();
	}

	private int acabar(Process p) throws InterruptedException {
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		return p.exitValue();
	}

	private File sortida() {
		return new File(carpeta.getRoot(), "sortida.txt");
	}

	private String llegir() throws IOException {
		return new String(Files.readAllBytes(sortida().toPath()), StandardCharsets.UTF_8);
	}

	private static void escriure(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Child-JVM main: runs TestMarcas while a helper thread presses, in turn, the shown buttons with these commands. */
	public static class Premedor {

		public static void main(final String[] ordres) throws Exception {
			Thread fil = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (String ordre : ordres) {
							AbstractButton boto = null;
							while (boto == null) {
								Thread.sleep(100);
								for (Window w : Window.getWindows()) {
									boto = boto == null && w.isShowing() ? boto(w, ordre) : boto;
								}
							}
							final AbstractButton b = boto;
							Finestres.esperarBucleModal();
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									b.doClick();
								}
							});
						}
					} catch (InterruptedException e) {
						// the child is ending
					}
				}
			});
			fil.setDaemon(true);
			fil.start();
			TestMarcas.main(new String[0]);
		}

		private static AbstractButton boto(Container c, String ordre) {
			for (AbstractButton b : Finestres.totes(c, AbstractButton.class)) {
				if (b.isShowing() && ordre.equals(b.getActionCommand())) {
					return b;
				}
			}
			return null;
		}
	}
}
