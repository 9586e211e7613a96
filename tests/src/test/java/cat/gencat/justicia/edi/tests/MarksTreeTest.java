/*
 * Builds a MainEditorJWS from arguments without starting its GUI. loadAppletParams is invoked by
 * reflection, and the private fields that the marks actions read are then set by reflection. These
 * are plain buttons, a right-hand panel holding a hidden initial marks panel, the sort order "N"
 * and a fresh controller. Tests send ActionEvents straight to the editor's actionPerformed on the
 * event thread, then poll until the buttons are enabled again or a new panel appears in menuDreta,
 * failing early on an error dialog. Server behaviour is changed per test by appending lines to
 * servidor.properties, and all windows are disposed after each test.
 */
package cat.gencat.justicia.edi.tests;

import static cat.gencat.justicia.edi.tests.Finestres.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cat.gencat.justicia.edi.applet.CommonJWS;
import cat.gencat.justicia.edi.applet.dialog.AppletCercaMarquesDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletMarcas;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.MainEditorJWS;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.httpfiletransfer.client.DocumentMarks;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The marks panel of MainEditorJWS against the stand-in's marks (J2 open, J3 search, J4 order, the no-tree branch), with the
 * editor's own action methods on the fields initJWS would build, and the resolution error code -5.
 */
public class MarksTreeTest {

	/**
	 * Poll limit in milliseconds for every esperar in this class.
	 */
	private static final long ESPERA = 60000;

	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	private MainEditorJWS editor;
	/**
	 * The editor reaches these components only through the fields muntar sets; the tests read
	 * their state afterwards.
	 */
	private JPanel menuDreta = new JPanel();
	private JButton obrir = new JButton();
	private JButton cerca = new JButton();
	private JButton personals = new JButton();

	@Before
	public void muntar() throws Exception {
		editor = new MainEditorJWS(new String[] { "pathServidor:=" + servidor.url(), "accessTokenJWT:=" + servidor.token("u1", 600),
				"modul:=TRA", "idiomaPlantDoc:=CAT", "idPlantilla:=1001", "infoIdPlantilla:=1001" });
		// loadAppletParams is a private method of CommonJWS, so it is called by reflection to
		// parse the arguments into the editor's params without running init.
		Method carrega = CommonJWS.class.getDeclaredMethod("loadAppletParams");
		carrega.setAccessible(true);
		carrega.invoke(editor);
		// as inicializarComponentesGUI leaves them for module TRA
		AppletMarcas inicial = new AppletMarcas();
		inicial.setVisible(false);
		menuDreta.add(inicial);
		camp("ordenacioMarques", "N");
		// The personal-marks button starts hidden; opening the marks must show it.
		personals.setVisible(false);
		camp("menuDreta", menuDreta);
		camp("appletMarcas", inicial);
		camp("obrirMarquesButton", obrir);
		camp("cercaMarquesButton", cerca);
		camp("marquesPersonalsButton", personals);
		camp("appletControllerRevised", new AppletControllerRevised(true, true, null));
	}

	@After
	public void tancar() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test(timeout = 180000)
	public void obrirMarquesPreguntaIMostraLArbre() throws Exception {
		// clic only queues the action, so the test then answers the question dialog and waits for
		// the toggle to read the close-marks label.
		clic(obrir);
		respondre(missatge("applet.button.yes"));
		esperarBotons(missatge("applet.button.tancarMarques"));
		AppletMarcas panell = (AppletMarcas) menuDreta.getComponent(0);
		assertTrue(panell.isVisible());
		// every group of the data, sorted by name, under the count of its marks that are not PF
		List<String> esperades = new ArrayList<String>();
		int marques = 0;
		for (JsonNode grup : new ObjectMapper().readTree(servidor.dades().resolve("ediplus.json").toFile()).path("grups")) {
			esperades.add(grup.path("nomGrupMarques").asText());
			for (JsonNode marca : grup.path("llistaMarques")) {
				marques += "PF".equals(marca.path("tipusMarca").asText()) ? 0 : 1;
			}
		}
		Collections.sort(esperades, Collator.getInstance(new Locale("ca")));
		esperades.add(0, marques + " " + missatge("applet.marks.total"));
		assertEquals(esperades, files(trobar(panell, JTree.class)));
		assertTrue(personals.isVisible());

		// The second click closes the panel without a question, and the toggle goes back to the
		// open label.
		clic(obrir);
		esperarBotons(missatge("applet.button.obrirMarques"));
		assertFalse(panell.isVisible());
	}

	@Test(timeout = 180000)
	public void cercaPerNomIReordenaAmbElMateixFiltre() throws Exception {
		clic(cerca);
		final AppletCercaMarquesDialog dialeg = esperar(new Callable<AppletCercaMarquesDialog>() {
			public AppletCercaMarquesDialog call() {
				return finestra(AppletCercaMarquesDialog.class);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The query differs from "destinatari" in case and accent, yet both marks are
				// found, so the search ignores both.
				totes(dialeg, JTextField.class).get(0).setText("Dèst");
				boto(dialeg, missatge("dialog.button.search")).doClick();
			}
		});
		// With null, any panel in menuDreta that has a tree counts as new.
		AppletMarcas perNom = esperarPanellNou(null);
		assertTrue(perNom.isVisible());
		// a search result is fully expanded
		assertEquals(Arrays.asList("2 " + missatge("applet.marks.total"), "Destinataris", "Adreça del destinatari: PE_108",
				"Nom del destinatari: PE_107"), files(trobar(perNom, JTree.class)));

		// The reorder button's label joins the reorder text and the code-order word. After the
		// click the rows read "code: name", sorted by code (PE_107 before PE_108), under the same
		// search filter.
		final AbstractButton ordena = boto(perNom, missatge("applet.button.reordenarMarques") + " " + missatge("applet.button.reordenarMarquesCodi"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ordena.doClick();
			}
		});
		AppletMarcas perCodi = esperarPanellNou(perNom);
		assertEquals(Arrays.asList("2 " + missatge("applet.marks.total"), "Destinataris", "PE_107: Nom del destinatari",
				"PE_108: Adreça del destinatari"), files(trobar(perCodi, JTree.class)));
	}

	@Test(timeout = 180000)
	public void senseArbreMostraElPanellDeCapMarca() throws Exception {
		// With senseArbre the panel shows the not-found text in a text area instead of a tree.
		configurar("marques.senseArbre=true");
		clic(obrir);
		respondre(missatge("applet.button.yes"));
		esperarBotons(missatge("applet.button.tancarMarques"));
		AppletMarcas panell = (AppletMarcas) menuDreta.getComponent(0);
		assertTrue(panell.isVisible());
		assertEquals(missatge("applet.marks.nofound"), trobar(panell, JTextArea.class).getText());
	}

	@Test
	public void elCodiMenys5DeLaResolucioTeElSeuMissatge() throws Exception {
		// The server is set to answer the resolution with code -5, which the client turns into the
		// message for key error.open.resolveMarks.5.
		configurar("marques.resolucio.codiError=-5");
		AppletParams ap = servidor.params("u1");
		ap.set("idPlantilla", "1001");
		try {
			new DocumentMarks().recuperarResolucioMarques(new AppletControllerRevised(true, true, null), ap,
					new HashSet<String>(Collections.singleton("101")));
			fail("the resolution was refused");
		} catch (AppletException e) {
			assertEquals(missatge("error.open.resolveMarks.5"), e.getMessage());
		}
	}

	private void camp(String nom, Object valor) throws Exception {
		// getDeclaredField finds only fields declared on MainEditorJWS itself, not inherited ones.
		Field f = MainEditorJWS.class.getDeclaredField(nom);
		f.setAccessible(true);
		f.set(editor, valor);
	}

	private void configurar(String linia) throws Exception {
		// The leading newline keeps the new line from joining the file's last line if that line
		// has no line ending.
		Files.write(servidor.dades().resolve("servidor.properties"), ("\n" + linia + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
	}

	/** The button's action as the editor receives it, on the event thread. */
	private void clic(final JButton boto) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editor.actionPerformed(new ActionEvent(boto, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
	}

	private void respondre(final String text) throws Exception {
		final JOptionPane pane = esperar(new Callable<JOptionPane>() {
			public JOptionPane call() {
				return dialegMostrat();
			}
		});
		// The click is sent only once the dialog's modal loop is running, so it reaches a dialog
		// that is fully open.
		Finestres.esperarBucleModal();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				boto(pane, text).doClick();
			}
		});
	}

	/** Waits until the worker has re-enabled the buttons with the given toggle label; an error dialog fails the test. */
	private void esperarBotons(final String etiqueta) throws Exception {
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				// Returning null keeps polling; the toggle label tells which state the worker has
				// finished in.
				return obrir.isEnabled() && cerca.isEnabled() && etiqueta.equals(obrir.getText()) ? Boolean.TRUE : null;
			}
		});
	}

	private AppletMarcas esperarPanellNou(final AppletMarcas vell) throws Exception {
		return esperar(new Callable<AppletMarcas>() {
			public AppletMarcas call() {
				Component[] c = menuDreta.getComponents();
				// A panel counts as new only if it differs from the old one, contains a tree, and
				// the search button is enabled again.
				return c.length > 0 && c[0] != vell && trobar((Container) c[0], JTree.class) != null && cerca.isEnabled() ? (AppletMarcas) c[0] : null;
			}
		});
	}

	private static <T> T esperar(final Callable<T> condicio) throws Exception {
		return Finestres.esperar("timed out", ESPERA, () -> {
			T t = condicio.call();
			// A shown dialog is inspected only while the condition is unmet. One titled with the
			// error title fails at once; others, such as a question, are left to be answered.
			JOptionPane p = t == null ? dialegMostrat() : null;
			if (p != null && missatge("error.title").equals(((JDialog) SwingUtilities.getWindowAncestor(p)).getTitle())) {
				fail("error dialog: " + p.getMessage());
			}
			return t;
		});
	}

	private static List<String> files(JTree arbre) {
		List<String> files = new ArrayList<String>();
		// Only visible rows are counted, so children of collapsed nodes are skipped; the open test
		// sees group rows only, while the expanded search result shows its marks.
		for (int i = 0; i < arbre.getRowCount(); i++) {
			files.add(String.valueOf(arbre.getPathForRow(i).getLastPathComponent()));
		}
		return files;
	}


	private static <T> T finestra(Class<T> tipus) {
		for (Window w : Window.getWindows()) {
			// Returns the first showing window of the type, or null so that esperar keeps polling.
			if (tipus.isInstance(w) && w.isShowing()) {
				return tipus.cast(w);
			}
		}
		return null;
	}




}
