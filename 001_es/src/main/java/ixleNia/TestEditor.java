/*
 * Starts the document editor from a list of "key:=value" strings and shows it by calling init.
 * main takes the list from a JNLP file named in the first argument, or from arguments.txt in the
 * working directory when there are no arguments. If neither gives any lines, it uses the built-in
 * tra array instead. testStandar hands the final array to MainEditorJWS. The other static arrays
 * are ready-made parameter sets for other modules, built from shared constants so common entries
 * are defined once.
 */
package ixleNia;

import cat.gencat.justicia.edi.applet.lite.MainEditorLiteJWS;

import es.caltelix.edi.applet.MainEditorJWS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestEditor {
	/**
	 * Each constant is a whole array entry, key, ":=" and value, not just a value, so it can go
	 * straight into a parameter array.
	 */
	private static final String DOC_BASE_EJCATGDODES = "docBase:=ejcatgdodes";
	private static final String INFO_PROCEDIMENT_NUM = "infoProcedimentNum:=1";
	private static final String ES_PLANT_DOC = "esPlantDoc:=D";
	private static final String	IND_URGENCIA_N = "indUrgencia:=N";
	private static final String	IND_ORIGINAL_S = "indOriginal:=S";
	private static final String	IND_ORIGINAL_N = "indOriginal:=N";
	
	private static final String	CONSULTA_EDICIO = "consultaEdicio:=E";
	private static final String	VERSIONAT_N = "versionat:=N";
	private static final String	IDIOMA_PLANT_DOC = "idiomaPlantDoc:=CAT";
	private static final String PERFIL_E = "perfil:=E";
	/**
	 * Besides being used as an entry, this constant is split on ":=" in tra and traIniciTramit to
	 * reuse its value "20" as the last field of dadesPropietari.
	 */
	private static final String ID_UNITAT_20 = "idUnitat:=20";
	private static final String MODUL_TRA = "modul:=TRA";
	private static final String EDI_KEEP_ALIVE = "ediKeepAlive:=/TRA2/AppJava/javaWebStartEdi.do?reqCode=ediKeepAlive";
	private static final String ES_NOU_S = "esNou:=S";
	private static final String ES_NOU_N = "esNou:=N";
	/**
	 * The value after ":=" is empty, so the entry carries the key with no recipients.
	 */
	private static final String DESTINATARIS_PE = "destinatarisPE:=";
	private static final String USUARI_PROVA = "usuari:=TESTUSER";
	
	/**
	 * Lists thirteen placeholders. Every array that uses this constant supplies a valorsParam with
	 * thirteen values in the same order; in tra, for example, "CAT" is seventh, matching
	 * :CODI_IDIOMA.
	 */
	private static final String	CODIS_PARAM = "codisParam:=:ID_ASSUMPTE,:ID_TRAMIT,:ID_PROCEDIMENT,:CODI_AMBIT_JURIS,"
			+ ":CODI_TIPUS_UNITAT_FUN,:CODI_ESPECIALITAT,:CODI_IDIOMA,:ID_ORDRE_EXECUCIO,:ID_RESOLUCIO,"
			+ ":ID_INTERVINENT,:ID_COLABORA,:ID_DESTINATARI,:CODI_USUARI";
	private static final String TIPUS_PROPIETARI_PROC = "tipusPropietari:=PROC";
	private static final String	VALIDAR_PRE_DESAR = "validarPreDesar:=/TRA2/AppJava/javaWebStartEdi.do?reqCode=preValidarDesar";
	private static final String	ACCES_FUNC_T = "accesFunc:=T";
	/**
	 * The text before "@" is the button label. The part after it is an encoded string kept exactly
	 * as written.
	 */
	private static final String	BOTO1 = "boto1:=Consulta@L1RSQTIvQXBwSmF2YS9wcmltZXJhQ2l2aWxDb25zdWx0YURvY3VtZW50c0VESS5kbz9yZXFDb2RlPWNvbnN1bHRlc0VESSZub3VFZGk9Uw==";
	private static final String	BOTO2 = "boto2:=Docs. procediment@L1RSQTIvQXBwSmF2YS9wcmltZXJhQ2l2aWxDb25zdWx0YURvY3VtZW50c0VESS5kbz9wcm9jQWN0dWFsPVMmcmVxQ29kZT1pbml0Jm5vdUVkaT1T"; 
	
	private static final String	OPERACIO_APPLET_EDI = "operacioAppletEDI:=ACTION_CALL";
	private static final String	PATH_SERVIDOR = "pathServidor:=https://editor-test.example";

	/**
	 * Picks where the parameters come from, then always starts the editor exactly once, with
	 * either the parsed lines or the default set.
	 */
	public static void main(String[] args) {
		// Default parameter set, used whenever no source yields at least one line.
		String[] aProcesar = tra;
		List<String> parsedLines = new ArrayList<String>();
		// parseLinesFromFile fills the given list in place, so its result needs no assignment.
		if (args == null || args.length <= 0) { // Sin argumentos: se busca arguments.txt
			parseLinesFromFile(parsedLines);
		} else {
			// The returned list may replace parsedLines or be the same empty instance that was
			// passed in, depending on whether the JNLP was parsed.
			parsedLines = parseLinesFromArgs(args, parsedLines);
		}
		
		// The list is empty when arguments.txt is absent or empty, when JNLP parsing failed, or
		// when the JNLP has no argument elements. In all these cases the editor gets tra.
		if (parsedLines.isEmpty()) {
			System.out.println("ejecucion sin args"); 
			new TestEditor().testStandar(aProcesar);
		} else {
			// Because the array is sized exactly, toArray fills it and returns that same array.
			String[] params = new String[parsedLines.size()];
			params = parsedLines.toArray(params);
			System.out.println("Ejecucion con fichero.");
			new TestEditor().testStandar(params);
		}
	}
	
	/**
	 * Only args[0] is looked at; any further arguments are ignored. The suffix check is
	 * case-sensitive, so "x.JNLP" takes the exit branch. If parsing throws, the stack trace is
	 * printed and the empty list that was passed in is returned, so main falls back to tra. Any
	 * other name ends the process with status 1.
	 */
	private static List<String> parseLinesFromArgs(String[] args, List<String> parsedLines) {
		if(args[0].endsWith("jnlp")) {
			try {
				parsedLines = leerJNLP(args[0]);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("El fichero pasado como parametro debe ser un jnlp y encontrarse en la misma url que el ejecutable.");
			System.exit(1);
		}
		return parsedLines;
	}
	
	/**
	 * Looks only in the current working directory, and the name must match "arguments.txt"
	 * exactly. Any exception is caught and printed. That includes listFiles returning null when
	 * the directory cannot be listed. Lines are added to the caller's list only after the whole
	 * file has been read, so a read failure leaves the list empty.
	 */
	private static void parseLinesFromFile(List<String> parsedLines) {
		try {
			File file = null;
			File dir = new File("./");
			for (File f : dir.listFiles()) {
				if(f.getName().equals("arguments.txt")) {
					file = f;
					break;
				}
			}

			if (file != null) {
				// Leemos el contenido del fichero a una lista
				List<String> allLines = new ArrayList<>();
				System.out.println("... Leemos el contenido del fichero ...");
				// try-with-resources closes the Scanner, and with it the file, even if reading
				// throws.
				try (Scanner s = new Scanner(file)) {
					while (s.hasNextLine()) {
						allLines.add(s.nextLine());
					}
				}
				
				// Leemos todas las lineas de la lista
				for (String line : allLines) {
					// Strips CDATA markers so lines copied from a JNLP can be used as they are;
					// for example "<![CDATA[usuari:=X]]>" becomes "usuari:=X". The closing "]]>"
					// is removed only on lines that also contain the opening marker. Blank lines
					// are not skipped, so they become empty entries.
					if(line.contains("<![CDATA[")) {
						line = line.replace("<![CDATA[", "");
						line = line.replace("]]>", "");
					}
					parsedLines.add(line);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lee los elementos "argument" de un JNLP y devuelve una lista con su contenido.
	 * @param jnlpName archivo a leer.
	 * @return List lista de argumentos.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException 
	 */
	private static List<String> leerJNLP(String jnlpName) throws ParserConfigurationException, SAXException, IOException {
		System.out.println("=> PARSEAMOS JNL " + jnlpName);
		List<String> parsedLines = new ArrayList<String>();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature set, parsing throws SAXException on any document containing a DOCTYPE
		// declaration. If the parser does not support the feature, setFeature throws
		// ParserConfigurationException, and the caller treats that like any other parse failure.
		final String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
		factory.setFeature(FEATURE, true);
		
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document documento = builder.parse(new File(jnlpName));
		// Collects every "argument" element at any depth, in document order, so the order of the
		// entries follows the file.
		NodeList listaNodos = documento.getElementsByTagName("argument");
		for(int i = 0 ; i < listaNodos.getLength() ; i++)
		{
			Node nodo = listaNodos.item(i);
			// getTextContent returns the text of the element, including CDATA content without its
			// markers. That is why this path needs none of the manual stripping done for
			// arguments.txt.
			parsedLines.add(nodo.getTextContent());
		}

		return parsedLines;
	}


	/**
	 * Builds the editor with the final parameter array and calls init to start it.
	 */
	private void testStandar(String[] params) {
		MainEditorJWS applet = new MainEditorJWS(params);
		applet.init();
	}
	
	/**
	 * Default set. Its dadesPropietari evaluates to "1#2021#ABS#1#20", using the unit value taken
	 * from ID_UNITAT_20. This array holds its own literal pathServidor entry rather than
	 * PATH_SERVIDOR.
	 */
	static String[] tra = {
			DOC_BASE_EJCATGDODES,
			INFO_PROCEDIMENT_NUM,
			"titolDocument:=DIL. ORD. RECEPCIÃ“ DEMANDA AMB/SENSE DEFECTE ESMENABLE/NO ESMENABLE",
			ES_PLANT_DOC,
			"infoProcedimentTipus:=AbstenciÃ³ / RecusaciÃ³ jutges",
			"infoTitolDocument:=DIL. ORD. RECEPCIÃ“ DEMANDA AMB/SENSE DEFECTE ESMENABLE/NO ESMENABLE",
			"infoProcedimentSeccio:=VRA",
			"dadesPropietari:=1#2021#ABS#1#"+ID_UNITAT_20.split(":=")[1],
			IND_URGENCIA_N,
			IND_ORIGINAL_N,
			CONSULTA_EDICIO,
			VERSIONAT_N,
			IDIOMA_PLANT_DOC,
			PERFIL_E,
			ID_UNITAT_20,
			MODUL_TRA,
			EDI_KEEP_ALIVE,
			"idPlantilla:=0f4243800b8ccd",
			ES_NOU_S,
			DESTINATARIS_PE,
			USUARI_PROVA,
			"infoTramitNum:=100000",
			"documentsEdi:=Nzg4MCMjIzE5IyMjMSMjIzY1ODcub2R0IyMjMjcwODE4NzUjIyNDQVQjIyNHIyMjRElMLiBPUkQuIFJFQ0VQQ0kmT2FjdXRlOyBERU1BTkRBIEFNQi9TRU5TRSBERUZFQ1RFIEVTTUVOQUJMRS9OTyBFU01FTkFCTEU=",
			"infoProcedimentAny:=2021",
			CODIS_PARAM,
			"infoTramitDescripcio:=IncoaciÃ³ del procediment",
			TIPUS_PROPIETARI_PROC,
			VALIDAR_PRE_DESAR,
			ACCES_FUNC_T,
			"valorsParam:=9457,19,7880,1,42,*,CAT,1,-1,-1,-1,-1,TESTUSER",
			"infoIdPlantilla:=27081875",
			BOTO1,
			"nomFitxer:=6587.odt",
			BOTO2,
			"pathServidor:=https://editor-alt.example",
			"cookie:=ZXN0YXRNZW51PXZpc2libGU7SlNFU1NJT05JRD1TMXhacGVoVVBudFRfUHU1cWoyNlVJd1VZOHV5dlYya2JVek55OW9iNndIbVBmd3Zza1pnITE0MjMyMjE4ODE7VVNVQVJJPTAwMDAwNzM2VDtjb29raWVTU089V2tOeWM5ODhVQ0tOUDRWSE1UamlOWlpPdS1sSTBwUlRONG9ia2pQc2pfSkVyaGdvWU1oRXFHNFktLVdWdHhTeTtKU0VTU0lPTklEX09SRz1ETVpacGp4aGFBeWZWdlpQU3N6NG9zYVpMNWhUcGVIY0VxeEZLS2tGRGwtdVhUbXVLLVd3ITI4OTU2MTg0MTtjb29raWVNTEVPUkc9TzI1dlpHVXhNREE9O2Nvb2tpZU1MRVBPUj1Pdz09O0pTRVNTSU9OSURfVFJBPXRzRlpwbHBQRXZvM3lpNkpPODF0WUVuR0lTX2J3b3k5QnFObnNWZkMwQzhiYkV3TFNuTDMhMjg5NTYxODQxO2Nvb2tpZU1MRVRSQT1NREV3TURzd01UQXg=",
			OPERACIO_APPLET_EDI,
			"urlCallback:=/TRA2/AppJava/javaWebStartEdi.do?reqCode=generacioDocumentGeneral",
			"callbackParameters:=indUrgencia,documentsEdi"
	};

	/**
	 * The literal unit 428 here matches the last field of dadesPropietari, in the same way tra
	 * reuses "20".
	 */
	static String[] contencioso = {
			DOC_BASE_EJCATGDODES,
			INFO_PROCEDIMENT_NUM,
			"titolDocument:=DECR. APROVA TAX COSTES NO IMPUGN. AMB/SENSE LIQ. INTER. (244.3 i 714)",
			ES_PLANT_DOC,
			"infoProcedimentTipus:=Procediment abreujat",
			"infoTitolDocument:=DECR. APROVA TAX COSTES NO IMPUGN. AMB/SENSE LIQ. INTER. (244.3 i 714)",
			"infoProcedimentSeccio:=B",
			"dadesPropietari:=1#2018#PAB#1#428",
			IND_URGENCIA_N,
			IND_ORIGINAL_N,
			CONSULTA_EDICIO,
			VERSIONAT_N,
			IDIOMA_PLANT_DOC,
			PERFIL_E,
			"idUnitat:=428",
			MODUL_TRA,
			EDI_KEEP_ALIVE,
			"idPlantilla:=0f4243800bbb4d",
			ES_NOU_S,
			DESTINATARIS_PE,
			USUARI_PROVA,
			"infoTramitNum:=926060",
			"documentsEdi:=NTk4MSMjIzMjIyMxIyMjNjMxMC5vZHQjIyMyNzAxNDI1MCMjI0NBVCMjI0cjIyNERUNSLiBBUFJPVkEgVEFYIENPU1RFUyBOTyBJTVBVR04uIEFNQi9TRU5TRSBMSVEuIElOVEVSLiAoMjQ0LjMgaSA3MTQp",
			"infoProcedimentAny:=2018",
			CODIS_PARAM,
			"infoTramitDescripcio:=244.3 Aprova taxaciÃ³ costes amb/sense liq interessos",
			TIPUS_PROPIETARI_PROC,
			VALIDAR_PRE_DESAR,
			ACCES_FUNC_T,
			"valorsParam:=7325,3,5981,3,45,*,CAT,1,-1,-1,-1,-1,TESTUSER",
			"infoIdPlantilla:=27014250",
			"boto1:=Consulta@L1RSQTIvQXBwSmF2YS9jb250ZW5jaW9zQ29uc3VsdGFEb2N1bWVudHNFREkuZG8/cmVxQ29kZT1jb25zdWx0ZXNFREkmbm91RWRpPVM=",
			"nomFitxer:=6310.odt",
			"boto2:=Docs. procediment@L1RSQTIvQXBwSmF2YS9jb250ZW5jaW9zQ29uc3VsdGFEb2N1bWVudHNFREkuZG8/cHJvY0FjdHVhbD1TJnJlcUNvZGU9aW5pdCZub3VFZGk9Uw==",
			PATH_SERVIDOR,
			"cookie:=ZXN0YXRNZW51PXZpc2libGU7SlNFU1NJT05JRD1vRWdKLWROa3pxZzBEa0R3N1lTR1pSbjBHMFpzS1d3OVgtV3RHMy1fWVdrM1g0R0cwYUJtITE0NjgwMjgxNjg7SlNFU1NJT05JRF9PUkc9ZkFVSi1nWEhFaE52MlhONFJDOXdmbjJxWnhwU2h5NHpxbnJQbjlSVXZmb1dOazkwaUhpeiE2MTg5MjMyNjtjb29raWVNTEVPUkc9TzI1dlpHVXhNREE9O2Nvb2tpZU1MRVBPUj1Pdz09O0pTRVNTSU9OSURfVFJBPXQ1RUotalFEcm00SlBrcVNZSDRWa2hiakVFQWEwTlBfUS1GbnBGNGJHS0EtbXBiTll4cDAhNjE4OTIzMjY7Y29va2llTUxFVFJBPU1ERXdNRHN3TVRBeDtjb29raWVTU089V2tOeWM5ODhVQ0l6ZlFhMWp2SXo5YVhkSlE1THZ4aERiWkVmZHdQb0s4MUZGYzk1WUNLbnczSkYwZ2RtSm9wZw==",
			OPERACIO_APPLET_EDI,
			"urlCallback:=/TRA2/AppJava/javaWebStartEdi.do?reqCode=generacioDocumentGeneral",
			"callbackParameters:=indUrgencia,documentsEdi"
	};
	
	/**
	 * Uses its own codisParam with three placeholders separated by ", " and a valorsParam with
	 * three values in the same order. Its callback, pre-save validation and keep-alive entries all
	 * point to one server-relative page.
	 */
	static String[] imlc = {
			"perfil:=E",
			"accesFunc:=T",
			CONSULTA_EDICIO,
			"usuari:=UVFIMETGE",
			"idUnitat:=50281",
			VERSIONAT_N,
			DOC_BASE_EJCATGDODES,
			"modul:=IML",
			"idDocument:=0f42438009025a",
			"idPlantilla:=0f424380092069",
			IDIOMA_PLANT_DOC,
			ES_PLANT_DOC,
			ES_NOU_N,
			"codisParam:=:ID_ACTUACIO, :ID_INFORME, :CODI_IDIOMA",
			"valorsParam:=4733, 2267, CAT",
			"pathServidor:=https://editor-test.example/",
			"tipusPropietari:=PROC",
			"dadesPropietari:=000242#2019#AA#1#50281",
			"infoIdPlantilla:=18000890",
			"idInforme:=2267",
			"cookie:=SlNFU1NJT05JRD1acDg0YUUtQWJobkZ4OXNnYzEyU2lDNUE4ZHFXVlF3RHdJOHNIQ2FXSFpMdUdUT0JXWkQzITE3NDQzODA0MjY7VVNVQVJJPTQxMjg1MzM2WjtKU0VTU0lPTklEX09SRz1mYUE0YUR4QzlHdnp1TFhHU0V1VFctTDVjMjBybFVWWVh4MVA1ZjF5UHZqd0otQ1R0R29OITk2MzQ3NTE0ODtjb29raWVNTEVPUkc9TzI1dlpHVXhNREE9O2Nvb2tpZU1MRVBPUj1Pdz09O2Nvb2tpZVNTTz1xQkwxRVpPQi1YdzBBZ0YxVVptUW5EYnNPMUVVQUVRYVBjQ1VvTTJxd3FPSFJUNWZ6SmNBWXNlaDBiZDUzbUU4Ow==",
			OPERACIO_APPLET_EDI,
			"urlCallback:=/IMLCFC/AppJava/views/callbackEDI/callbackEDI.xhtml",
			"validarPreDesar:=/IMLCFC/AppJava/views/callbackEDI/callbackEDI.xhtml?validarPreDesar=S",
			"callbackParameters:=idInforme, nomFitxer",
			"ediKeepAlive:=/IMLCFC/AppJava/views/callbackEDI/callbackEDI.xhtml?ediKeepAlive=S"
	};
	
	/**
	 * Four placeholders in codisParam line up with the four values in valorsParam. idTramitReqDoc,
	 * named in callbackParameters, is also supplied as its own entry.
	 */
	static String[] grp = {
			DOC_BASE_EJCATGDODES,
			"esPlantDoc:=D",
			"dadesPropietari:=90#2020#DIP#1#294",
			"indUrgencia:=N",
			"indOriginal:=S",
			CONSULTA_EDICIO,
			VERSIONAT_N,
			IDIOMA_PLANT_DOC,
			"idUnitat:=294",
			PERFIL_E,
			"metodeRetornExport:=resultatExportDocumentum",
			"modul:=GRP",
			"idRequeriment:=null",
			"idDocument:=",
			"idPlantilla:=0f424380098d41",
			"esNou:=S",
			"usuari:=TESTUSER2",
			"urlCallback:=/GRP/AppJava/pestanyaDocumentsRequeriment.do?reqCode=callbackJWS",
			"codisParam:=:ID_UNITAT_GRP,:ID_ENTITAT_REQUERIMENT_GRP,:ID_REQUERIMENT_GRP,:CODI_IDIOMA_GRP",
			"metodeRetorn:=resultatDocumentum",
			"cookie:=ZXN0YXRNZW51PXZpc2libGU7SlNFU1NJT05JRD1FZHFubGNLeW5heFp1MkFrNWVVd1dLeTZ4OTNEVjdrUDI2LUVNX1hsaE9Yakw1RkdXWHpmIS0xMTQ1MTk2MTM1O1VTVUFSST00Nzc3NDg2MEw7Y29va2llU1NPPW1rcmpWZkhIUTdEQVFaOVVSVDNwWW1VSHpZUDFDV1p6MHRxVk4yZEs3WlNlckFfQ0IzVVY1ZztKU0VTU0lPTklEX09SRz1ncjJubHVZZXRzM2Y0b2FJM3YteXNJZ1VUMUplWnZkdUEwNENJTEI3cVZ2RjVEeVF4VXlNITE1MTA3MjAzNjc7Y29va2llTUxFT1JHPU8yNXZaR1V4TURBPTtjb29raWVNTEVQT1I9T3c9PTtjb29raWVNTEVHRUY9TzI1dlpHVXhNREE9O2Nvb2tpZU1MRUdSUD1PMjV2WkdVd01qQXc7",
			"tipusPropietari:=PROC" ,
			"accesFunc:=T",
			"valorsParam:=294,2121,1773,CAT",
			"callbackParameters:=idTramitReqDoc",
			"idTramitReqDoc:=3570",
			OPERACIO_APPLET_EDI,
			"nomFitxer:=IdDoc_3570.odt",
			"pathServidor:=https://editor-test.example"
	};
	
	/**
	 * The four ids in intervinentsList appear again in destinatarisPE with an "I_" prefix. They
	 * also appear as the tenth valorsParam value, at the :ID_INTERVINENT position. There the Java
	 * literal "\\[" yields the characters "\[", so the value is the ids joined by "$" between
	 * escaped brackets. dadesPropietari evaluates to "1#2019#VRB#1#20".
	 */
	static String[] traIniciTramit = {
			DOC_BASE_EJCATGDODES,
			INFO_PROCEDIMENT_NUM,
			"titolDocument:=CÃˆD. NOT. ADMISSIÃ“ DEMANDA EXECUTIVA (152.3 LEC)",
			ES_PLANT_DOC,
			"infoProcedimentTipus:=Judici verbal (250.2) (VRB)",
			"infoProcedimentSeccio:=SJD",
			"infoTitolDocument:=CÃˆD. NOT. ADMISSIÃ“ DEMANDA EXECUTIVA (152.3 LEC)",
			"dadesPropietari:=1#2019#VRB#1#"+ID_UNITAT_20.split(":=")[1],
			"intervinentsList:=17686,12635,17688,12634",
			IND_URGENCIA_N,
			IND_ORIGINAL_N,
			CONSULTA_EDICIO,
			VERSIONAT_N,
			IDIOMA_PLANT_DOC,
			PERFIL_E,
			ID_UNITAT_20,
			MODUL_TRA,
			EDI_KEEP_ALIVE,
			"idPlantilla:=0f4241802ec26d",
			ES_NOU_S,
			"destinatarisPE:=I_17686,I_12635,I_17688,I_12634",
			USUARI_PROVA,
			"infoTramitNum:=777010",
			"documentsEdi:=NzE4NiMjIzEwNCMjIzEjIyM2MDIzLm9kdCMjIzI3MDkxMTAwIyMjQ0FUIyMjUCMjI0MmRWdyYXZlO0QuIE5PVC4gQURNSVNTSSZPYWN1dGU7IERFTUFOREEgRVhFQ1VUSVZBICgxNTIuMyBMRUMp",
			"infoProcedimentAny:=2019",
			CODIS_PARAM,
			"infoTramitDescripcio:=Actes comunicaciÃ³ i models generals pel despatx d'execuciÃ³",
			"collaboradorsList:=",
			TIPUS_PROPIETARI_PROC,
			VALIDAR_PRE_DESAR,
			ACCES_FUNC_T,
			"valorsParam:=8567,104,7186,1,42,*,CAT,1,-1,\\[$17686$12635$17688$12634\\],-1,-1,TESTUSER",
			"infoIdPlantilla:=27091100",
			BOTO1,
			"nomFitxer:=6023.odt",
			BOTO2,
			PATH_SERVIDOR,
			"cookie:=ZXN0YXRNZW51PXZpc2libGU7SlNFU1NJT05JRD1UamZUZkhDX05kd2lHMGZJUXE1eGF0VE5nRUVtTkM0QWJ1cGNvVHNQRWtNQlV2RzY5NnZZITE4MjE5MjA0Nzg7VVNVQVJJPTAwMDAwNzM2VDtjb29raWVTU089WGozYnl6YXB1T1piYS1JREVRd3ZLamlDaFJPSGlhM0tqMlhiRno4dWRyVnByaU5McVpoSXI1LXB6QTdnMFM3SztKU0VTU0lPTklEX09SRz11clhUZk5HeERHOElBczdaV1VtekFzSnBmdzdHTHhRNkkzejZ2aFMwWW5xTEJYVjBIR0FXIS00MDQ2NTM5Mjg7Y29va2llTUxFT1JHPU8yNXZaR1V4TURBPTtjb29raWVNTEVQT1I9T3c9PTtKU0VTU0lPTklEX1RSQT04aFBUZlBSTF9oSno4R24tNnpLOWJIQ0JDVmgzWEx3UkZlTzdzME5LYWtRRXkzQ2NudGJKIS00MDQ2NTM5Mjg7Y29va2llTUxFVFJBPU1ERXdNRHN3TVRBeA==",
			OPERACIO_APPLET_EDI,
			"urlCallback:=/TRA2/AppJava/javaWebStartEdi.do?reqCode=generacioDocumentGeneralCopiesPersonals",
			"callbackParameters:=intervinentsList,collaboradorsList,destinatarisList,indUrgencia,documentsEdi"
	};
	
	// Lletrat cita a vista parts/testimonis/perits
	static String[] traImpresion = {
			DOC_BASE_EJCATGDODES,
			INFO_PROCEDIMENT_NUM,
			"titolDocument:=CÃˆD. GRAL. 1a/2a CITACIÃ“ TESTIMONI  (292 LEC) - A Aa",
			ES_PLANT_DOC,
			"infoProcedimentTipus:=Judici verbal (250.2) (VRB)",
			"infoProcedimentSeccio:=016",
			"infoTitolDocument:=CÃˆD. GRAL. 1a/2a CITACIÃ“ TESTIMONI  (292 LEC)",
			IND_ORIGINAL_S,
			"codiEspecialitat:=*",
			CONSULTA_EDICIO,
			VERSIONAT_N,
			IDIOMA_PLANT_DOC,
			ID_UNITAT_20,
			PERFIL_E,
			MODUL_TRA,
			"idDocument:=0f42438009499d",
			EDI_KEEP_ALIVE,
			"idPlantilla:=0f4241802ead68",
			ES_NOU_N,
			"infoProcedimentCodi:=VRB",
			DESTINATARIS_PE,
			USUARI_PROVA,
			"infoTramitNum:=401050",
			"infoProcedimentAny:=2019",
			"codisParam:=:ID_ASSUMPTE,:ID_TRAMIT,:ID_PROCEDIMENT,:CODI_AMBIT_JURIS,:CODI_TIPUS_UNITAT_FUN,:CODI_ESPECIALITAT,:CODI_IDIOMA,:ID_ORDRE_EXECUCIO,:ID_RESOLUCIO,:ID_INTERVINENT,:ID_COLABORA,:CODI_USUARI",
			"infoTramitDescripcio:=Lletrat cita a vista parts/testimonis/perits",
			"valorsParam:=8567,99,7186,1,42,*,CAT,4,-1,-1,-1,TESTUSER",
			ACCES_FUNC_T,
			"infoIdPlantilla:=27020600",
			BOTO1,
			BOTO2,
			PATH_SERVIDOR,
			"cookie:=ZXN0YXRNZW51PXZpc2libGU7VVNVQVJJPTAwMDAwNzM2VDtjb29raWVTU089V2tOeWM5ODhVQ0twdnZ1Z2szSTZXWEpCNlFCd2dRMDNTbTd2YXpmZmZ4TEVGdFptVjhBTk9SUTNwTk51Mm9MUztjb29raWVNTEVPUkc9TzI1dlpHVXhNREE9O2Nvb2tpZU1MRVBPUj1Pdz09O2Nvb2tpZU1MRVRSQT1NREV3TURzd01UQXg7SlNFU1NJT05JRD1yalRGTVJKREI2R2FyQUFVeENEeTlPeDNGZzIydzdWQWJqN2F0THdoQnUyaEN0QUxrcWx4ITE4NTg0ODA4OTU="
	};
	
	/**
	 * Unlike the other sets, this one uses esPlantDoc "P" instead of "D" and consultaEdicio "I"
	 * instead of the shared "E". Its idUnitat and modul values are both "IJU".
	 */
	static String[] plantilla = {
			DOC_BASE_EJCATGDODES,
			ES_NOU_N,
			"titolDocument:=Prova IJU EDICIÃ“ MARQUES",
			"esPlantDoc:=P",
			USUARI_PROVA,
			"infoTitolDocument:=Prova IJU EDICIÃ“ MARQUES",
			"cookie:=ZXN0YXRNZW51PXZpc2libGU7SlNFU1NJT05JRD1nb29IT21wOW92WG1ZbGtSQUswTDVJWklwUF9YaERpVUhNYWV1ZXVRY1Y5aDNuNnBpZ25rITYzMzI0NDA5MTtVU1VBUkk9MDAwMDA3MzZUO2Nvb2tpZVNTTz1Xa055Yzk4OFVDS2FSVXJFYWxmSE51ZjZ2N2I1czNTQl9NQTBveC1xbTlNZ01vSElndzhNQjdIdnJHeTJ2Sl9DO0pTRVNTSU9OSURfT1JHPV9CQUhOOENpRHR4R3MyOWJWemctMWc2V2dPazlySFVaVGJXUGhfdFNBd2FmMU9fUGM4VDchNjMzMjQ0MDkxO2Nvb2tpZU1MRU9SRz1PMjV2WkdVeE1EQT07Y29va2llTUxFUE9SPU93PT07SlNFU1NJT05JRF9UUkE9WWpRSE4tMGV3ZlBEb1dueUlUQm44RFdaYjNNSDVuN0ZwNlI0QzQyODAwd2lkbjdKcmtsOSE2MzMyNDQwOTE7Y29va2llTUxFVFJBPU1ERXdNRHN3TVRBeDtjb29raWVNTEVJSlU9Ym05a1pUTXdNRHR1YjJSbE16RXc7",
			IND_ORIGINAL_S,
			"consultaEdicio:=I",
			ACCES_FUNC_T,
			VERSIONAT_N,
			IDIOMA_PLANT_DOC,
			"idUnitat:=IJU",
			PERFIL_E,
			"infoIdPlantilla:=9",
			"modul:=IJU",
			PATH_SERVIDOR,
			"idPlantilla:=0f424180824158"
	};
	
/**
 * Starts the lite editor with only three entries: server path, user code and a request id. It is
 * built and started the same way testStandar does it for the full editor.
 */
private void testLittleApplet() {
	String[] args = new String[]{ 
			"pathServidor:=https://editor-test.example",  			
			"codiUsuari:=GCSNFR0102", 		
			"idPeticioSSE:=8ab1008269725ffc01697656bea10006" 
	};
	MainEditorLiteJWS applet = new MainEditorLiteJWS(args);
	applet.init();
}

}
