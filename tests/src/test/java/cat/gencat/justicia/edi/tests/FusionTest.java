/*
 * Runs AppletFusion and the full editor against documents loaded into LibreOffice from
 * OfficeFixture. Each stored document is first copied to a temporary file, so fusion never touches
 * the server's data. A daemon Usuari thread starts before each test and scans the open windows. It
 * records the title of each new modal dialog and, once that dialog's modal loop is running,
 * answers it on the event thread with the response the test registered for that title, or by
 * pressing cancel. Results are read back through UNO: the document's text, the user fields left in
 * it (the marks), its only table's cells, or a copy's content.xml. acabar stops the user thread
 * before it closes office and disposes every window.
 */
package cat.gencat.justicia.edi.tests;

import static cat.gencat.justicia.edi.tests.Finestres.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.edi.applet.openoffice.VeureValorMarquesCommandInterceptor;
import cat.gencat.justicia.edi.applet.openoffice.VeureValorMarquesMenuInterceptor;

import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XIndexContainer;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XModel;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.ui.ContextMenuExecuteEvent;
import com.sun.star.ui.ContextMenuInterceptorAction;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.URL;
import com.sun.star.util.XURLTransformer;
import com.sun.star.view.XSelectionSupplier;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletFusion;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.MainEditorJWS;
import es.caltelix.edi.applet.utils.Document;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * "Fusionar" (J6), "Veure valor" (J7) and personal copies (J8) through AppletFusion on document 1002 (a mark of every type) or 2001
 * (PE marks) of the stand-in, and the personal copies in the running editor; a user thread answers the dialogs.
 */
public class FusionTest {

	/**
	 * Timeout in milliseconds for this class's one-argument esperar.
	 */
	private static final long ESPERA = 120000;

	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	/**
	 * Set by obrir or obrirEditorIArbrePersonal and closed in acabar; it is the controller whose
	 * current component every read-back helper queries.
	 */
	private AppletControllerRevised ac;
	private MainEditorJWS editor;
	/**
	 * The Fusionar button, found only once the editor has enabled its open-marks button.
	 */
	private AbstractButton fusiona;
	private final Usuari usuari = new Usuari();
	/**
	 * Passed to every fusionAction call; an entry keyed by a mark name, such as AA_118, is the
	 * answer offered again when that mark's dialog opens.
	 */
	private final Map<String, Object> initialValues = new HashMap<String, Object>();

	@Before
	public void comencar() {
		usuari.start();
	}

	@After
	public void acabar() throws Exception {
		// The thread checks fi once per pass, so join waits at most for one window scan and a 100
		// ms sleep.
		usuari.fi = true;
		usuari.join();
		OfficeFixture.tanca(ac);
		// Disposes every window, including dialogs a failed test left open, so later tests do not
		// see them.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test(timeout = 300000)
	public void fusionaElsTipusSenseDialegILlistaLesMarquesInvalides() throws Exception {
		String url = obrir("1002/1.odt");
		AppletFusion fusio = new AppletFusion();
		// No responses are registered here, so the user thread cancels every dialog and only marks
		// that need no answer get fused.
		fusio.fusionAction(ac, url, params(), initialValues);
		String text = text();
		assertTrue(text, text.contains("Procediment: 123/2024\n"));
		assertTrue(text, text.contains("Quantia reclamada: mil cinc-cents "));
		assertTrue(text, text.contains("Data de la demanda: 15 de març de 2024\n"));
		assertTrue(text, text.contains("\n1. Contracte\n\t1.1 Signat el 2 de gener de 2024\n\n2. Impagament\n"));
		// BA block 3001, whose own BD_101 is fused in turn; BJ block 3002
		assertTrue(text, text.contains("civil al procediment 123/2024."));
		assertTrue(text, text.contains("Les costes s'imposen a la part demandada."));
		assertTrue(text, text.contains("Documents aportats: Contracte, Factures\n"));
		// Cells come in getCellNames order, row by row, so the two blank cells are the first row.
		assertEquals(Arrays.asList("", "", "Maria Puig i Soler", "Girona", "Construccions Ter, SL", "Salt"), taula());
		// every dialog was cancelled, so those marks stay
		assertEquals(set("L1_103", "AA_118", "A1_116", "BN_120", "LN_123", "AN_117_13_Numerat", "B1_119", "MA_113_1002_1", "MB_105",
				"XX_antiga", "BD_999"), marques());
		// Marks the fusion could not resolve are reported as "<description> - name".
		assertEquals(set("<Marca antiga> - XX_antiga", "<Marca desconeguda> - BD_999"), fusio.getControlErrors());
	}

	@Test(timeout = 300000)
	public void fusionaElsTipusAmbDialegAmbLesRespostesDeLUsuari() throws Exception {
		String url = obrir("1002/1.odt");
		// tria's numbers are row indexes in the dialog's combo box or list; here index 2 is the
		// row whose text "Ordinari" is asserted below.
		usuari.respostes.put("<Tipus de judici>", tria(2));
		usuari.respostes.put("<Excepció processal>", tria(2));
		usuari.respostes.put("<Blocs de fonaments>", tria(1, 2));
		usuari.respostes.put("<Mitjans de prova>", tria(1, 3));
		usuari.respostes.put("<Pretensions estimades>", tria(1, 3));
		usuari.respostes.put("<Bloc de costes>", tria(1));
		usuari.respostes.put("<Text lliure>", escriu("Cap observació"));
		// resolved with no values: the answer remembered from before is offered again and accepted
		initialValues.put("AA_118", "Sense antecedents");
		usuari.respostes.put("<Antecedents addicionals>", escriu(null));
		usuari.respostes.put("<Fórmula de comiat>", escriu(null));
		new AppletFusion().fusionAction(ac, url, params(), initialValues);
		String text = text();
		assertTrue(text, text.contains("Tipus de judici: Ordinari\n"));
		assertTrue(text, text.contains("Excepció:  \u2022 Prescripció\n"));
		assertTrue(text, text.contains("Antecedents: Sense antecedents\n"));
		assertTrue(text, text.contains("\n1. Documental\n2. Pericial\n"));
		// AN: written once, with both choices
		assertTrue(text, text.contains("\n1. Pagament del deute\n\n2. Costes\n"));
		assertEquals(1, vegades(text, "Pagament del deute"));
		// blocks: BA and BN give 3001 twice; BN, BJ and B1 give 3002 three times
		assertEquals(2, vegades(text, "civil al procediment 123/2024."));
		assertEquals(3, vegades(text, "Les costes s'imposen a la part demandada."));
		assertTrue(text, text.contains("Observacions: Cap observació\n"));
		assertTrue(text, text.contains("\nAixí ho mano i signo.\n"));
		assertEquals(set("XX_antiga", "BD_999"), marques());
	}

	@Test(timeout = 300000)
	public void anAcceptatSenseCapFilaTreuLaMarca() throws Exception {
		String url = obrir("1002/1.odt");
		// Accepting with no rows selected makes the fusion remove the mark and its placeholder
		// text.
		usuari.respostes.put("<Pretensions estimades>", tria());
		new AppletFusion().fusionAction(ac, url, params(), initialValues);
		assertFalse(text(), text().contains("<Pretensions estimades>"));
		assertFalse(marques().contains("AN_117_13_Numerat"));
	}

	/** Document 1005: marks BD_10 and BD_2, an MA mark numbered 4 and an MA mark of an older form, with no number at its end. */
	@Test(timeout = 300000)
	public void actualitzarLesDescripcionsSubstitueixLesMarquesBD10() throws Exception {
		obrir("1005/1.odt");
		new AppletFusion().updateDescripcioTipusMarques(ac);
		assertEquals(set("LN_2", "BD_2", "MA_113_1005_4", "MA_113_3-2D0-_7_9_J"), marques());
	}

	@Test(timeout = 300000)
	public void unCampDeMetadadesNoAturaElComptadorMANiLaFusio() throws Exception {
		String url = obrir("1002/1.odt");
		OfficeFixture.campDeMetadades(UnoRuntime.queryInterface(XTextDocument.class, ac.getXCurrentComponent()));
		// The count of MA marks stays 2 with a metadata field present, so reading fields does not
		// stop at that field.
		assertEquals(2, new AppletFusion().getComptadorMA(ac));
		new AppletFusion().fusionAction(ac, url, params(), initialValues);
		assertTrue(text(), text().contains("Procediment: 123/2024\n"));
	}

	@Test(timeout = 300000)
	public void aturarAcabaLaFusio() throws Exception {
		String url = obrir("1002/1.odt");
		// Pressing stop opens a confirmation dialog titled dialog.button.sortir.titol; answering
		// yes ends the fusion.
		usuari.respostes.put("<Tipus de judici>", prem("dialog.button.stop"));
		usuari.respostes.put(missatge("dialog.button.sortir.titol"), prem("applet.button.yes"));
		// A stopped fusion returns an empty list of copies.
		assertTrue(new AppletFusion().fusionAction(ac, url, params(), initialValues).isEmpty());
		Set<String> marques = marques();
		// BD_114_3_Data was fused before the stop, while the listed marks stay in the document.
		assertFalse(marques.contains("BD_114_3_Data"));
		assertTrue(marques.toString(), marques.containsAll(set("L1_103", "AA_115_13_Numerat", "BA_106", "LA_122_5_Comes", "TA_109_5_Taula")));
		// Only these two dialogs opened, in this order, so nothing was asked after the stop.
		assertEquals(Arrays.asList("<Tipus de judici>", missatge("dialog.button.sortir.titol")), usuari.titols);
	}

	@Test(timeout = 300000)
	public void alModulIJUNomesEsFusionenLesMarquesBiBD() throws Exception {
		String url = obrir("1002/1.odt");
		AppletParams ap = params();
		// Module IJU narrows which marks are fused: of the marks the first test starts with, only
		// BD_114_3_Data is gone afterwards.
		ap.set("modul", "IJU");
		new AppletFusion().fusionAction(ac, url, ap, initialValues);
		assertEquals(set("L1_103", "AA_115_13_Numerat", "AA_118", "A1_116", "BN_120", "LA_122_5_Comes", "LN_123", "TA_109_5_Taula",
				"AN_117_13_Numerat", "B1_119", "MA_113_1002_1", "MB_105", "XX_antiga", "BD_999"), marques());
		// Every dialog shown must belong to a block mark.
		assertTrue(usuari.titols.toString(), set("<Blocs de fonaments>", "<Bloc de costes>").containsAll(usuari.titols));
	}

	@Test(timeout = 300000)
	public void veureValorFusionaNomesLaMarcaDelCursor() throws Exception {
		String url = obrir("1002/1.odt");
		Set<String> abans = marques();
		// the position the context-menu entry carries: the view cursor on the mark's anchor
		XTextViewCursor cursor = UnoRuntime.queryInterface(XTextViewCursorSupplier.class, ac.getXController()).getViewCursor();
		cursor.gotoRange(camp("BD_114_3_Data").getAnchor(), false);
		Point p = new Point(cursor.getPosition().X, cursor.getPosition().Y);
		new AppletFusion().fusionarMarcaPosicio(p.x, p.y, ac, url, params(), initialValues);
		assertTrue(text(), text().contains("Data de la demanda: 15 de març de 2024\n"));
		abans.remove("BD_114_3_Data");
		assertEquals(abans, marques());
	}

	/** The right-click menu: nothing on plain text, "Veure valor" on a mark in the page header (a text of its own). */
	@Test(timeout = 300000)
	public void elMenuDeContextOfereixVeureValorSobreUnaMarcaDeLaCapcalera() throws Exception {
		obrir("1002/1.odt");
		XTextDocument doc = UnoRuntime.queryInterface(XTextDocument.class, ac.getXCurrentComponent());
		XMultiServiceFactory fabrica = UnoRuntime.queryInterface(XMultiServiceFactory.class, doc);
		// The metadata field sits in the body while both right clicks are tried.
		OfficeFixture.campDeMetadades(doc);
		Map<String, Object> entrada = new HashMap<String, Object>();
		// A right click on plain body text adds nothing to the menu.
		assertEquals(ContextMenuInterceptorAction.IGNORED, menuContextual(doc.getText().getStart(), entrada));

		XNameAccess estils = UnoRuntime.queryInterface(XNameAccess.class,
				UnoRuntime.queryInterface(XStyleFamiliesSupplier.class, doc).getStyleFamilies().getByName("PageStyles"));
		XPropertySet pagina = UnoRuntime.queryInterface(XPropertySet.class, estils.getByName("Standard"));
		// The header must be switched on before HeaderText gives a text to insert into.
		pagina.setPropertyValue("HeaderIsOn", true);
		XText capcalera = UnoRuntime.queryInterface(XText.class, pagina.getPropertyValue("HeaderText"));
		// A user field master named BD_130 carries the mark's placeholder content; the dependent
		// field shows it in the header.
		XPropertySet mestre = UnoRuntime.queryInterface(XPropertySet.class, fabrica.createInstance("com.sun.star.text.fieldmaster.User"));
		mestre.setPropertyValue("Name", "BD_130");
		mestre.setPropertyValue("Content", "<Capçalera>");
		XDependentTextField marca = UnoRuntime.queryInterface(XDependentTextField.class, fabrica.createInstance("com.sun.star.text.textfield.User"));
		marca.attachTextFieldMaster(mestre);
		capcalera.insertTextContent(capcalera.getEnd(), marca, false);
		assertEquals(ContextMenuInterceptorAction.EXECUTE_MODIFIED, menuContextual(marca.getAnchor(), entrada));
		// The added entry's command URL begins with "edi:VeureValorMarca?x=", followed by the
		// click position.
		assertTrue(entrada.toString(), String.valueOf(entrada.get("CommandURL")).startsWith("edi:VeureValorMarca?x="));
	}

	/** The frame's other commands reach its own dispatch provider, the slave, through the "Veure valor" command interceptor. */
	@Test(timeout = 300000)
	public void laIntercepcioDeVeureValorDeixaPassarLesAltresOrdres() throws Exception {
		obrir("1002/1.odt");
		// The interceptor is created with null as its first argument and then given the
		// controller's dispatch provider as its slave, which is where it forwards commands it does
		// not handle.
		VeureValorMarquesCommandInterceptor interceptor = new VeureValorMarquesCommandInterceptor(null, ac.getXController().getFrame());
		interceptor.setSlaveDispatchProvider(ac.getXDispatchProvider());
		// A URL holding only Complete is parsed by the office URLTransformer, which fills its
		// other fields before queryDispatch sees it.
		URL[] copia = { new URL() };
		copia[0].Complete = ".uno:Copy";
		UnoRuntime.queryInterface(XURLTransformer.class, ac.getxRemoteContext().getServiceManager()
				.createInstanceWithContext("com.sun.star.util.URLTransformer", ac.getxRemoteContext())).parseStrict(copia);
		// A non-null dispatch for .uno:Copy shows that the command reached the slave.
		assertNotNull(interceptor.queryDispatch(copia[0], "", 0));
	}

	@Test(timeout = 300000)
	public void lesMarquesPEFanUnaCopiaPerDestinatariIConservenLOriginal() throws Exception {
		String url = obrir("2001/2.odt");
		List<Document> copies = new AppletFusion().fusionAction(ac, url, paramsPE("S"), initialValues);
		// One copy per recipient in destinatarisPE, in the order P1 then P2, each named by its
		// recipient in upper case.
		assertEquals(2, copies.size());
		assertEquals("MARIA PUIG I SOLER", copies.get(0).getDocumentListNom());
		assertEquals("CONSTRUCCIONS TER, SL", copies.get(1).getDocumentListNom());
		String copia1 = contingut(copies.get(0).getDocumentUrl());
		// No "user-field-get" element left in content.xml means that the copy keeps no user field
		// showing a mark.
		assertTrue(copia1, copia1.contains("Maria Puig i Soler") && copia1.contains("C. Major 1, 17001 Girona") && !copia1.contains("user-field-get"));
		String copia2 = contingut(copies.get(1).getDocumentUrl());
		assertTrue(copia2, copia2.contains("Construccions Ter, SL") && copia2.contains("Av. del Ter 20, 17190 Salt"));
		// A copy's URL is the original's with "_1" put before ".odt" for the first recipient.
		assertEquals(url.replace(".odt", "_1.odt"), copies.get(0).getDocumentUrl());
		assertTrue(ac.isFusionadesMarquesPE());
		barraTancada();
		// With indOriginal "S", the original is still the shown document once the progress bar has
		// closed.
		assertEquals(nom(url), nom(urlActual()));
	}

	@Test(timeout = 300000)
	public void senseConservarLOriginalEsMostraLaPrimeraCopia() throws Exception {
		String url = obrir("2001/2.odt");
		List<Document> copies = new AppletFusion().fusionAction(ac, url, paramsPE("N"), initialValues);
		assertTrue(ac.isFusionadesMarquesPE());
		barraTancada();
		// With indOriginal "N", the first copy replaces the original in the frame.
		assertEquals(nom(copies.get(0).getDocumentUrl()), nom(urlActual()));
	}

	/** The editor as EditorJWS starts it: a PF value is inserted, Fusionar makes the copies and the list opens the first one. */
	@Test(timeout = 600000)
	public void alEditorLaLlistaObreLaPrimeraCopia() throws Exception {
		final JTree arbre = obrirEditorIArbrePersonal();
		dobleClic(arbre);
		// "Magistrat-jutge" appears once the double-clicked personal value has been inserted.
		esperar(() -> text().contains("Magistrat-jutge") ? true : null);

		String original = urlActual();
		clic(fusiona);
		@SuppressWarnings("unchecked")
		final JList<String> llista = (JList<String>) camp(editor, "documentsPersonalsList");
		esperar(() -> llista.getModel().getSize() == 2 && llista.isShowing() ? true : null);
		assertEquals("MARIA PUIG I SOLER", llista.getModel().getElementAt(0));
		assertTrue(ac.isFusionadesMarquesPE());
		assertEquals(original, urlActual());

		// Selecting the first entry makes the list's worker open that copy.
		SwingUtilities.invokeAndWait(() -> llista.setSelectedIndex(0));
		esperar(() -> {
			try {
				return urlActual().equals(original.replace(".odt", "_1.odt")) ? true : null;
			} catch (DisposedException e) {
				return null; // the list's worker closes the shown document before the copy is in
			}
		});
		assertTrue(text(), text().contains("Destinatari: Maria Puig i Soler") && text().contains("Magistrat-jutge"));
	}

	/**
	 * In the editor, the personal marks tree opened before Fusionar refuses an insertion after it, in an OK/Cancel
	 * message; a ctrl-click that clears the copies list's selection leaves the list usable.
	 */
	@Test(timeout = 600000)
	public void alEditorDespresDeFusionarLArbrePersonalRefusaILaLlistaSegueixActiva() throws Exception {
		final JTree arbre = obrirEditorIArbrePersonal();
		clic(fusiona);
		@SuppressWarnings("unchecked")
		final JList<String> llista = (JList<String>) camp(editor, "documentsPersonalsList");
		esperar(() -> llista.getModel().getSize() == 2 && llista.isShowing() ? true : null);

		final List<String> botons = new CopyOnWriteArrayList<String>();
		// Records the buttons the information dialog offers, then cancels it, so no insertion
		// happens.
		usuari.respostes.put(missatge("information.title"), d -> {
			List<String> textos = new ArrayList<String>();
			for (AbstractButton b : totes(d, AbstractButton.class)) {
				textos.add(b.getText());
			}
			botons.addAll(textos);
			boto(d, missatge("applet.button.cancel")).doClick();
		});
		dobleClic(arbre);
		// Stops waiting on whichever comes first, the dialog's answer or an insertion, so a wrong
		// insertion is caught by the next assertion instead of by the timeout.
		esperar(() -> !botons.isEmpty() || text().contains("Magistrat-jutge") ? true : null);
		assertFalse(text().contains("Magistrat-jutge"));
		assertEquals(Arrays.asList(missatge("applet.button.ok"), missatge("applet.button.cancel")), botons);

		SwingUtilities.invokeAndWait(() -> llista.setSelectedIndex(0));
		esperar(() -> {
			try {
				return urlActual().endsWith("_1.odt") && llista.isEnabled() ? true : null;
			} catch (DisposedException e) {
				return null;
			}
		});
		// what a ctrl-click on the selected copy does
		SwingUtilities.invokeAndWait(() -> llista.clearSelection());
		// Fixed pause that gives any worker started by clearing the selection time to disable the
		// list before the check.
		Thread.sleep(2000);
		assertTrue("the copies list stays enabled", llista.isEnabled());
	}

	/** The editor as EditorJWS starts it on document 2001 for two recipients, its marks opened: the personal marks tree. */
	private JTree obrirEditorIArbrePersonal() throws Exception {
		// Arguments as EditorJWS passes them; destinatarisPE "P1,P2" gives two copies, and the
		// token's second argument 600 keeps it valid, unlike the negative one used for expiry.
		editor = new MainEditorJWS(new String[] { "pathServidor:=" + servidor.url(),
				"accessTokenJWT:=" + servidor.token("u1", 600), "perfil:=E", "usuari:=u1", "docBase:=EDI", "idUnitat:=U1", "idiomaPlantDoc:=CAT",
				"modul:=TRA", "accesFunc:=T", "consultaEdicio:=E", "esPlantDoc:=D", "esNou:=N", "idDocument:=2001", "idPlantilla:=2001", "destinatarisPE:=P1,P2" });
		editor.init();
		ac = (AppletControllerRevised) camp(editor, "appletControllerRevised");
		// The open-marks button is enabled once start-up is done; only then is the Fusionar button
		// looked up and returned.
		fusiona = esperar(() -> {
			AbstractButton b = boto(editor, missatge("applet.button.obrirMarques"));
			return b != null && b.isEnabled() ? boto(editor, missatge("applet.button.fussion")) : null;
		});
		// Registered before the click, so the user thread answers yes to the search-marks dialog
		// that the click opens.
		usuari.respostes.put(missatge("dialog.cercaMarques.title2"), prem("applet.button.yes"));
		clic(boto(editor, missatge("applet.button.obrirMarques")));
		esperar(() -> boto(editor, missatge("applet.button.personalmarks")).isShowing() ? true : null);
		clic(boto(editor, missatge("applet.button.personalmarks")));
		// Returns the first JTree of the showing frame titled like the personal-marks button.
		return esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JFrame && w.isShowing() && missatge("applet.button.personalmarks").equals(((JFrame) w).getTitle())) {
					return totes(w, JTree.class).get(0);
				}
			}
			return null;
		});
	}

	/**
	 * Selects row 1 and sends a single MOUSE_PRESSED with click count 2, which is what the tree
	 * treats as a double click; it runs on the event thread and waits there.
	 */
	private static void dobleClic(JTree arbre) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			arbre.setSelectionRow(1);
			Rectangle r = arbre.getRowBounds(1);
			arbre.dispatchEvent(new MouseEvent(arbre, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 2, false,
					MouseEvent.BUTTON1));
		});
	}

	private String obrir(String document) throws Exception {
		ac = OfficeFixture.obre();
		ac.setIsEdicion(true);
		// The URL below joins the controller's base URL with the file name only, so this works
		// only if that base URL names java.io.tmpdir, where the file is created.
		Path fitxer = Files.createTempFile(Paths.get(System.getProperty("java.io.tmpdir")), "fusio", ".odt");
		Files.copy(servidor.dades().resolve("documents/" + document), fitxer, StandardCopyOption.REPLACE_EXISTING);
		String url = ac.getBaseUrl() + fitxer.getFileName();
		// Loads the copy into the office frame that the controller owns.
		ac.loadFromURL(url, null);
		return url;
	}

	/** What a right click with the view cursor at the range's start asks the menu interceptor; the added entry's properties go to entrada. */
	private ContextMenuInterceptorAction menuContextual(XTextRange on, Map<String, Object> entrada) {
		UnoRuntime.queryInterface(XTextViewCursorSupplier.class, ac.getXController()).getViewCursor().gotoRange(on.getStart(), false);
		// A proxy stands in for the context menu. createInstance returns the proxy itself, so the
		// new entry is the same object. setPropertyValue stores each property in entrada, getCount
		// reports an empty menu, and every other call returns null.
		Object menu = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { XIndexContainer.class, XMultiServiceFactory.class, XPropertySet.class },
				(p, m, a) -> m.getName().equals("createInstance") ? p
						: m.getName().equals("setPropertyValue") ? entrada.put((String) a[0], a[1]) : m.getName().equals("getCount") ? 0 : null);
		// The event's own point is (0,0); the interceptor gets the selection supplier from the
		// controller whose view cursor was just moved.
		return new VeureValorMarquesMenuInterceptor(ac).notifyContextMenuExecute(new ContextMenuExecuteEvent(null, new com.sun.star.awt.Point(),
				(XIndexContainer) menu, UnoRuntime.queryInterface(XSelectionSupplier.class, ac.getXController())));
	}

	private AppletParams params() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("idDocument", "1002");
		ap.set("idiomaPlantDoc", "CAT");
		// Codes and values pair up by position: NUMPROC=123/2024, QUANTIA=1500 and
		// DATA=15/03/2024. These become "Procediment: 123/2024", "Quantia reclamada: mil
		// cinc-cents" and "15 de març de 2024" in the fused text.
		ap.set("codisParam", "NUMPROC,QUANTIA,DATA");
		ap.set("valorsParam", "123/2024,1500,15/03/2024");
		return ap;
	}

	private AppletParams paramsPE(String indOriginal) throws Exception {
		AppletParams ap = params();
		ap.set("idDocument", "2001");
		ap.set("destinatarisPE", "P1,P2");
		ap.set("indOriginal", indOriginal);
		return ap;
	}

	private String text() {
		return UnoRuntime.queryInterface(XTextDocument.class, ac.getXCurrentComponent()).getText().getString();
	}

	private String urlActual() {
		return UnoRuntime.queryInterface(XModel.class, ac.getXCurrentComponent()).getURL();
	}

	/** Names of the marks (user fields) left in the document. */
	private Set<String> marques() throws Exception {
		// A TreeSet merges fields that share a master name and sorts the names, so comparisons
		// with set() ignore order and repeats.
		Set<String> noms = new TreeSet<String>();
		XEnumeration e = UnoRuntime.queryInterface(XTextFieldsSupplier.class, ac.getXCurrentComponent()).getTextFields().createEnumeration();
		while (e.hasMoreElements()) {
			noms.add(String.valueOf(UnoRuntime.queryInterface(XDependentTextField.class, e.nextElement()).getTextFieldMaster().getPropertyValue("Name")));
		}
		return noms;
	}

	private XDependentTextField camp(String nom) throws Exception {
		XEnumeration e = UnoRuntime.queryInterface(XTextFieldsSupplier.class, ac.getXCurrentComponent()).getTextFields().createEnumeration();
		// The mark must exist: with no match, the enumeration's nextElement throws once it runs
		// out.
		while (true) {
			XDependentTextField f = UnoRuntime.queryInterface(XDependentTextField.class, e.nextElement());
			if (nom.equals(f.getTextFieldMaster().getPropertyValue("Name"))) {
				return f;
			}
		}
	}

	/** The cells of the document's only table, row by row. */
	private List<String> taula() throws Exception {
		XNameAccess taules = UnoRuntime.queryInterface(XTextTablesSupplier.class, ac.getXCurrentComponent()).getTextTables();
		// The document must hold exactly one table.
		assertEquals(1, taules.getElementNames().length);
		XTextTable t = UnoRuntime.queryInterface(XTextTable.class, taules.getByName(taules.getElementNames()[0]));
		List<String> cel = new ArrayList<String>();
		for (String nom : t.getCellNames()) {
			cel.add(UnoRuntime.queryInterface(XText.class, t.getCellByName(nom)).getString());
		}
		return cel;
	}

	private static String contingut(String url) throws Exception {
		try (ZipFile odt = new ZipFile(url.substring("file:///".length()));
				Scanner s = new Scanner(odt.getInputStream(odt.getEntry("content.xml")), StandardCharsets.UTF_8.name())) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** The personal-copies progress bar (always on top) is no longer shown. */
	private static void barraTancada() throws Exception {
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				// The callable returns null while the progress dialog titled
				// dialog.creant.doc.title still shows, so esperar polls until it is gone.
				if (w.isShowing() && w instanceof JDialog && missatge("dialog.creant.doc.title").equals(((JDialog) w).getTitle())) {
					return null;
				}
			}
			return true;
		});
	}

	private static String nom(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private static int vegades(String text, String tros) {
		// The piece is quoted so it is matched literally, and limit -1 keeps trailing empty
		// pieces; for example, "aXbX" split on "X" gives 3 pieces, so the count is 2.
		return text.split(java.util.regex.Pattern.quote(tros), -1).length - 1;
	}

	private static Set<String> set(String... valors) {
		return new TreeSet<String>(Arrays.asList(valors));
	}


	private static Object camp(Object objecte, String nom) throws Exception {
		// getDeclaredField looks only at the object's runtime class, so the field must be declared
		// there and not inherited.
		Field f = objecte.getClass().getDeclaredField(nom);
		f.setAccessible(true);
		return f.get(objecte);
	}

	private static void clic(final AbstractButton b) throws Exception {
		// Clicks on the event thread and waits until the click's handlers have returned.
		SwingUtilities.invokeAndWait(() -> b.doClick());
	}

	private static <T> T esperar(Callable<T> condicio) throws Exception {
		return Finestres.esperar("timed out", ESPERA, condicio);
	}



	/**
	 * Runs on the event thread with the modal dialog it answers.
	 */
	private interface Resposta {
		void respon(JDialog d);
	}

	/**
	 * Presses the dialog's button whose text is the localized text for the key.
	 */
	private static Resposta prem(final String clau) {
		return d -> boto(d, missatge(clau)).doClick();
	}

	/** Chooses these rows of the dialog's combo box or list and accepts. */
	private static Resposta tria(final int... files) {
		// tria with no rows works only on a list dialog, because the combo box branch reads
		// files[0].
		return d -> {
			@SuppressWarnings("rawtypes")
			List<JComboBox> combo = totes(d, JComboBox.class);
			if (combo.isEmpty()) {
				totes(d, JList.class).get(0).setSelectedIndices(files);
			} else {
				combo.get(0).setSelectedIndex(files[0]);
			}
			boto(d, missatge("dialog.button.accept")).doClick();
		};
	}

	/** Types the text (null: keeps the offered one) and accepts. */
	private static Resposta escriu(final String text) {
		return d -> {
			if (text != null) {
				totes(d, JTextArea.class).get(0).setText(text);
			}
			boto(d, missatge("dialog.button.accept")).doClick();
		};
	}

	/** A user at the screen: answers each modal dialog by its title, any other with "Cancel·la". */
	private static final class Usuari extends Thread {
		/**
		 * Concurrent because tests add responses while the thread reads them.
		 */
		final Map<String, Resposta> respostes = new ConcurrentHashMap<String, Resposta>();
		final List<String> titols = new CopyOnWriteArrayList<String>();
		/**
		 * Weak keys let disposed dialogs be collected; add returning false marks a dialog as
		 * already answered, so each one is answered once.
		 */
		private final Set<Window> vistes = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
		volatile boolean fi;

		Usuari() {
			// Daemon, so a thread left running never keeps the JVM alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!fi) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing() && vistes.add(w)) {
						final JDialog d = (JDialog) w;
						titols.add(d.getTitle());
						// Dialogs with no registered title are answered with the localized cancel
						// button.
						final Resposta r = respostes.containsKey(d.getTitle()) ? respostes.get(d.getTitle()) : prem("dialog.button.cancel");
						// Answers only after every non-event thread showing a modal dialog waits
						// in its modal loop, for the reasons the Finestres method gives.
						esperarBucleModal();
						// Answers on the event thread without waiting, so the scan goes on while
						// the dialog closes.
						SwingUtilities.invokeLater(() -> r.respon(d));
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the thread.
					return;
				}
			}
		}
	}
}
