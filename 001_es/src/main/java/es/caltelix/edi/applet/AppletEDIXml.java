/*
 * Loads a document's mark tree through DocumentMarks and scans every group's marks, raising a flag
 * when any mark has type PF and collecting feedback-enabled BD or MB marks whose value is still
 * unresolved. Static checks read the applet parameters to decide whether resolving, interpreting
 * or previewing marks is enabled. One of the two build methods must run before the getters return
 * anything. The resolution lookups fetch values for the given mark ids on their own and do not
 * touch the stored tree.
 */
package es.caltelix.edi.applet;

import es.caltelix.edi.httpfiletransfer.client.DocumentMarks;
import es.caltelix.edi.model.GrupMarquesResponseViewModel;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.MarquesDocumentResponseViewModel;
import es.caltelix.edi.model.ResolucioResponseViewModel;
import es.caltelix.edi.model.ValorResolucioResponseViewModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class AppletEDIXml implements Serializable {

	private static final long serialVersionUID = 5478060015913201730L;

	/**
	 * Marked transient, so it is not serialized and is null after deserialization until a build
	 * runs again; the tree walk skips a null tree.
	 */
	private transient MarquesDocumentResponseViewModel arbreMarques;
	/**
	 * Only ever set to true, never reset, so it stays true across later builds on the same
	 * instance.
	 */
	private boolean personalMarksPF = false;

	/** Marques amb retroalimentacio que encara no tenen valor resolt */
	private HashMap<String, String> retroalimentacion = new LinkedHashMap<String, String>();

	/**
	 * A mark counts as pending only when the map holds no object for its id; a present mark with
	 * an empty resolution is not pending.
	 */
	private boolean isMarcaPendent(MarcaResponseVieModel marca) {

		if (marca == null) {
			return true;
		}
		return false;

	}

	/**
	 * Example: esNou "N" with esPlantDoc other than "D" gives true, while esNou "S" with
	 * esPlantDoc "D" and a blank idPlantilla gives false.
	 */
	public static boolean isEnabledResoldreMarques(AppletParams ap) {
		boolean resoldreMarcas = false;

		// matches() tests the whole value, so "I", "C" and "PV" turn resolving off before any
		// other check, but "IJU" would not match.
		if (ap.get("consultaEdicio").matches("[I|C]|PV")) {
			return false;
		}
		if ("S".equals(ap.get("esNou"))) {
			if ("D".equals(ap.get("esPlantDoc")) && StringUtils.isNotBlank(ap.get("idPlantilla"))) {
				resoldreMarcas = true;
			}
		} else if ("N".equals(ap.get("esNou"))) {
			if ("D".equals(ap.get("esPlantDoc"))) {
				if (StringUtils.isNotBlank(ap.get("idPlantilla"))) {
					resoldreMarcas = true;
				}
			} else {
				resoldreMarcas = true;
			}

		} // finalitzat
		else if ("F".equalsIgnoreCase(ap.get("consultaEdicio"))) {
			resoldreMarcas = true;
		}

		return resoldreMarcas;
	}

	/**
	 * Both parameters must match exactly; any other module or query mode gives false.
	 */
	public static boolean isEnabledInterpretacioMarques(AppletParams ap) {
		boolean interpretacio = false;

		if ("IJU".equals(ap.get("modul")) && "I".equals(ap.get("consultaEdicio"))) {
			interpretacio = true;
		}

		return interpretacio;
	}

	public static boolean isEnabledPrevisualitzacioMarques(AppletParams ap) {
		boolean previsualitzacio = false;

		if ("TRA".equals(ap.get("modul")) && "PV".equals(ap.get("consultaEdicio"))) {
			previsualitzacio = true;
		}

		return previsualitzacio;
	}

	/**
	 * Recupera les resolucions de les marques pendents (sense valor) del
	 * conjunt.
	 * 
	 * @param ac
	 * @param ap
	 * @param marques
	 *            Conjunt de marques indexades per identificador
	 * @return Conjunt de marques populades amb les seves resolucions,
	 *         indexades per identificador i no per nom.
	 * @throws Exception
	 */
	public Map<String, MarcaResponseVieModel> obtenirResolucionsMarques(AppletControllerRevised ac, AppletParams ap,
			Map<String, MarcaResponseVieModel> marques) throws Exception {

		// The given map is changed in place and also returned, so callers holding it see the new
		// entries.
		DocumentMarks documentMarks = new DocumentMarks();
		Set<String> set = new TreeSet<String>();

		Iterator<String> ids = marques.keySet().iterator();
		while (ids.hasNext()) {
			String idMarca = ids.next();
			if (isMarcaPendent(marques.get(idMarca))) {
				set.add(idMarca);
			}
		}

		// When nothing is pending, no request is made and the map comes back unchanged.
		if (!set.isEmpty()) {
			DocumentMarks.RetornDocumentMarks retorn = documentMarks.recuperarResolucioMarques(ac, ap, set);

			MarquesDocumentResponseViewModel arbreMarquesViewModel = retorn.getRetornViewModel();

			List<GrupMarquesResponseViewModel> grupsMarques = arbreMarquesViewModel.getGrupsMarques();
			for (GrupMarquesResponseViewModel gm : grupsMarques) {
				List<MarcaResponseVieModel> llistaMarques = gm.getLlistaMarques();
				for (MarcaResponseVieModel m : llistaMarques) {
					// Results are keyed by the id each returned mark carries, so they replace the
					// pending entries, and any extra id in the reply becomes a new key.
					marques.put(m.getIdMarca(), m);
				}
			}

		}

		return marques;
	}

	/**
	 * Requests a single id and returns the first mark found across the returned groups, or null
	 * when no group holds any mark.
	 */
	public MarcaResponseVieModel recollirResolucionsMarca(AppletControllerRevised ac, AppletParams ap,
			String idMarca) throws Exception {

		DocumentMarks documentMarks = new DocumentMarks();
		Set<String> set = new TreeSet<String>();

		set.add(idMarca);

		DocumentMarks.RetornDocumentMarks retorn = documentMarks.recuperarResolucioMarques(ac, ap, set);

		List<GrupMarquesResponseViewModel> grupsMarques = retorn.getRetornViewModel().getGrupsMarques();
		for (GrupMarquesResponseViewModel gm : grupsMarques) {
			for (MarcaResponseVieModel m : gm.getLlistaMarques()) {
				// Groups with empty lists are passed over, so the result comes from the first
				// group that holds a mark.
				return m;
			}
		}
		return null;
	}

	/**
	 * Null filters give the full tree, as the complete build shows; the tree is replaced and then
	 * rescanned.
	 */
	public void construirArbreMarquesFiltrat(AppletControllerRevised ac, AppletParams ap, String filtreNomMarca,
			String filtreIdMarca, String ordenacio) throws Exception {

		// recuperem marques
		DocumentMarks documentMarks = new DocumentMarks();
		DocumentMarks.RetornDocumentMarks retorn = documentMarks.obtenirArbreMarques(ac, ap, filtreNomMarca,
				filtreIdMarca, ordenacio);

		arbreMarques = retorn.getRetornViewModel();

		// Parsegem les marques
		construirArbreMarques(ap);
	}

	public void construirArbreMarquesComplert(AppletControllerRevised ac, AppletParams ap, String ordenacio)
			throws Exception {

		DocumentMarks documentMarks = new DocumentMarks();
		DocumentMarks.RetornDocumentMarks retorn = documentMarks.obtenirArbreMarques(ac, ap, null, null, ordenacio);

		arbreMarques = retorn.getRetornViewModel();

		// Parsegem les marques
		construirArbreMarques(ap);
	}

	/**
	 * Ids are stored trimmed with an empty value; a duplicate id overwrites its key but keeps its
	 * first insertion position in the LinkedHashMap.
	 */
	private void retroalimentaMarca(MarcaResponseVieModel marca) {
		String idMarca = marca.getIdMarca();
		if (StringUtils.isNotEmpty(idMarca)) {

			ResolucioResponseViewModel resolucio = marca.getResolucio();
			if (resolucio != null) {
				List<ValorResolucioResponseViewModel> llistaValors = resolucio.getLlistaValors();
				// With a resolution but a null or empty value list, the mark is not recorded; only
				// a blank first value counts as unresolved.
				if (llistaValors != null && llistaValors.size() > 0) {
					String valor = llistaValors.get(0).getValor1();
					if (StringUtils.isBlank(valor)) {
						retroalimentacion.put(idMarca.trim(), "");
					}
				}
			} else {
				retroalimentacion.put(idMarca.trim(), "");
			}
		}
	}

	private void construirMarca(MarcaResponseVieModel marca) {

		if (marca.getTipusMarca().equals("PF")) {
			personalMarksPF = true;
		}

		// Feedback requires the indicator "S" and a type of BD or MB; a PF mark only sets the
		// flag.
		if (StringUtils.equals(marca.getIndRetroalimentacio(), "S")
				&& (StringUtils.equals(marca.getTipusMarca(), "BD") || StringUtils.equals(marca.getTipusMarca(), "MB"))) {
			retroalimentaMarca(marca);
		}
	}

	/**
	 * A null list is skipped, so groups without marks add nothing.
	 */
	private void construirGrupMarques(List<MarcaResponseVieModel> marques) {
		if (marques != null) {
			for (int j = 0; j < marques.size(); j++) {
				MarcaResponseVieModel marca = marques.get(j);
				construirMarca(marca);
			}
		}
	}

	/**
	 * Neither the feedback map nor the PF flag is cleared here, so repeated builds on one instance
	 * add to earlier results.
	 */
	private void construirArbreMarques(AppletParams ap) {

		if (arbreMarques != null) {

			List<GrupMarquesResponseViewModel> grupsMarques = arbreMarques.getGrupsMarques();
			if (grupsMarques != null) {
				for (int i = 0; i < grupsMarques.size(); i++) {

					GrupMarquesResponseViewModel grop = grupsMarques.get(i);
					List<MarcaResponseVieModel> llistaMarques = grop.getLlistaMarques();

					construirGrupMarques(llistaMarques);
				}
			}

		}
	}

	public boolean isPersonalMarksPF() {
		return personalMarksPF;
	}

	/**
	 * Returns the live map, so changes made by callers affect later reads.
	 */
	public HashMap<String, String> getRetroalimentacion() {
		return retroalimentacion;
	}

	public MarquesDocumentResponseViewModel getArbreMarques() {
		return arbreMarques;
	}

}
