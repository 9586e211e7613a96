// Stand-in for the ediplus back end, which cannot be had here: session keep-alive, JWT refresh, notifier relay, telemetry and version.
package stubs.ediplus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import es.caltelix.edi.model.dto.AccessRefreshTokenResponse;
import es.caltelix.edi.model.dto.NotificadorDTO;
import es.caltelix.edi.model.dto.RefreshRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records notifier callbacks in notificacions.log and telemetry in telemetria.log (one JSON line
 * each, in the data folder); sessions and their expiry are kept in memory.
 */
class Serveis {

	private static final long SESSIO_MS = 30 * 60 * 1000L;
	private final EdiplusServer s;
	/** JSESSIONID -> expiry in ms. */
	private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();

	Serveis(EdiplusServer s) {
		this.s = s;
	}

	/**
	 * Keep-alive: a known, expired session gets 401; otherwise the session is replaced by a new JSESSIONID, and with
	 * keepAlive.renovaSSO=true a new cookieSSO (Base64) follows in a Set-Cookie header of its own.
	 */
	void keepAlive(HttpExchange ex, byte[] cos) throws Exception {
		String anterior = null;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		for (String c : cookies == null ? new String[0] : cookies.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equalsIgnoreCase("JSESSIONID")) {
				anterior = kv[1];
			}
		}
		Long caduca = anterior == null ? null : sessions.remove(anterior);
		if (caduca != null && caduca < System.currentTimeMillis()) {
			EdiplusServer.respondre(ex, 401, "text/plain; charset=UTF-8", "Session expired".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String nova = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(nova, System.currentTimeMillis() + SESSIO_MS);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + nova + "; Path=/; HttpOnly");
		if (Boolean.parseBoolean(s.config().getProperty("keepAlive.renovaSSO"))) {
			String sso = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().add("Set-Cookie", "cookieSSO=" + sso + "; Path=/");
		}
		EdiplusServer.respondre(ex, 200, "text/plain; charset=UTF-8", ("Session renewed for " + SESSIO_MS / 60000 + " min").getBytes(StandardCharsets.UTF_8));
	}

	/** A valid refresh token gives a new access token (exp jwt.segons ahead) and a new refresh token; else non-JSON 401. */
	void refrescar(HttpExchange ex, byte[] cos) throws Exception {
		RefreshRequest r = s.llegirJson(cos, RefreshRequest.class);
		if (r.getRefreshToken() == null || !s.vigent(r.getRefreshToken())) {
			EdiplusServer.respondre(ex, 401, "text/plain; charset=UTF-8", "Refresh token missing or expired".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String sub = s.claims(r.getRefreshToken()).path("sub").asText("");
		AccessRefreshTokenResponse t = new AccessRefreshTokenResponse();
		t.setAccessToken(s.jwt(sub, Long.parseLong(s.config().getProperty("jwt.segons", "900"))));
		t.setRefreshToken(s.jwt(sub, 8 * 3600));
		s.respondreJson(ex, 200, t);
	}

	/**
	 * Records the callback (the real back end relays it to the host application). Empty body =
	 * OK; a document listed in notificador.rebutja gets notificador.missatge in Base64.
	 */
	void notificar(HttpExchange ex, byte[] cos, String servei) throws Exception {
		NotificadorDTO n = s.llegirJson(cos, NotificadorDTO.class);
		Map<String, String> params = n.getParams();
		String id = params == null ? null : params.get("idDocument");
		if (id == null && params != null && params.get("c0-param0") != null) {
			id = params.get("c0-param0").replaceFirst("^string:", "");
		}
		id = id == null ? "" : id.split(",")[0];
		Properties config = s.config();
		boolean rebutjat = !id.isEmpty() && Arrays.asList(config.getProperty("notificador.rebutja", "").split("\\s*,\\s*")).contains(id);
		ObjectNode registre = s.json.createObjectNode().put("hora", System.currentTimeMillis()).put("servei", servei)
				.put("url", n.getUrl()).put("idDocument", id).put("resultat", rebutjat ? "REBUTJAT" : "OK");
		registre.set("params", s.json.valueToTree(params));
		s.registrar("notificacions.log", registre);
		byte[] resposta = null;
		if (rebutjat) {
			String missatge = String.format(config.getProperty("notificador.missatge", "Document %s refused"), id);
			resposta = Base64.getEncoder().encode(missatge.getBytes(StandardCharsets.UTF_8));
		}
		EdiplusServer.respondre(ex, 200, "text/plain", resposta);
	}

	/** error, log and temps: the LogJWSDTO as received, with kind and time. */
	void telemetria(HttpExchange ex, byte[] cos, String tipus) throws Exception {
		JsonNode log = s.json.readTree(EdiplusServer.text(cos));
		ObjectNode registre = s.json.createObjectNode().put("hora", System.currentTimeMillis()).put("tipus", tipus);
		registre.setAll((ObjectNode) log);
		s.registrar("telemetria.log", registre);
		EdiplusServer.respondre(ex, 200, null, null);
	}

	void versio(HttpExchange ex, byte[] cos) throws Exception {
		EdiplusServer.respondre(ex, 200, "text/plain; charset=UTF-8", s.config().getProperty("versio", "ediplus-stub").getBytes(StandardCharsets.UTF_8));
	}
}
