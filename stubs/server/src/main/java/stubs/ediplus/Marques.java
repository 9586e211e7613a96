// Stand-in for the ediplus back end, which cannot be had here: marks tree, resolution, block/MB interpretation and template data.
package stubs.ediplus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import es.caltelix.edi.model.InterpretacioMarquesBlocResponseViewModel;
import es.caltelix.edi.model.InterpretacioMarquesMBResponseViewModel;
import es.caltelix.edi.model.MarquesDocumentResponseViewModel;
import es.caltelix.edi.model.dto.RecuperarInterpretacioMarquesBlocDTO;
import es.caltelix.edi.model.dto.RecuperarMarquesDTO;
import es.caltelix.edi.model.error.ResponseError;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads ediplus.json of the data folder: "grups" (view-model groups whose marks may carry "param"
 * = a code of codisParam, "camp" = a field of each recipient in "persones", "textos" = text per
 * language, or "valors" = stored values), "persones" and "plantilles" (id -> "a###b###lang").
 */
class Marques {

	private static final List<String> NOMES_SERVIDOR = java.util.Arrays.asList("param", "camp", "textos", "valors");
	private final EdiplusServer s;

	Marques(EdiplusServer s) {
		this.s = s;
	}

	private JsonNode dades() throws IOException {
		return s.json.readTree(s.dades.resolve("ediplus.json").toFile());
	}

	private static String pla(String text) {
		return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** The mark as the client sees it: data without the server-only keys. */
	private ObjectNode vista(JsonNode marca) {
		ObjectNode m = ((ObjectNode) marca).deepCopy();
		m.remove(NOMES_SERVIDOR);
		m.put("indMarcaNoResolta", "N");
		return m;
	}

	/** Tree: groups of the marks passing the id and name filters, sorted by name ("N") or code; "null" with marques.senseArbre=true. */
	void arbre(HttpExchange ex, byte[] cos) throws Exception {
		if (Boolean.parseBoolean(s.config().getProperty("marques.senseArbre"))) {
			EdiplusServer.respondre(ex, 200, "application/json; charset=UTF-8", "null".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		final RecuperarMarquesDTO r = s.llegirJson(cos, RecuperarMarquesDTO.class);
		ArrayNode grups = s.json.createArrayNode();
		final Collator collator = Collator.getInstance(new Locale("ca", "ES"));
		for (JsonNode grup : dades().path("grups")) {
			List<ObjectNode> marques = new ArrayList<ObjectNode>();
			for (JsonNode marca : grup.path("llistaMarques")) {
				if ((r.getFiltreIdMarca() == null || marca.path("idMarca").asText().contains(r.getFiltreIdMarca().trim()))
						&& (r.getFiltreNomMarca() == null || pla(marca.path("nomMarca").asText()).contains(pla(r.getFiltreNomMarca().trim())))) {
					marques.add(vista(marca));
				}
			}
			Collections.sort(marques, (a, b) -> "N".equals(r.getOrdenacio())
					? collator.compare(a.path("nomMarca").asText(), b.path("nomMarca").asText())
					: Long.compare(a.path("idMarca").asLong(), b.path("idMarca").asLong()));
			if (!marques.isEmpty()) {
				grups.addObject().put("nomGrupMarques", grup.path("nomGrupMarques").asText()).putArray("llistaMarques").addAll(marques);
			}
		}
		respondreArrel(ex, "grupsMarques", grups, MarquesDocumentResponseViewModel.class);
	}

	/** Resolution of the marks listed in llistaMarquesParametre, from the request's parameters and recipients; error 400 with marques.resolucio.codiError. */
	void resolucio(HttpExchange ex, byte[] cos) throws Exception {
		String codiError = s.config().getProperty("marques.resolucio.codiError", "").trim();
		if (!codiError.isEmpty()) {
			s.respondreJson(ex, 400, new ResponseError(Integer.parseInt(codiError), "Resolution refused"));
			return;
		}
		RecuperarMarquesDTO r = s.llegirJson(cos, RecuperarMarquesDTO.class);
		List<String> ids = r.getLlistaMarquesParametre() == null ? Collections.<String>emptyList() : r.getLlistaMarquesParametre();
		JsonNode dades = dades();
		ArrayNode grups = s.json.createArrayNode();
		for (JsonNode grup : dades.path("grups")) {
			ArrayNode marques = s.json.createArrayNode();
			for (JsonNode marca : grup.path("llistaMarques")) {
				if (ids.contains(marca.path("idMarca").asText())) {
					ArrayNode valors = valors(marca, r, dades.path("persones"));
					ObjectNode m = vista(marca).put("indMarcaNoResolta", valors.size() == 0 && !marca.has("valors") ? "S" : "N");
					m.putObject("resolucio").set("llistaValors", valors);
					marques.add(m);
				}
			}
			if (marques.size() > 0) {
				grups.addObject().put("nomGrupMarques", grup.path("nomGrupMarques").asText()).set("llistaMarques", marques);
			}
		}
		respondreArrel(ex, "grupsMarques", grups, MarquesDocumentResponseViewModel.class);
	}

	/** Answers {clau: llista} read into the client's view-model class, so only its properties go out. */
	private void respondreArrel(HttpExchange ex, String clau, ArrayNode llista, Class<?> tipus) throws IOException {
		ObjectNode arrel = s.json.createObjectNode();
		arrel.set(clau, llista);
		s.respondreJson(ex, 200, s.json.treeToValue(arrel, tipus));
	}

	private ArrayNode valors(JsonNode marca, RecuperarMarquesDTO r, JsonNode persones) {
		ArrayNode valors = s.json.createArrayNode();
		if (marca.has("param")) {
			int i = r.getCodisParam() == null ? -1 : r.getCodisParam().indexOf(marca.path("param").asText());
			if (i >= 0 && i < r.getValorsParam().size()) {
				valor(valors, r.getValorsParam().get(i));
			}
		} else if (marca.has("camp") && r.getDestinatarisPE() != null) {
			for (String destinatari : r.getDestinatarisPE()) {
				valor(valors, persones.path(destinatari.trim()).path(marca.path("camp").asText()).asText(null));
			}
		} else if (marca.has("textos")) {
			valor(valors, text(marca, r.getIdioma()));
		} else {
			for (JsonNode v : marca.path("valors")) {
				ObjectNode valor = ((ObjectNode) v).deepCopy();
				valor.remove("idioma");
				if (!valor.has("llistaValors2")) {
					valor.putArray("llistaValors2");
				}
				valors.add(valor);
			}
		}
		return valors;
	}

	private static void valor(ArrayNode valors, String valor1) {
		valors.addObject().put("valor1", valor1).putArray("llistaValors2");
	}

	/** The mark's text in the language asked for, else its first text. */
	private static String text(JsonNode marca, String idioma) {
		JsonNode textos = marca.path("textos");
		java.util.Iterator<String> noms = textos.fieldNames();
		while (noms.hasNext()) {
			String nom = noms.next();
			if (nom.equalsIgnoreCase(String.valueOf(idioma))) {
				return textos.get(nom).asText();
			}
		}
		return textos.size() > 0 ? textos.elements().next().asText() : null;
	}

	private JsonNode marca(JsonNode dades, String id) {
		for (JsonNode grup : dades.path("grups")) {
			for (JsonNode marca : grup.path("llistaMarques")) {
				if (marca.path("idMarca").asText().equals(id)) {
					return marca;
				}
			}
		}
		return null;
	}

	/** MB marks: interpretation gives the text in codiIdioma; preview gives it after the mark's name. */
	void interpretarMB(HttpExchange ex, byte[] cos, boolean interpretar) throws Exception {
		RecuperarInterpretacioMarquesBlocDTO r = s.llegirJson(cos, RecuperarInterpretacioMarquesBlocDTO.class);
		JsonNode dades = dades();
		ArrayNode marques = s.json.createArrayNode();
		for (String id : r.getIdMarques()) {
			JsonNode marca = marca(dades, id);
			if (marca != null && marca.has("textos")) {
				String text = text(marca, r.getCodiIdioma());
				marques.addObject().put("idMarca", id).put("textMarca", interpretar ? text : marca.path("nomMarca").asText() + ": " + text);
			}
		}
		respondreArrel(ex, "marques", marques, InterpretacioMarquesMBResponseViewModel.class);
	}

	/** Block marks: interpretation gives the blocks in codiIdioma (or without language); preview gives every block. */
	void interpretarBloc(HttpExchange ex, byte[] cos, boolean interpretar) throws Exception {
		RecuperarInterpretacioMarquesBlocDTO r = s.llegirJson(cos, RecuperarInterpretacioMarquesBlocDTO.class);
		JsonNode dades = dades();
		ArrayNode marques = s.json.createArrayNode();
		for (String id : r.getIdMarques()) {
			JsonNode marca = marca(dades, id);
			if (marca == null || !marca.path("tipusMarca").asText().matches("BA|BN|B1|BJ")) {
				continue;
			}
			ArrayNode blocs = marques.addObject().put("idMarca", id).putArray("blocsInterpretats");
			for (JsonNode v : marca.path("valors")) {
				String idioma = v.path("idioma").asText("");
				if (!interpretar || idioma.isEmpty() || idioma.equalsIgnoreCase(String.valueOf(r.getCodiIdioma()))) {
					blocs.addObject().put("idBloc", v.path("idGDO").asText()).put("nomBloc", v.path("nomBloc").asText())
							.put("idGdo", v.path("idGDO").asText());
				}
			}
		}
		respondreArrel(ex, "marques", marques, InterpretacioMarquesBlocResponseViewModel.class);
	}

	/** Form _id (template or document id) and codiModul; answers the stored "a###b###lang" as plain text. */
	void dadesPlantilla(HttpExchange ex, byte[] cos) throws Exception {
		String id = null;
		for (String parell : new String(cos, StandardCharsets.US_ASCII).split("&")) {
			String[] kv = parell.split("=", 2);
			if (kv.length == 2 && "_id".equals(URLDecoder.decode(kv[0], "UTF-8"))) {
				id = URLDecoder.decode(kv[1], "UTF-8");
			}
		}
		JsonNode dades = id == null ? null : dades().path("plantilles").get(id);
		if (dades == null) {
			EdiplusServer.respondre(ex, 404, "text/plain; charset=UTF-8", ("No template data for " + id).getBytes(StandardCharsets.UTF_8));
		} else {
			EdiplusServer.respondre(ex, 200, "text/plain; charset=UTF-8", dades.asText().getBytes(StandardCharsets.UTF_8));
		}
	}
}
