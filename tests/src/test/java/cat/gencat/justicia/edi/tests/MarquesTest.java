/*
 * Checks the marks services against the ServidorEdiplus server: the marks tree filtered by name or
 * by code, the resolution of chosen marks from launch parameters, template data with MB and block
 * interpretation through DadesPlantillaDownload, and the number words of AppletUtils. The
 * DocumentMarks tests take their parameters from servidor.params("u1") and set idPlantilla 1001
 * before calling. perId and valors1 flatten the returned view models, so assertions can look up a
 * mark by id and read the first value of each resolved entry.
 */
package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertEquals;

import cat.gencat.justicia.edi.applet.operations.DadesPlantillaDownload;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.httpfiletransfer.client.DocumentMarks;
import es.caltelix.edi.model.GrupMarquesResponseViewModel;
import es.caltelix.edi.model.InterpretacioBlocResponseViewModel;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.MarquesDocumentResponseViewModel;
import es.caltelix.edi.model.ValorResolucioResponseViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/** Marks tree, resolution, template data and interpretation through DocumentMarks and DadesPlantillaDownload. */
public class MarquesTest {

	/**
	 * An instance-field Rule wraps each test method, and JUnit builds a new test instance per
	 * method, so each test gets its own ServidorEdiplus object.
	 */
	@Rule
	public ServidorEdiplus servidor = new ServidorEdiplus();

	/**
	 * Merges every group into one map keyed by mark id. An id found in two groups keeps the mark
	 * from the later group, so the map's size counts distinct ids.
	 */
	private static Map<String, MarcaResponseVieModel> perId(MarquesDocumentResponseViewModel vm) {
		Map<String, MarcaResponseVieModel> marques = new HashMap<String, MarcaResponseVieModel>();
		for (GrupMarquesResponseViewModel g : vm.getGrupsMarques()) {
			for (MarcaResponseVieModel m : g.getLlistaMarques()) {
				marques.put(m.getIdMarca(), m);
			}
		}
		return marques;
	}

	/**
	 * Keeps only valor1 of each resolution value, in the order the view model lists them.
	 */
	private static List<String> valors1(MarcaResponseVieModel m) {
		List<String> valors = new ArrayList<String>();
		for (ValorResolucioResponseViewModel v : m.getResolucio().getLlistaValors()) {
			valors.add(v.getValor1());
		}
		return valors;
	}

	@Test
	public void arbreFiltratIOrdenat() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("idPlantilla", "1001");
		AppletControllerRevised ac = new AppletControllerRevised(true, true, null);
		// Filters by the name "DESTINATARI", with a null code and the last argument "N"; exactly
		// one group is expected back.
		MarquesDocumentResponseViewModel filtrat = new DocumentMarks().obtenirArbreMarques(ac, ap, "DESTINATARI", null, "N").getRetornViewModel();
		assertEquals(1, filtrat.getGrupsMarques().size());
		GrupMarquesResponseViewModel grup = filtrat.getGrupsMarques().get(0);
		assertEquals("Destinataris", grup.getNomGrupMarques());
		// "Adreça" must come before "Nom", so these two checks test the order within the group,
		// not only that the marks are present.
		assertEquals("Adreça del destinatari", grup.getLlistaMarques().get(0).getNomMarca());
		assertEquals("Nom del destinatari", grup.getLlistaMarques().get(1).getNomMarca());

		// Filters by code "10" in mode "C". The set comparison checks only membership (eight ids,
		// without 104); the next line checks which mark comes first.
		MarquesDocumentResponseViewModel perCodi = new DocumentMarks().obtenirArbreMarques(ac, ap, null, "10", "C").getRetornViewModel();
		assertEquals(new HashSet<String>(Arrays.asList("101", "102", "103", "105", "106", "107", "108", "109")), perId(perCodi).keySet());
		assertEquals("101", perCodi.getGrupsMarques().get(0).getLlistaMarques().get(0).getIdMarca());
		assertEquals("5", perId(perCodi).get("109").getLlistaEstil().get(0).getIdEstil());
	}

	@Test
	public void resolucioAmbParametresIdiomaIDestinataris() throws Exception {
		AppletParams ap = servidor.params("u1");
		ap.set("idPlantilla", "1001");
		// CAS here makes mark 105 resolve to its Spanish text, while the CAT template in the next
		// test gives the Catalan one.
		ap.set("idiomaPlantDoc", "CAS");
		// codisParam and valorsParam are matched by position: ORGAN takes "Jutjat 3" and NUMPROC
		// takes "123/2024", which the assertions expect on marks 102 and 101.
		ap.set("codisParam", "ORGAN,NUMPROC");
		ap.set("valorsParam", "Jutjat 3,123/2024");
		// The assertions expect the recipient names (107) and addresses (108) at matching
		// positions, e.g. "Construccions Ter, SL" and "Av. del Ter 20" both at index 0.
		ap.set("destinatarisPE", "P2,P1");
		Map<String, MarcaResponseVieModel> m = perId(new DocumentMarks().recuperarResolucioMarques(new AppletControllerRevised(true, true, null), ap,
				new HashSet<String>(Arrays.asList("101", "102", "105", "107", "108", "112"))).getRetornViewModel());
		assertEquals(Arrays.asList("123/2024"), valors1(m.get("101")));
		assertEquals(Arrays.asList("Jutjat 3"), valors1(m.get("102")));
		assertEquals(Arrays.asList("Así lo mando y firmo."), valors1(m.get("105")));
		assertEquals(Arrays.asList("Construccions Ter, SL", "Maria Puig i Soler"), valors1(m.get("107")));
		assertEquals(Arrays.asList("Av. del Ter 20, 17190 Salt", "C. Major 1, 17001 Girona"), valors1(m.get("108")));
		// A mark that can't be resolved still comes back, with the flag "S". That is why the count
		// below is all six ids requested.
		assertEquals("S", m.get("112").getIndMarcaNoResolta());
		assertEquals(6, m.size());
	}

	@Test
	public void dadesDePlantillaIInterpretacioDeMarquesMBIBloc() throws Exception {
		String token = servidor.token("u1", 600);
		DadesPlantillaDownload d = new DadesPlantillaDownload(servidor.url());
		// The reply is a "###"-separated string whose field at index 2 is the template language;
		// that value drives both interpretation calls.
		String idioma = d.downloadDadesPlantilla("IJU", "1001", token).split("###")[2];
		assertEquals("CAT", idioma);
		assertEquals("Així ho mano i signo.", d.interpretarPrevisualitzarTipusMB(true, 15000, idioma, "IJU",
				new HashSet<String>(Arrays.asList("105")), token).getMarques().get(0).getTextMarca());
		List<String> blocs = new ArrayList<String>();
		// Two ids are requested, but only the first mark of the reply is read. Its blocks must be
		// 3001 then 3002, in that order.
		for (InterpretacioBlocResponseViewModel b : d.interpretarMarcaTipusBloc(15000, idioma, "IJU",
				new HashSet<String>(Arrays.asList("106", "105")), token).getMarques().get(0).getBlocsInterpretats()) {
			blocs.add(b.getIdGdo());
		}
		assertEquals(Arrays.asList("3001", "3002"), blocs);
	}

	/** The number words of BD and MB marks' styles 1 and 2. */
	@Test
	public void nombresEnLletresAmbUnIAmbVeinti() {
		// In Spanish, 21 before "mil" or "millones" takes the form "veintiún", 31 is written as
		// separate words ("treinta y un"), and 22002 adds "dos" after "mil".
		assertEquals("veintiún mil", AppletUtils.number2string(21000, "ESP", "M"));
		assertEquals("treinta y un mil", AppletUtils.number2string(31000, "ESP", "M"));
		assertEquals("veintiún millones", AppletUtils.number2string(21000000, "ESP", "M"));
		assertEquals("veintidós mil dos", AppletUtils.number2string(22002, "ESP", "M"));
		// In Catalan, 21 and 31 are hyphenated ("vint-i-un", "trenta-un") and are followed by
		// "mil" or "milions".
		assertEquals("vint-i-un mil", AppletUtils.number2string(21000, "CAT", "M"));
		assertEquals("trenta-un milions", AppletUtils.number2string(31000000, "CAT", "M"));
	}
}
