/*
 * These tests run the client classes against a local HTTP server that the ServidorEdiplus rule
 * starts for each test over a fresh copy of the data folder. Tests change how the server behaves
 * partway through by appending keys to servidor.properties in that copy. They then check two
 * things: the AppletParams values the clients rewrite, and the JSON-lines logs the server writes,
 * which registre reads back. Calls that open modal dialogs run while another thread closes
 * windows, so the call can finish.
 */
package cat.gencat.justicia.edi.tests;

import static cat.gencat.justicia.edi.tests.Finestres.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cat.gencat.justicia.edi.applet.callbacks.NotificadorResultats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.JWTParser;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.httpfiletransfer.client.KeepJWTToken;
import es.caltelix.edi.httpfiletransfer.client.KeepSessionAlive;
import es.caltelix.edi.httpfiletransfer.client.UserExperience;

import java.awt.Window;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;

/** JWT refresh, session keep-alive, notifier callbacks and telemetry through the client classes. */
public class ServeisTest {

	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	/**
	 * Each line of the file is parsed as a separate JSON document, so the log must hold one object
	 * per line; an empty file gives an empty list.
	 */
	private List<JsonNode> registre(String fitxer) throws Exception {
		List<JsonNode> linies = new ArrayList<JsonNode>();
		for (String l : Files.readAllLines(servidor.dades().resolve(fitxer), StandardCharsets.UTF_8)) {
			linies.add(new ObjectMapper().readTree(l));
		}
		return linies;
	}

	/**
	 * The exp claim is read without checking any signature.
	 */
	private static Date exp(String jwt) throws Exception {
		return JWTParser.parse(jwt).getJWTClaimsSet().getExpirationTime();
	}

	@Test
	public void refrescaElTokenIRenovaLaSessio() throws Exception {
		AppletParams ap = servidor.params("u1");
		// The access token lasts 100 s, below the 120 s margin checked afterwards, so that check
		// passes only if KeepJWTToken fetched a new token.
		String acces = servidor.token("u1", 100);
		String refresc = servidor.token("u1", 3600);
		ap.set("accessTokenJWT", acces);
		ap.set("refreshTokenJWT", refresc);
		new KeepJWTToken().execute(ap);
		assertTrue(exp(ap.get("accessTokenJWT")).getTime() > System.currentTimeMillis() + 120000);
		assertNotEquals(refresc, ap.get("refreshTokenJWT"));

		String vigent = ap.get("accessTokenJWT");
		// A refresh token that expired a second ago must make execute throw IOException and leave
		// the current access token untouched.
		ap.set("refreshTokenJWT", servidor.token("u1", -1));
		try {
			new KeepJWTToken().execute(ap);
			fail("an expired refresh token must not be accepted");
		} catch (java.io.IOException e) {
			assertEquals(vigent, ap.get("accessTokenJWT"));
		}

		ap.set("cookie", "JSESSIONID=VELL;cookieSSO=sso1");
		ap.set("ediKeepAlive", "/TRA2/AppJava/javaWebStartEdi.do?reqCode=ediKeepAlive");
		new KeepSessionAlive().execute(ap);
		// The keep-alive swaps the old session id for 32 uppercase hex digits, keeps cookieSSO as
		// it was and adds a trailing semicolon.
		assertTrue(ap.get("cookie"), ap.get("cookie").matches("JSESSIONID=[0-9A-F]{32};cookieSSO=sso1;"));
	}

	@Test
	public void elKeepAliveGuardaLesGaletesIPrenTotesLesRenovades() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("ediKeepAlive", "/ediplus/ediKeepAlive");
		ap.set("cookie", "JSESSIONID=;cookieSSO=c3NvMQ==");
		new KeepSessionAlive().execute(ap);
		assertTrue(ap.get("cookie"), ap.get("cookie").matches("JSESSIONID=[0-9A-F]{32};cookieSSO=c3NvMQ==;"));

		// the server renews both cookies, each in its own Set-Cookie header
		String sessio = ap.get("cookie").split(";")[0];
		// The leading newline keeps the key on its own line even if the file lacks a final
		// newline; the next keep-alive is expected to see it.
		Files.write(servidor.dades().resolve("servidor.properties"), "\nkeepAlive.renovaSSO=true\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		new KeepSessionAlive().execute(ap);
		// 22 base64 characters plus "==" encode 16 bytes, so the assertion accepts any renewed
		// value of that size.
		assertTrue(ap.get("cookie"), ap.get("cookie").matches("JSESSIONID=[0-9A-F]{32};cookieSSO=[A-Za-z0-9+/]{22}==;"));
		assertNotEquals(sessio, ap.get("cookie").split(";")[0]);
	}

	@Test
	public void validaAbansDeDesarINotificaElDesament() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("idDocument", "2001");
		ap.set("validarPreDesar", "/tramitacio/validarDesat.do");
		ap.set("urlCallback", "/jupiter/secDoc/cridarExecucioScriptDirecta.execute");
		ap.set("operacioAppletEDI", "ACTION_CALL");
		ap.set("callbackParameters", "indUrgencia");
		ap.set("indUrgencia", "S");
		// This accepted validation becomes log entry 0 with resultat OK.
		assertTrue(new NotificadorResultats().validarPreDesar(ap));

		Files.write(servidor.dades().resolve("servidor.properties"), "\nnotificador.rebutja=2001\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		// The refusal is shown in a modal dialog: close it as a user would.
		final AtomicBoolean fet = new AtomicBoolean();
		// Disposes every window every 200 ms until fet is set, so the refusal dialog cannot block
		// validarPreDesar. The thread is a daemon, and the finally block stops the loop even if
		// the assertion fails.
		Thread tancaDialegs = new Thread(() -> {
			while (!fet.get()) {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		tancaDialegs.setDaemon(true);
		tancaDialegs.start();
		try {
			assertFalse(new NotificadorResultats().validarPreDesar(ap));
		} finally {
			fet.set(true);
		}
		// Log entry 2 must carry the array's id 1001, not the 2001 set earlier, plus indUrgencia,
		// because callbackParameters names it.
		new NotificadorResultats().notificarUploadDocumentum(new String[] { "1001" }, ap);

		List<JsonNode> r = registre("notificacions.log");
		assertEquals(3, r.size());
		assertEquals("OK", r.get(0).path("resultat").asText());
		assertEquals("/tramitacio/validarDesat.do", r.get(0).path("url").asText());
		assertEquals("REBUTJAT", r.get(1).path("resultat").asText());
		assertEquals("notificar", r.get(2).path("servei").asText());
		assertEquals("1001", r.get(2).path("params").path("idDocument").asText());
		assertEquals("S", r.get(2).path("params").path("indUrgencia").asText());
	}

	@Test
	public void unaNotificacioFallidaEsMostra() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("operacioAppletEDI", "ALTA_GENERAL");
		ap.set("urlCallback", "/jupiter/secDoc/cridarExecucioScriptDirecta");
		// Without the .execute suffix the standard call error is shown; with it, the expired token
		// yields the 401 message formatted with module TRA.
		assertEquals(missatge("error.crida.std"), avisEnNotificar(ap));
		ap.set("urlCallback", "/jupiter/secDoc/cridarExecucioScriptDirecta.execute");
		ap.set("accessTokenJWT", servidor.token("u1", -60));
		assertEquals(String.format(missatge("error.conexioActionCallBack"), 401, "TRA"), avisEnNotificar(ap));

		ap.set("operacioAppletEDI", "ACTION_CALL");
		ap.set("callbackParameters", "indUrgencia");
		// Port 0 gets a free port; once the socket closes nothing listens there, so the connection
		// fails and the standard error is shown again.
		try (ServerSocket tancat = new ServerSocket(0)) {
			ap.set("pathServidor", "http://127.0.0.1:" + tancat.getLocalPort());
		}
		assertEquals(missatge("error.crida.std"), avisEnNotificar(ap));
	}

	/** Notifies the save in the background and gives the message of the dialog it shows, closed as a user would. */
	private static Object avisEnNotificar(AppletParams ap) throws Exception {
		// The notification runs on its own thread because the dialog blocks it; the join waits at
		// most 30000 ms and does not fail if the thread is still alive.
		Thread notifica = new Thread(() -> new NotificadorResultats().notificarUploadDocumentum(new String[] { "1001" }, ap));
		notifica.start();
		JOptionPane avis = esperar("the failed notification is not shown", 30000, Finestres::dialegMostrat);
		tancarDialeg(avis);
		notifica.join(30000);
		return avis.getMessage();
	}

	@Test
	public void registraLaTelemetriaIDonaLaVersio() throws Exception {
		AppletParams ap = servidor.params("u1");
		UserExperience ux = new UserExperience();
		ux.traceError500(ap, "POST /ediplus/document/upload HTTP/1.1");
		// The start time is set 1500 ms in the past, so the logged duration must be at least 1500.
		ux.tempsLoadEditor(ap, System.currentTimeMillis() - 1500, true);
		ux.log(servidor.url(), "u1", "U1", ap.get("accessTokenJWT"), true);
		List<JsonNode> r = registre("telemetria.log");
		assertEquals(3, r.size());
		assertEquals("error", r.get(0).path("tipus").asText());
		assertEquals("TRACE_ERROR_500", r.get(0).path("categoria").asText());
		assertEquals("u1", r.get(0).path("parametres").path("usuari").asText());
		assertEquals("temps", r.get(1).path("tipus").asText());
		assertTrue(r.get(1).path("temps").asLong() >= 1500);
		assertEquals("LOG", r.get(2).path("categoria").asText());
		assertEquals("ediplus-stub 1.0", ux.getEdiVersion(servidor.url(), ap.get("accessTokenJWT")));
	}
}
