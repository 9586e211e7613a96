/*
 * Replaces mark fields in an OpenOffice text document with content resolved by the server. Each
 * public action enumerates the document's text fields and takes the mark id after the first
 * underscore of every dependent field's master name. It sends the deduplicated ids in one
 * DadesPlantillaDownload request, then enumerates the fields again and hands each one to the
 * matching replacement. Block marks (BA, BN, B1, BJ prefixes) receive downloaded documents and MB
 * marks receive text. Every replacement is inserted just before the field, framed by grey labelled
 * separator paragraphs, and the field is then disposed. Interpretation and preview differ only in
 * the server call and the log wording.
 */
package cat.gencat.justicia.edi.applet.openoffice;

import cat.gencat.justicia.edi.applet.operations.DadesPlantillaDownload;
import cat.gencat.justicia.edi.applet.operations.PrinterDownload;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.awt.FontSlant;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.lang.XComponent;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.model.InterpretacioBlocResponseViewModel;
import es.caltelix.edi.model.InterpretacioMarcaBlocResponseViewModel;
import es.caltelix.edi.model.InterpretacioMarcaMBResponseViewModel;
import es.caltelix.edi.model.InterpretacioMarquesBlocResponseViewModel;
import es.caltelix.edi.model.InterpretacioMarquesMBResponseViewModel;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppletInterpretacio {
	
	/**
	 * Server location used to build both DadesPlantillaDownload and PrinterDownload.
	 */
	private String pathServidor;
	private String codiModul;
	/**
	 * docBase, idUnitat and codiUsuari are passed only to PrinterDownload when block documents are
	 * downloaded.
	 */
	private String docBase;
	private String idUnitat;
	private String codiUsuari;
	/**
	 * Sent with every server request, both the mark resolution and the block document downloads.
	 */
	private String token;
	
	public AppletInterpretacio(String pathServidor, String codiModul, String docBase, String idUnitat, String codiUsuari, String token) {
		this.pathServidor = pathServidor;
		this.codiModul = codiModul;
		this.docBase = docBase;
		this.idUnitat = idUnitat;
		this.codiUsuari = codiUsuari;
		this.token = token;
	}
	
	/**
	 * True for block-mark names; MB names are matched separately with startsWith("MB"). Only the
	 * prefix is checked, and callers then expect an underscore before the id.
	 */
	private boolean nameStartCheck(String name) {
		return name.startsWith("BA") || name.startsWith("BN") || name.startsWith("B1") || name.startsWith("BJ");
	}
	
	/**
	 * Handles one field of the second enumeration. If its master is a block mark with a Content
	 * property, every entry of retorn whose id equals the field's id is replaced into the
	 * document. Exceptions during a replacement are logged as errorMessage followed by the id and
	 * then swallowed, so the caller keeps walking the remaining fields. Errors raised before that,
	 * such as reading the master properties, propagate.
	 */
	private void interpretacioMarcaBloc(Object field, InterpretacioMarquesBlocResponseViewModel retorn, String errorMessage) throws Exception {
		XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, field);
		if (dependentTextField == null) {
			return; // a field that is no dependent field (e.g. a metadata field) is no mark
		}
		XPropertySet propertySet = dependentTextField.getTextFieldMaster();
		String name = String.valueOf(propertySet.getPropertyValue("Name"));
		// Masters without Content are left untouched; the content read here is only shown in the
		// separator labels.
		if (propertySet.getPropertySetInfo().hasPropertyByName("Content")) {
			String content = String.valueOf(propertySet.getPropertyValue("Content"));
			if (nameStartCheck(name)) {
				// Example: "BA_42" and "BA_42_x" both yield the id "42", which must equal a
				// server-returned id exactly.
				String[] splitName = name.split("_");
				String idMarca = splitName[1];
				for (InterpretacioMarcaBlocResponseViewModel marcaBloc : retorn.getMarques()) {
					if (marcaBloc.getIdMarca().equals(idMarca)) {
						try {
							interpretarMarcaBloc(idMarca, content, marcaBloc, dependentTextField);
						} catch (Exception e) {
							AppletLogger.error(errorMessage + idMarca);
							AppletLogger.error(e.getMessage(), e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the collect, request and replace cycle three times. Each pass re-enumerates the fields,
	 * and replaced fields are disposed, so a later pass sees only marks that were left over or
	 * brought in by inserted block documents. A pass that finds no marks sends no request.
	 */
	public void interpretacioMarquesBlocAction(String codiIdioma, XComponent xComponent) throws Exception {
		for (short i = 0; i < 3; i++) {
			// Fields that are no XDependentTextField (e.g. metadata fields) are no marks and are skipped.
			XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
			XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
			XEnumeration enumeration = xEnumeratedFields.createEnumeration();
			// A set, so ten fields carrying id 42 put a single id into the request.
			Set<String> setMarques = new HashSet<String>();
			while (enumeration.hasMoreElements()) {
				Object field = enumeration.nextElement();
				XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, field);
				if (dependentTextField == null) {
					continue;
				}
				XPropertySet propertySet = dependentTextField.getTextFieldMaster();
				String name = String.valueOf(propertySet.getPropertyValue("Name"));
				if (nameStartCheck(name)) {
					String[] splitName = name.split("_");
					String idMarca = splitName[1];
					setMarques.add(idMarca);
				}
			}
			if (setMarques.size() > 0) {
				DadesPlantillaDownload dpd = new DadesPlantillaDownload(pathServidor);
				
				// One request resolves all collected ids; the response's marks are matched back to
				// fields by id.
				InterpretacioMarquesBlocResponseViewModel retorn = dpd.interpretarMarcaTipusBloc(15000, codiIdioma, codiModul, setMarques, token);
				// An XEnumeration can be walked only once, so a fresh one is created to visit the
				// fields again for replacement.
				xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
				xEnumeratedFields = xTextFieldsSupplier.getTextFields();
				enumeration = xEnumeratedFields.createEnumeration();
				while (enumeration.hasMoreElements()) {
					Object field = enumeration.nextElement();
					// Log prefix; interpretacioMarcaBloc appends the failing mark id.
					String errorMessage = "No ha estat possible interpretar la marca bloc: ";
					interpretacioMarcaBloc(field, retorn, errorMessage);
				}
			}
		}
	}
	
	/**
	 * MB counterpart of interpretacioMarcaBloc: it matches "MB" names, replaces them with
	 * interpretarMarcaMB, and on failure logs a fixed message and continues.
	 */
	private void interpretarMarquesMB(Object field, InterpretacioMarquesMBResponseViewModel retorn) throws Exception {
		XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, field);
		if (dependentTextField == null) {
			return; // a field that is no dependent field (e.g. a metadata field) is no mark
		}
		XPropertySet propertySet = dependentTextField.getTextFieldMaster();
		String name = String.valueOf(propertySet.getPropertyValue("Name"));
		if (propertySet.getPropertySetInfo().hasPropertyByName("Content")) {
			String content = String.valueOf(propertySet.getPropertyValue("Content"));
			if (name.startsWith("MB")) {
				String[] splitName = name.split("_");
				String idMarca = splitName[1];
				for (InterpretacioMarcaMBResponseViewModel marcaMB : retorn.getMarques()) {
					if (marcaMB.getIdMarca().equals(idMarca)) {
						try {
							interpretarMarcaMB(idMarca, content, marcaMB, dependentTextField);
						} catch (Exception e) {
							AppletLogger.error("No ha estat possible interpretar la marca MB: " + idMarca);
							AppletLogger.error(e.getMessage(), e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A single pass, unlike the block actions: collects MB ids, resolves them with
	 * interpretarPrevisualitzarTipusMB passing true, and replaces the matching fields.
	 */
	public void interpretacioMarquesMB(String codiIdioma, XComponent xComponent) throws Exception {
		XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
		XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
		XEnumeration enumeration = xEnumeratedFields.createEnumeration();
		Set<String> setMarques = new HashSet<String>();
		while (enumeration.hasMoreElements()) {
			Object field = enumeration.nextElement();
			XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, field);
			if (dependentTextField == null) {
				continue;
			}
			XPropertySet propertySet = dependentTextField.getTextFieldMaster();
			String name = (String) propertySet.getPropertyValue("Name");
			if (name.startsWith("MB")) {
				String[] splitName = name.split("_");
				String idMarca = splitName[1];
				setMarques.add(idMarca);
			}
		}
		// Without MB marks no request is sent and the document stays unchanged.
		if (setMarques.size() > 0) {
			DadesPlantillaDownload dpd = new DadesPlantillaDownload(pathServidor);
			InterpretacioMarquesMBResponseViewModel retorn = dpd.interpretarPrevisualitzarTipusMB(true, 15000, codiIdioma, codiModul, setMarques, token);
			xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
			xEnumeratedFields = xTextFieldsSupplier.getTextFields();
			enumeration = xEnumeratedFields.createEnumeration();
			while (enumeration.hasMoreElements()) {
				Object field = enumeration.nextElement();
				interpretarMarquesMB(field, retorn);
			}
		}
		
	}
	
	/**
	 * Same three-pass flow as interpretacioMarquesBlocAction, but resolves blocks through
	 * previsualitzarMarcaTipusBloc and logs with the preview message.
	 */
	public void previsualitzarMarquesBlocAction(String codiIdioma, XComponent xComponent) throws Exception {
		for (short i = 0; i < 3; i++) {
			XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
			XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
			XEnumeration enumeration = xEnumeratedFields.createEnumeration();
			Set<String> setMarques = new HashSet<String>();
			while (enumeration.hasMoreElements()) {
				Object field = enumeration.nextElement();
				XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, field);
				if (dependentTextField == null) {
					continue;
				}
				XPropertySet propertySet = dependentTextField.getTextFieldMaster();
				String name = String.valueOf(propertySet.getPropertyValue("Name"));
				if (nameStartCheck(name)) {
					String[] splitName = name.split("_");
					String idMarca = splitName[1];
					setMarques.add(idMarca);
				}
			}
			if (setMarques.size() > 0) {
				DadesPlantillaDownload dpd = new DadesPlantillaDownload(pathServidor);
				
				InterpretacioMarquesBlocResponseViewModel retorn = dpd.previsualitzarMarcaTipusBloc(15000, codiIdioma, codiModul, setMarques, token);
				xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
				xEnumeratedFields = xTextFieldsSupplier.getTextFields();
				enumeration = xEnumeratedFields.createEnumeration();
				while (enumeration.hasMoreElements()) {
					Object field = enumeration.nextElement();
					String errorMessage = "No ha estat possible previsualitzar la marca bloc: ";
					interpretacioMarcaBloc(field, retorn, errorMessage);
				}
			}
		}
	}
	
	/**
	 * Identical to interpretacioMarquesMB, except that interpretarPrevisualitzarTipusMB receives
	 * false instead of true.
	 */
	public void previsualitzacioMarquesMB(String codiIdioma, XComponent xComponent) throws Exception {
		XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
		XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
		XEnumeration enumeration = xEnumeratedFields.createEnumeration();
		Set<String> setMarques = new HashSet<String>();
		while (enumeration.hasMoreElements()) {
			Object field = enumeration.nextElement();
			XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, field);
			if (dependentTextField == null) {
				continue;
			}
			XPropertySet propertySet = dependentTextField.getTextFieldMaster();
			String name = (String) propertySet.getPropertyValue("Name");
			if (name.startsWith("MB")) {
				String[] splitName = name.split("_");
				String idMarca = splitName[1];
				setMarques.add(idMarca);
			}
		}
		if (setMarques.size() > 0) {
			DadesPlantillaDownload dpd = new DadesPlantillaDownload(pathServidor);
			InterpretacioMarquesMBResponseViewModel retorn = dpd.interpretarPrevisualitzarTipusMB(false, 15000, codiIdioma, codiModul, setMarques, token);
			xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, xComponent);
			xEnumeratedFields = xTextFieldsSupplier.getTextFields();
			enumeration = xEnumeratedFields.createEnumeration();
			while (enumeration.hasMoreElements()) {
				Object field = enumeration.nextElement();
				interpretarMarquesMB(field, retorn);
			}
		}
		
	}

	/**
	 * Each insertion happens at the field's anchor start, so it lands before the field and after
	 * whatever was inserted earlier. The resulting order is: start label paragraph, the mark text,
	 * a paragraph break, then the end label paragraph. dispose then takes the field itself out,
	 * which is why a later scan does not pick it up again.
	 */
	private void interpretarMarcaMB(String idMarca, String contentMarca, InterpretacioMarcaMBResponseViewModel marcaMB, XDependentTextField dependentTextField) throws Exception {
		presentarSeparadorMarca(dependentTextField, "[INICI Marca: " + idMarca + ", Contingut: " + contentMarca + " ]");
		
		// The cursor is collapsed at the field's start; inserting with absorb false keeps the
		// field after the new text.
		XText xText = dependentTextField.getAnchor().getStart().getText();
		XTextRange xTextRangeInici = dependentTextField.getAnchor().getStart();
		XTextCursor xTextCursorInici = xText.createTextCursorByRange(xTextRangeInici);
		
		// Inserta la cadena de la marca
		xText.insertString(xTextCursorInici, marcaMB.getTextMarca(), false);
		// Closes the paragraph holding the mark text so the end label starts on its own line.
		afegirSeparador(dependentTextField);
		presentarSeparadorMarca(dependentTextField, "[FINAL Marca: " + idMarca + ", Contingut: " + contentMarca + " ]");
		dependentTextField.dispose();
		
	}

	/**
	 * For each interpreted block, in list order, inserts a start label, the block's downloaded
	 * document, a paragraph break and an end label before the field. Two blocks A and B give: mark
	 * start, A start, A content, A end, B start, B content, B end, mark end. With no blocks only
	 * the two mark labels are added. If a download or insert throws, what was already inserted
	 * stays and dispose is skipped, so the field is collected again on the next pass of the block
	 * actions.
	 */
	private void interpretarMarcaBloc(String idMarca, String contentMarca, InterpretacioMarcaBlocResponseViewModel marcaBloc, XDependentTextField dependentTextField) throws Exception {
		presentarSeparadorMarca(dependentTextField, "[INICI Marca: " + idMarca + ", Contingut: " + contentMarca + " ]");
		
		// One downloader serves all blocks of this mark.
		PrinterDownload printerDownload = new PrinterDownload(pathServidor, docBase, idUnitat, codiUsuari, codiModul);
		
		for (InterpretacioBlocResponseViewModel blocInterpretat : marcaBloc.getBlocsInterpretats()) {
			presentarSeparadorBloc(dependentTextField, "[INICI Bloc: " + blocInterpretat.getIdBloc() + ", Contingut: " + blocInterpretat.getNomBloc() + " ]");
			
			// The anchor is re-read for each block, since the previous block's insertion pushed
			// the field further on.
			XTextRange xTextRangeBloc = dependentTextField.getAnchor().getStart();
			XTextCursor xTextCursorBloc = xTextRangeBloc.getText().createTextCursorByRange(xTextRangeBloc);
			
			/*
			 * Descarrega el document del bloc i l'insereix a la posicio de la marca
			 */
			XDocumentInsertable xDocInsert = UnoRuntime.queryInterface(XDocumentInsertable.class, xTextCursorBloc);
			String idGdo = blocInterpretat.getIdGdo();
			
			// Downloads the block's document by its idGdo and returns the local path it was saved
			// to.
			String path = printerDownload.downloadDocument(30000, idGdo, true, token);
			xDocInsert.insertDocumentFromURL("file:///" + path, null);
			// Ends the inserted document's last paragraph before the block end label.
			afegirSeparador(dependentTextField);
			presentarSeparadorBloc(dependentTextField, "[FINAL Bloc: " + blocInterpretat.getIdBloc() + ", Contingut: " + blocInterpretat.getNomBloc() + " ]");
		}
		presentarSeparadorMarca(dependentTextField, "[FINAL Marca: " + idMarca + ", Contingut: " + contentMarca + " ]");
		dependentTextField.dispose();
	}

	/**
	 * Guarda el valor de la propietat especificada.
	 * 
	 * @param map
	 * @param xTextProps
	 * @param propietat
	 * @throws Exception
	 */
	private void guardarPropietat(Map<String, Object> map, XPropertySet xTextProps, String propietat) throws Exception {
		// A missing property is logged and left out of the map, so the restore step never touches
		// it either.
		if (xTextProps.getPropertySetInfo().hasPropertyByName(propietat)) {
			map.put(propietat, xTextProps.getPropertyValue(propietat));
		} else
			AppletLogger.error("NO ES GUARDA LA PROPIETAT: " + propietat);
	}

	/**
	 * Called only for keys present in the map, so map.get always returns a value that was saved.
	 */
	private void restaurarPropietat(Map<String, Object> map, XPropertySet xTextProps, String propietat) throws Exception {
		if (xTextProps.getPropertySetInfo().hasPropertyByName(propietat)) {
			xTextProps.setPropertyValue(propietat, map.get(propietat));
		} else
			AppletLogger.error("NO ES RESTAURA LA PROPIETAT: " + propietat);
	}

	/**
	 * Snapshots six character properties, a superset of the four that the separator methods
	 * change.
	 */
	private Map<String, Object> guardarEstatParagraf(XPropertySet xTextProps) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();

		guardarPropietat(map, xTextProps, "CharBackColor");

		guardarPropietat(map, xTextProps, "CharColor");

		guardarPropietat(map, xTextProps, "CharHeight");

		guardarPropietat(map, xTextProps, "CharFontName");

		guardarPropietat(map, xTextProps, "CharWeight");

		guardarPropietat(map, xTextProps, "CharPosture");

		return map;
	}

	/**
	 * Restore order follows HashMap iteration and is unspecified; each property is set on its own.
	 */
	private void restaurarEstatParagraf(XPropertySet xTextProps, Map<String, Object> map) throws Exception {
		for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
			String propietat = iter.next();
			restaurarPropietat(map, xTextProps, propietat);
		}
	}

	/**
	 * Writes a grey, 10 pt, Arial, upright label paragraph before the field. The formatting is
	 * applied to the character properties at the anchor start, and the label and a paragraph break
	 * are inserted there. The saved values are then written back at the field's new start
	 * position, which has moved past the label.
	 */
	private void presentarSeparadorMarca(XDependentTextField dependentTextField, String text) throws Exception {
		XPropertySet xTextProps = AppletUtils.queryPropertySet(dependentTextField.getAnchor().getStart());
		XText xText = dependentTextField.getAnchor().getStart().getText();
		XTextRange xTextRangeInici = dependentTextField.getAnchor().getStart();
		XTextCursor xTextCursorInici = xText.createTextCursorByRange(xTextRangeInici);

		// Guarda el estado del parrafo
		Map<String, Object> map = guardarEstatParagraf(xTextProps);

		// Establece la propiedad CharBackColor
		xTextProps.setPropertyValue("CharBackColor", AppletUtils.calcColor(new Color(230, 230, 230)));

		// Establece la propiedad CharHeight
		xTextProps.setPropertyValue("CharHeight", (float) 10.0);

		// Establece la propiedad CharFontName
		xTextProps.setPropertyValue("CharFontName", "Arial");

		// Establece la propiedad CharPosture
		xTextProps.setPropertyValue("CharPosture", FontSlant.NONE);

		// Inserta el texto
		xText.insertString(xTextCursorInici, text, false);

		// Inserta un salto de paragrafo
		xText.insertControlCharacter(xTextCursorInici, ControlCharacter.PARAGRAPH_BREAK, false);

		// Restaura el estilo anterior
		xTextProps = AppletUtils.queryPropertySet(dependentTextField.getAnchor().getStart());
		// The property set is queried again because the anchor start has moved behind the inserted
		// label and break.
		restaurarEstatParagraf(xTextProps, map);
	}

	/**
	 * Block-level twin of presentarSeparadorMarca with the same formatting. Here the properties
	 * are set before the cursor is created, and the label is inserted with absorb true on a cursor
	 * that starts collapsed, so nothing is replaced.
	 */
	private void presentarSeparadorBloc(XDependentTextField dependentTextField, String text) throws Exception {
		XPropertySet xTextProps = AppletUtils.queryPropertySet(dependentTextField.getAnchor().getStart());

		// Guarda el estado anterior del bloc
		Map<String, Object> map = guardarEstatParagraf(xTextProps);

		// Establece la propiedad CharBackColor
		xTextProps.setPropertyValue("CharBackColor", AppletUtils.calcColor(new Color(230, 230, 230)));

		// Establece la propiedad CharHeight
		xTextProps.setPropertyValue("CharHeight", (float) 10.0);

		// Establece la propiedad CharFontName
		xTextProps.setPropertyValue("CharFontName", "Arial");

		// Establece la propiedad CharPosture
		xTextProps.setPropertyValue("CharPosture", FontSlant.NONE);

		XText xText = dependentTextField.getAnchor().getStart().getText();
		XTextRange xTextRangeInici = dependentTextField.getAnchor().getStart();
		XTextCursor xTextCursorInici = xText.createTextCursorByRange(xTextRangeInici);

		// Inserta el text
		xText.insertString(xTextCursorInici, text, true);

		// Inserta el salt de paragraf
		xText.insertControlCharacter(xTextCursorInici, ControlCharacter.PARAGRAPH_BREAK, false);

		// Re-queried at the field's moved start before the saved formatting is restored.
		xTextProps = AppletUtils.queryPropertySet(dependentTextField.getAnchor().getStart());

		// Restaura l'estil antic del bloc
		restaurarEstatParagraf(xTextProps, map);
	}

	/**
	 * Adds one paragraph break just before the field, closing the paragraph of the content
	 * inserted ahead of it.
	 */
	private void afegirSeparador(XDependentTextField dependentTextField) throws Exception {
		XText xText = dependentTextField.getAnchor().getStart().getText();
		XTextRange xTextRangeInici = dependentTextField.getAnchor().getStart();
		XTextCursor xTextCursorInici = xText.createTextCursorByRange(xTextRangeInici);

		// Insereix un salt de parrafo
		xText.insertControlCharacter(xTextCursorInici, ControlCharacter.PARAGRAPH_BREAK, false);
	}
}
