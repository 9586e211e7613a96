/*
 * Tests the editor's start-up pieces. It opens a server document into LibreOffice through
 * AppletOpen. It locks and unlocks documents through the controller and probes each lock by trying
 * a save as a second user. It also validates a wrong set of arguments by reaching MainEditorJWS's
 * private state and methods through reflection.
 */
package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.CommonJWS;

import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletOpen;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.MainEditorJWS;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletMessage;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.httpfiletransfer.client.DocumentUpload;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;

/** Start of the full editor as MainEditorJWS joins it: the document in LibreOffice, every lock released on close, a wrong argument set refused. */
public class EditorStartTest {

	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	@Test(timeout = 300000)
	public void obreElDocumentDelServidorALOffice() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("consultaEdicio", "E");
		ap.set("esNou", "N");
		ap.set("esPlantDoc", "D");
		ap.set("idDocument", "2001");
		// OfficeFixture gives a controller already connected to LibreOffice; the finally block
		// closes it and the progress bar even when an assertion fails.
		AppletControllerRevised ac = OfficeFixture.obre();
		AppletBarProgressWorker barra = new AppletBarProgressWorker(3);
		try {
			// Opens the document into the running office with an empty message list; the text is
			// then read back through UNO from the current component.
			new AppletOpen().openAction(ac, ap, new LinkedList<AppletMessage>(), barra, true);
			String text = UnoRuntime.queryInterface(XTextDocument.class, ac.getXCurrentComponent()).getText().getString();
			assertTrue(text, text.startsWith("CÈDULA DE NOTIFICACIÓ"));
			assertTrue("the current version (2) is shown: " + text, text.contains("de la signatura electrònica."));
			assertEquals("odt", ap.get("documentFormat"));
		} finally {
			barra.tanca();
			OfficeFixture.tanca(ac);
		}
	}

	/** Whether another user may save over the document, i.e. it is not locked. */
	private boolean lliure(String id) throws Exception {
		// The probe saves a copy of 3002/1.odt over the given id as u2 without versioning. When it
		// succeeds, it overwrites that document's current stored version.
		Path f = Files.createTempFile("edi-test", ".odt");
		f.toFile().deleteOnExit();
		Files.copy(servidor.dades().resolve("documents/3002/1.odt"), f, StandardCopyOption.REPLACE_EXISTING);
		Document doc = new Document("file:///" + f.toAbsolutePath());
		doc.setDocumentId(id);
		AppletControllerRevised ac = new AppletControllerRevised(true, true, null);
		ac.setGeneratedDocument(doc);
		AppletParams u2 = servidor.params("u2");
		u2.set("versionat", "N");
		try {
			new DocumentUpload().uploadServletRevised(ac, u2, null);
			return true;
		} catch (AppletException e) {
			// Any AppletException other than the lock message fails the assertion instead of being
			// counted as a lock.
			assertEquals(AppletLocalization.getAppletMessages().getString("error.saveas.bloqueig"), e.getMessage());
			return false;
		}
	}

	@Test
	public void enTancarDesbloquejaTotsElsDocuments() throws Exception {
		AppletParams u1 = servidor.params("u1");
		AppletControllerRevised ac = new AppletControllerRevised(true, true, null);
		// Ids are only queued here; bloquejarTotsDocuments then locks every queued id as u1.
		ac.afegirDocumentPerBloquejar("2001");
		ac.afegirDocumentPerBloquejar("1001");
		ac.bloquejarTotsDocuments(u1);
		assertFalse(lliure("2001"));
		assertFalse(lliure("1001"));

		// Releasing as the same user frees both documents, which the two successful probes
		// confirm.
		ac.desbloquejarTotsDocuments(u1);
		assertTrue(lliure("2001"));
		assertTrue(lliure("1001"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void unJocDArgumentsErroniDonaUnSolMissatgeAmbTotsElsProblemes() throws Exception {
		// Arguments use the "name:=value" form; consultaEdicio "X" is not an accepted value and no
		// usuari argument is given, which are the two problems the expected message lists.
		MainEditorJWS editor = new MainEditorJWS(new String[] { "pathServidor:=" + servidor.url(), "perfil:=E", "accesFunc:=C",
				"consultaEdicio:=X", "modul:=TRA", "idiomaPlantDoc:=CAT", "esPlantDoc:=D", "esNou:=N", "idDocument:=2001" });
		try {
			// the state ControlPrincipalRunnable sets before it validates; the dialog then shows this list
			Field camp = MainEditorJWS.class.getDeclaredField("appletMessages");
			camp.setAccessible(true);
			camp.set(editor, new LinkedList<AppletMessage>());
			// loadAppletParams is declared on CommonJWS, so it is looked up there and invoked on
			// the editor instance.
			Method carrega = CommonJWS.class.getDeclaredMethod("loadAppletParams");
			carrega.setAccessible(true);
			carrega.invoke(editor);
			Method valida = MainEditorJWS.class.getDeclaredMethod("isParametresCorrectes");
			valida.setAccessible(true);

			assertFalse((Boolean) valida.invoke(editor));
			List<AppletMessage> missatges = (List<AppletMessage>) camp.get(editor);
			// All problems arrive as a single message whose lines are joined by "\n": the header,
			// one line per problem (consultaedicio, then usuari), and the closing text.
			assertEquals(1, missatges.size());
			ResourceBundle rb = AppletLocalization.getAppletMessages();
			assertEquals(rb.getString("error.parametervalidation.header") + "\n" + rb.getString("error.parametervalidation.consultaedicio")
					+ "\n" + rb.getString("error.parametervalidation.usuari") + "\n" + rb.getString("error.parametervalidation"),
					missatges.get(0).getMessage());
		} finally {
			// Disposing the editor in finally releases its window even when reflection or an
			// assertion throws.
			editor.dispose();
		}
	}
}
