// Stand-in for the ediplus back end, which cannot be had here: documents, versions, locks, official-paper print and the lite (SSE) requests.
package stubs.ediplus;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.model.dto.BloqueigDocumentsDTO;
import es.caltelix.edi.model.dto.ComprovaDocumentSignatSSEDTO;
import es.caltelix.edi.model.dto.DescarregaDocumentDTO;
import es.caltelix.edi.model.dto.DescarregaDocumentSSEDTO;
import es.caltelix.edi.model.dto.DocumentDocResponseViewModel;
import es.caltelix.edi.model.dto.DocumentResponseViewModel;
import es.caltelix.edi.model.dto.DocumentUploadResponseViewModel;
import es.caltelix.edi.model.dto.PujadaDocumentDTO;
import es.caltelix.edi.model.dto.PujadaDocumentSSEDTO;
import es.caltelix.edi.model.dto.RetornComprovarPeticioSignada;
import es.caltelix.edi.model.dto.RetornObtenirDocumentEdicio;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Documents live in dataFolder/documents/&lt;id&gt;/&lt;version&gt;.&lt;ext&gt;; the highest version is the
 * current one. Locks are kept in memory per document and user.
 */
class Documents {

	private final EdiplusServer s;
	/** id of document -> {user, expiry in ms}. */
	private final Map<String, Object[]> bloquejos = new ConcurrentHashMap<String, Object[]>();
	private Path perfilOffice;

	Documents(EdiplusServer s) {
		this.s = s;
	}

	/** Version number -> file, for one document id (empty when it does not exist). */
	private synchronized TreeMap<Integer, Path> versions(String id) throws IOException {
		TreeMap<Integer, Path> versions = new TreeMap<Integer, Path>();
		Path dir = s.dades.resolve("documents").resolve(id);
		if (id.matches("[0-9A-Za-z_-]+") && Files.isDirectory(dir)) {
			try (DirectoryStream<Path> fitxers = Files.newDirectoryStream(dir, "[0-9]*.*")) {
				for (Path f : fitxers) {
					versions.put(Integer.valueOf(f.getFileName().toString().split("\\.")[0]), f);
				}
			}
		}
		return versions;
	}

	/** Writes a new version (or replaces the current one) and returns the version numbers. */
	private synchronized List<String> desar(String id, byte[] dades, String extensio, boolean novaVersio) throws IOException {
		TreeMap<Integer, Path> versions = versions(id);
		int num = versions.isEmpty() ? 1 : versions.lastKey() + (novaVersio ? 1 : 0);
		if (!novaVersio && !versions.isEmpty()) {
			Files.delete(versions.lastEntry().getValue());
		}
		Path dir = Files.createDirectories(s.dades.resolve("documents").resolve(id));
		Files.write(dir.resolve(num + "." + extensio), dades);
		List<String> llista = new ArrayList<String>();
		for (Integer v : versions(id).keySet()) {
			llista.add(String.valueOf(v));
		}
		return llista;
	}

	private synchronized String nouId() throws IOException {
		long max = 0;
		try (DirectoryStream<Path> dirs = Files.newDirectoryStream(s.dades.resolve("documents"))) {
			for (Path d : dirs) {
				String nom = d.getFileName().toString();
				if (nom.matches("[0-9]+")) {
					max = Math.max(max, Long.parseLong(nom));
				}
			}
		}
		Files.createDirectories(s.dades.resolve("documents").resolve(String.valueOf(max + 1)));
		return String.valueOf(max + 1);
	}

	private static String extensio(String nom) {
		return nom != null && nom.lastIndexOf('.') > 0 ? nom.substring(nom.lastIndexOf('.') + 1).toLowerCase() : "odt";
	}

	/** /ediplus/document/downloadMP: JSON DocumentResponseViewModel, the file in base64 in doc.dades (as HttpRequestUtil reads it). */
	void descarregar(HttpExchange ex, byte[] cos) throws Exception {
		DescarregaDocumentDTO p = s.llegirJson(cos, DescarregaDocumentDTO.class);
		TreeMap<Integer, Path> versions = p.getIdDocument() == null ? new TreeMap<Integer, Path>() : versions(p.getIdDocument());
		Integer num = versions.isEmpty() ? null : versions.lastKey();
		if ("S".equals(p.getVersionat()) && p.getNumVersio() != null && p.getNumVersio().matches("[0-9]+")) {
			num = Integer.valueOf(p.getNumVersio());
		}
		Path f = num == null ? null : versions.get(num);
		if (f == null) {
			EdiplusServer.respondre(ex, 404, "application/json", s.error("No document " + p.getIdDocument() + " version " + p.getNumVersio()));
			return;
		}
		String ext = extensio(f.getFileName().toString());
		String dades = Base64.getEncoder().encodeToString(Files.readAllBytes(f));
		String nom = "doc" + p.getIdDocument() + "_v" + num + "." + ext;
		s.respondreJson(ex, 200, new DocumentResponseViewModel(new DocumentDocResponseViewModel(dades, nom, ext), null));
	}

	/** Upload: a new document gets an id and version 1; an existing one a new version when canviVersio. */
	void pujar(HttpExchange ex, byte[] cos) throws Exception {
		Map<String, EdiplusServer.Part> parts = EdiplusServer.multipart(ex, cos);
		EdiplusServer.Part peticio = parts.get("peticio");
		EdiplusServer.Part document = parts.get("document");
		if (peticio == null || document == null || document.dades.length == 0) {
			errorPujada(ex, 400, 2, "Parts peticio and document are required");
			return;
		}
		PujadaDocumentDTO p = s.llegirJson(peticio.dades, PujadaDocumentDTO.class);
		String id = p.getIdDocument();
		boolean nou = "S".equals(p.getEsNou()) || id == null || id.trim().isEmpty();
		if (nou) {
			id = nouId();
		} else if (versions(id).isEmpty()) {
			errorPujada(ex, 404, 2, "No document " + id);
			return;
		} else if (bloquejatPerAltri(id, p.getUsuari())) {
			errorPujada(ex, 409, 3, "Document " + id + " locked by " + bloquejos.get(id)[0]);
			return;
		}
		String ext = extensio(nou && p.getNomFitxer() != null ? p.getNomFitxer() : document.nomFitxer);
		DocumentUploadResponseViewModel r = new DocumentUploadResponseViewModel();
		r.setIdDoc(id);
		r.setVersio(desar(id, document.dades, ext, !nou && p.isCanviVersio()));
		s.respondreJson(ex, 200, r);
	}

	private void errorPujada(HttpExchange ex, int status, int codi, String missatge) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", codi);
		error.put("message", missatge);
		s.respondreJson(ex, status, error);
	}

	private boolean bloquejatPerAltri(String id, String usuari) {
		Object[] b = bloquejos.get(id);
		return b != null && (Long) b[1] > System.currentTimeMillis() && !b[0].equals(usuari);
	}

	/** Lock: each listed id free or held by the same user is (re)locked for twice the client's period. */
	void bloquejar(HttpExchange ex, byte[] cos) throws Exception {
		BloqueigDocumentsDTO b = s.llegirJson(cos, BloqueigDocumentsDTO.class);
		String segons = AppletConfig.getProperty("edi.applet.blocktimer.seconds");
		long fins = System.currentTimeMillis() + 2000L * Long.parseLong(segons == null ? "300" : segons);
		for (String id : b.getIdDocuments()) {
			if (!bloquejatPerAltri(id, b.getUsuari())) {
				bloquejos.put(id, new Object[] { String.valueOf(b.getUsuari()), fins });
			}
		}
		s.respondreJson(ex, 200, b.getIdDocuments());
	}

	void desbloquejar(HttpExchange ex, byte[] cos) throws Exception {
		ObjectNode d = (ObjectNode) s.json.readTree(EdiplusServer.text(cos));
		String id = d.path("idDocument").asText();
		if (!bloquejatPerAltri(id, d.path("usuari").asText(null))) {
			bloquejos.remove(id);
		}
		s.respondreJson(ex, 200, d);
	}

	/** Official paper: the uploaded file (part fitxer or fichero) turned into PDF by LibreOffice headless. */
	void imprimir(HttpExchange ex, byte[] cos) throws Exception {
		Map<String, EdiplusServer.Part> parts = EdiplusServer.multipart(ex, cos);
		EdiplusServer.Part fitxer = parts.containsKey("fitxer") ? parts.get("fitxer") : parts.get("fichero");
		if (fitxer == null || fitxer.dades.length == 0) {
			EdiplusServer.respondre(ex, 400, "application/json", s.error("Part fitxer or fichero is required"));
			return;
		}
		String nom = fitxer.nomFitxer == null ? "document.odt" : new File(fitxer.nomFitxer).getName();
		byte[] pdf = aPdf(nom, fitxer.dades);
		if (pdf == null) {
			EdiplusServer.respondre(ex, 500, "application/json", s.error("LibreOffice could not convert " + nom));
			return;
		}
		ex.getResponseHeaders().set("ServletEDI-ReturnCode", "0");
		ex.getResponseHeaders().set("document-name", nom.replaceAll("\\.[^.]*$", "") + ".pdf");
		ex.getResponseHeaders().set("document-type", "pdf");
		ex.getResponseHeaders().set("document-size", String.valueOf(pdf.length));
		EdiplusServer.respondre(ex, 200, "application/pdf", pdf);
	}

	/** One conversion at a time, with a profile of its own so it does not meet the editor's office. */
	private synchronized byte[] aPdf(String nom, byte[] dades) throws Exception {
		if (perfilOffice == null) {
			perfilOffice = Files.createTempDirectory("ediplus-lo-perfil");
		}
		Path dir = Files.createTempDirectory("ediplus-impressio");
		try {
			Path entrada = Files.write(dir.resolve(nom), dades);
			Process p = new ProcessBuilder(s.config().getProperty("soffice", "/usr/lib/libreoffice/program/soffice"),
					"-env:UserInstallation=" + perfilOffice.toUri(), "--headless", "--convert-to", "pdf", "--outdir",
					dir.toString(), entrada.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("soffice.log").toFile()).start();
			if (!p.waitFor(120, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
			Path pdf = dir.resolve(nom.replaceAll("\\.[^.]*$", "") + ".pdf");
			return Files.exists(pdf) ? Files.readAllBytes(pdf) : null;
		} finally {
			for (File f : dir.toFile().listFiles()) {
				f.delete();
			}
			Files.delete(dir);
		}
	}

	/** The lite requests of peticions-sse.json: {"id": {"idDocument","observacionsEdicio","signada"}}. */
	private ObjectNode peticions() throws IOException {
		return (ObjectNode) s.json.readTree(s.dades.resolve("peticions-sse.json").toFile());
	}

	/** Lite download: always JSON; ServletEDI-ReturnCode 0 with the document, 2 for an unknown request. */
	void sseDescarregar(HttpExchange ex, byte[] cos) throws Exception {
		DescarregaDocumentSSEDTO d = s.llegirJson(cos, DescarregaDocumentSSEDTO.class);
		ObjectNode pet = (ObjectNode) peticions().get(String.valueOf(d.getIdPeticioSSE()));
		RetornObtenirDocumentEdicio r = new RetornObtenirDocumentEdicio();
		TreeMap<Integer, Path> versions = pet == null ? null : versions(pet.path("idDocument").asText());
		if (versions == null || versions.isEmpty()) {
			r.setError("No request " + d.getIdPeticioSSE() + " or no document for it");
			ex.getResponseHeaders().set("ServletEDI-ReturnCode", "2");
		} else {
			String obs = pet.path("observacionsEdicio").asText("");
			r.setDadesDocumentPeticio(Files.readAllBytes(versions.lastEntry().getValue()));
			r.setObservacionsEdicio(obs);
			ex.getResponseHeaders().set("observacionsEdicio", URLEncoder.encode(obs, "UTF-8"));
			ex.getResponseHeaders().set("ServletEDI-ReturnCode", "0");
		}
		s.respondreJson(ex, 200, r);
	}

	/** Lite upload: a new version of the request's document and its observations; 1 unknown request, 3 signed. */
	void ssePujar(HttpExchange ex, byte[] cos) throws Exception {
		Map<String, EdiplusServer.Part> parts = EdiplusServer.multipart(ex, cos);
		PujadaDocumentSSEDTO p = parts.containsKey("peticio") ? s.llegirJson(parts.get("peticio").dades, PujadaDocumentSSEDTO.class) : null;
		EdiplusServer.Part document = parts.get("document");
		synchronized (this) {
			ObjectNode totes = peticions();
			ObjectNode pet = p == null ? null : (ObjectNode) totes.get(String.valueOf(p.getIdPeticioSSE()));
			String codi = "0";
			if (pet == null || document == null || document.dades.length == 0) {
				codi = "1";
			} else if (pet.path("signada").asBoolean()) {
				codi = "3";
			} else {
				desar(pet.path("idDocument").asText(), document.dades, extensio(document.nomFitxer), true);
				pet.put("observacionsEdicio", p.getObservacionsEdicio());
				pet.put("usuari", p.getUsuari());
				s.json.writerWithDefaultPrettyPrinter().writeValue(s.dades.resolve("peticions-sse.json").toFile(), totes);
			}
			ex.getResponseHeaders().set("ServletEDI-ReturnCode", codi);
		}
		EdiplusServer.respondre(ex, 200, null, null);
	}

	/** Lite signature check: ServletEDI-ReturnCode 1 signed, 0 not signed, 2 unknown request. */
	void sseComprovar(HttpExchange ex, byte[] cos) throws Exception {
		ComprovaDocumentSignatSSEDTO c = s.llegirJson(cos, ComprovaDocumentSignatSSEDTO.class);
		ObjectNode pet = (ObjectNode) peticions().get(String.valueOf(c.getIdPeticioSSE()));
		RetornComprovarPeticioSignada r = new RetornComprovarPeticioSignada();
		if (pet == null) {
			r.setError("No request " + c.getIdPeticioSSE());
		}
		r.setPeticioSignada(pet != null && pet.path("signada").asBoolean());
		ex.getResponseHeaders().set("ServletEDI-ReturnCode", pet == null ? "2" : r.isPeticioSignada() ? "1" : "0");
		s.respondreJson(ex, 200, r);
	}
}
