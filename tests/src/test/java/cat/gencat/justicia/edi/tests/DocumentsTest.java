/*
 * Tests the client's document transfers against a server that the ServidorEdiplus rule starts for
 * each test. The tests cover downloading a chosen version, refusing an expired token, closing the
 * progress dialog after a failed block download, creating a document and adding versions to it,
 * and a lock that blocks another user's save until it is released. Each assertion compares bytes
 * stored under "documents/<id>/<version>.odt" in the server's data directory with the local file
 * the client read or wrote.
 */
package cat.gencat.justicia.edi.tests;

import static cat.gencat.justicia.edi.tests.Finestres.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.httpfiletransfer.client.DocumentControlBlock;
import es.caltelix.edi.httpfiletransfer.client.DocumentDownload;
import es.caltelix.edi.httpfiletransfer.client.DocumentUpload;
import es.caltelix.edi.model.RetornDocumentDownload;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;

/** Download, upload and locks through DocumentDownload, DocumentUpload and DocumentControlBlock. */
public class DocumentsTest {

	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	/**
	 * Reads what the server holds at a path such as "2001/1.odt", relative to the documents folder
	 * of its data directory.
	 */
	private byte[] emmagatzemat(String cami) throws Exception {
		return Files.readAllBytes(servidor.dades().resolve("documents").resolve(cami));
	}

	/** A local copy of a stored document, as the editor holds it before saving. */
	private Document local(String origen) throws Exception {
		// Works on a temporary copy, so an upload that rewrites the local file never changes the
		// stored source the test compares against.
		Path f = Files.createTempFile("edi-test", ".odt");
		f.toFile().deleteOnExit();
		Files.copy(servidor.dades().resolve("documents").resolve(origen), f, StandardCopyOption.REPLACE_EXISTING);
		return new Document("file:///" + f.toAbsolutePath());
	}


	@Test
	public void descarregaLaVersioDemanadaIRebutjaUnTokenCaducat() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("idDocument", "2001");
		ap.set("esNou", "N");
		ap.set("esPlantDoc", "D");
		ap.set("consultaEdicio", "E");
		ap.set("versionat", "S");
		// Asks for version 1 of document 2001, which the assertion checks against 2001/1.odt
		// rather than the newer 2001/2.odt.
		ap.set("numVersio", "1");
		RetornDocumentDownload r = new DocumentDownload().downloadServlet(ap, new AppletControllerRevised(true, true, null), false);
		// The client writes the download into java.io.tmpdir under the name that getRetorn gives,
		// so the file is looked for there.
		File f = new File(System.getProperty("java.io.tmpdir"), r.getRetorn());
		f.deleteOnExit();
		assertArrayEquals(emmagatzemat("2001/1.odt"), Files.readAllBytes(f.toPath()));
		// A successful download also records the document's format in the same parameters.
		assertEquals("odt", ap.get("documentFormat"));

		// A negative second argument gives a token that the server already treats as expired, as
		// the failure message states; the other parameters stay as they were for the successful
		// call.
		ap.set("accessTokenJWT", servidor.token("u1", -60));
		try {
			new DocumentDownload().downloadServlet(ap, new AppletControllerRevised(true, true, null), false);
			fail("an expired token must be refused");
		} catch (AppletException e) {
			assertEquals(missatge("error.token"), e.getMessage());
		}
	}

	@Test
	public void unaDescarregaDeBlocFallidaTancaElSeuDialeg() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("idPlantilla", "9999");
		ap.set("esPlantDoc", "P");
		ap.set("esNou", "N");
		ap.set("consultaEdicio", "C");
		ap.set("versionat", "N");
		try {
			// The last argument true takes the block download path, whose progress dialog is
			// titled by dialog.fusion.bloc.title.
			new DocumentDownload().downloadServlet(ap, new AppletControllerRevised(true, true, null), true);
			fail("an unknown block must not download");
		} catch (AppletException e) {
			// the stand-in has no document 9999
		}
		// The callable returns null while a showing dialog still has that title, so esperar keeps
		// polling and gives up with this message after 10 s.
		esperar("the block download's progress dialog stays open", 10000, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && missatge("dialog.fusion.bloc.title").equals(((JDialog) w).getTitle())) {
					return null;
				}
			}
			return true;
		});
	}

	@Test
	public void unDocumentNouRepIdentificadorIDespresVersionsNoves() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("esPlantDoc", "D");
		ap.set("esNou", "S");
		ap.set("versionat", "S");
		AppletControllerRevised ac = new AppletControllerRevised(true, true, null);
		Document doc = local("1001/1.odt");
		ac.setGeneratedDocument(doc);
		// The first upload creates the document: it writes the new id into both the parameters and
		// the Document, and it sets esNou to "N". Because of that, the second upload below adds a
		// version instead of creating another document.
		new DocumentUpload().uploadServletRevised(ac, ap, null);
		String id = ap.get("idDocument");
		assertEquals(id, doc.getDocumentId());
		assertEquals("N", ap.get("esNou"));
		assertArrayEquals(Files.readAllBytes(new File(doc.getDocumentUrl().replace("file:///", "")).toPath()), emmagatzemat(id + "/1.odt"));

		// Replaces the local content with different bytes, so the second version can be told apart
		// from the first.
		Files.copy(servidor.dades().resolve("documents/3002/1.odt"), new File(doc.getDocumentUrl().replace("file:///", "")).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		new DocumentUpload().uploadServletRevised(ac, ap, null);
		assertArrayEquals(emmagatzemat("3002/1.odt"), emmagatzemat(id + "/2.odt"));
		// Adding version 2 leaves the stored version 1 untouched.
		assertArrayEquals(emmagatzemat("1001/1.odt"), emmagatzemat(id + "/1.odt"));
	}

	@Test
	public void unDocumentBloquejatNomesElDesaQuiElBloqueja() throws Exception {
		AppletParams a = servidor.params("u1");
		AppletParams b = servidor.params("u2");
		// With versionat "N", u2's save overwrites the current stored version 2001/2.odt instead
		// of adding a version 3.
		b.set("versionat", "N");
		Set<String> ids = new LinkedHashSet<String>(Arrays.asList("2001", "1001"));
		// u1 locks both ids in one call; the same set is passed to unblockServlet later.
		new DocumentControlBlock().blockServlet(ids, a);

		AppletControllerRevised ac = new AppletControllerRevised(true, true, null);
		Document doc = local("3002/1.odt");
		// Pointing the local copy at the existing id 2001 makes the upload a save over that
		// document.
		doc.setDocumentId("2001");
		ac.setGeneratedDocument(doc);
		byte[] abans = emmagatzemat("2001/2.odt");
		try {
			new DocumentUpload().uploadServletRevised(ac, b, null);
			fail("a document locked by u1 must not be saved by u2");
		} catch (AppletException e) {
			assertEquals(missatge("error.saveas.bloqueig"), e.getMessage());
		}
		// The refused save must leave the stored bytes exactly as they were.
		assertArrayEquals(abans, emmagatzemat("2001/2.odt"));

		// Only after u1 releases the locks does u2's identical save go through.
		new DocumentControlBlock().unblockServlet(ids, a);
		new DocumentUpload().uploadServletRevised(ac, b, null);
		assertArrayEquals(emmagatzemat("3002/1.odt"), emmagatzemat("2001/2.odt"));
	}
}
