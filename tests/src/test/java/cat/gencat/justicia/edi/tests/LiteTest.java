/*
 * Runs the lite editor's three HTTP clients in sequence against one server rule, sharing one
 * params object and one controller. It downloads SSE-1, uploads a different document as its next
 * version, then checks the signature status of SSE-1 and SSE-2. The download fills the local file
 * name and the edit notes into the params. The upload then reads the params together with the
 * document folder set on the controller. A final upload on the signed request SSE-2 must throw
 * with the localized save error.
 */
package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cat.gencat.justicia.edi.applet.lite.AppletLiteParams;
import cat.gencat.justicia.edi.applet.lite.httpclient.DocSignatLiteCheck;
import cat.gencat.justicia.edi.applet.lite.httpclient.DocumentLiteDownload;
import cat.gencat.justicia.edi.applet.lite.httpclient.DocumentLiteUpload;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.model.RetornDocumentDownload;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/** The lite editor's download, upload and signature check of an SSE request through its three clients. */
public class LiteTest {

	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	@Test
	public void descarregaPujaIComprovaUnaPeticio() throws Exception {
		String token = servidor.token("u1", 600);
		AppletLiteParams lp = new AppletLiteParams();
		lp.setPathServidor(servidor.url());
		lp.setCodiUsuari("u1");
		lp.setIdPeticioSSE("SSE-1");
		// The same controller is passed to all three clients; its generated document is set just
		// before the upload.
		AppletControllerRevised ac = new AppletControllerRevised(true, true, null);

		// The download returns a file name relative to the temp folder; its bytes must equal the
		// request's current version, 2.odt of document 2001.
		RetornDocumentDownload r = new DocumentLiteDownload().downloadServlet(lp, ac, token);
		File local = new File(System.getProperty("java.io.tmpdir"), r.getRetorn());
		local.deleteOnExit();
		assertArrayEquals(Files.readAllBytes(servidor.dades().resolve("documents/2001/2.odt")), Files.readAllBytes(local.toPath()));
		assertEquals("Reviseu l'adreça del destinatari", lp.getObservacionsEdicio());

		// Overwriting the download with another document's bytes makes the upload provable:
		// version 3 must equal these bytes, not those of version 2.
		Files.copy(servidor.dades().resolve("documents/3002/1.odt"), local.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		lp.setObservacionsEdicio("Adreça revisada");
		lp.setNomFitxer(local.getName());
		ac.setGeneratedDocument(new Document("file:///" + local.getParentFile().getAbsolutePath() + "/"));
		new DocumentLiteUpload().uploadServletRevised(ac, lp, token);
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(servidor.dades().resolve("documents/2001/3.odt")));
		assertEquals("Adreça revisada", new ObjectMapper().readTree(servidor.dades().resolve("peticions-sse.json").toFile())
				.path("SSE-1").path("observacionsEdicio").asText());
		// SSE-1 is reported unsigned (false) and SSE-2 signed (true), and only the signed one
		// refuses an upload.
		assertFalse(new DocSignatLiteCheck().checkDocServlet(lp, ac, token).getRetorn());

		lp.setIdPeticioSSE("SSE-2");
		assertTrue(new DocSignatLiteCheck().checkDocServlet(lp, ac, token).getRetorn());
		try {
			new DocumentLiteUpload().uploadServletRevised(ac, lp, token);
			fail("a signed request must not take a new document");
		} catch (AppletException e) {
			assertEquals(AppletLocalization.getAppletMessages().getString("error.saveas.document"), e.getMessage());
		}
	}
}
