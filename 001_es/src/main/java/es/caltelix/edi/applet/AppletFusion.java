package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.fusions.FusioMarca;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusA1AAAN;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusB1BN;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusBABJ;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusBD;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusL1;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusLALN;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusMA;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusMB;
import cat.gencat.justicia.edi.applet.fusions.FusioMarcaTipusTA;
import cat.gencat.justicia.edi.applet.fusions.LlistaMarquesFusionables;
import cat.gencat.justicia.edi.applet.fusions.MarcaFusionable;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.style.LineSpacing;
import com.sun.star.style.ParagraphAdjust;
import com.sun.star.style.XStyle;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XPageCursor;
import com.sun.star.text.XText;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.ResolucioResponseViewModel;
import es.caltelix.edi.model.ValorResolucioResponseViewModel;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Part del controlador del plug-in, s'encarrega de tota la lògica de negoci de
 * la fusió de les marques i la creació de documents "personals" en el cas
 * d'haver-hi valors múltiples.
 */
public class AppletFusion implements Serializable {


	private static final long serialVersionUID = -5237184005116821548L;

	private static final String PUNT = ".";

	private transient ResourceBundle messages = AppletLocalization.getAppletMessages();

	// Llista de marques que donen error a l'hora de fusionar, el valor de
	// l'item és `content - name`
	private Set<String> controlErrors;

	// Hashmap entre identificadors de marques i objectes 'marca' retornats pel
	// servei, per evitar fer consultes innecessàries.
	private transient Map<String, MarcaResponseVieModel> mapValorsMarques;

	private void afegirMarca(LlistaMarquesFusionables retorn, String type, MarcaFusionable marca) {
		if (!type.equals("PE")) {
			retorn.afegirMarca(marca);
		} else {
			retorn.afegirMarcaPE(marca);
		}

	}

	private LlistaMarquesFusionables  obtenirLlistaMarquesFusionables(XComponent xCurrentComponent, XTextViewCursorSupplier xViewCursorSupplier) throws Exception { 
                
                XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
                        .queryInterface(XTextFieldsSupplier.class, xCurrentComponent);
                XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
                XEnumeration enumeration = xEnumeratedFields.createEnumeration();
    		LlistaMarquesFusionables retorn = new LlistaMarquesFusionables();

                while (enumeration.hasMoreElements()) {
                    Object nextMark = enumeration.nextElement();
                    XDependentTextField dependentTextField;
                    dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class,
                            nextMark);
                    if (dependentTextField == null)
                        continue; // a text field that is no dependent field (e.g. a metadata field) is no mark
                    XPropertySet propertySet = dependentTextField.getTextFieldMaster();
                    String name = String.valueOf(propertySet.getPropertyValue("Name"));
                    if(propertySet.getPropertySetInfo().hasPropertyByName("Content")) {
                        String content = String.valueOf(propertySet
                                .getPropertyValue("Content"));
                        String error = content + " - " + name;
                        // Invalid names are recorded as errors rather than ignored, and this
                        // suppresses the "no marks" message in validaMarques.
                        if (!isMarcaValidaEJCAT(propertySet)) {
                            controlErrors.add(error);
                            continue;
                        }
                        
                        // A field whose "content - name" key is already in controlErrors is
                        // skipped, so several fields sharing one master that failed once are not
                        // retried.
                        if (!controlErrors.contains(error)) { 
                            XTextViewCursor xTextViewCursor = xViewCursorSupplier.getViewCursor();
                            XTextRange xTextRange = dependentTextField.getAnchor();
                            // The view cursor is moved onto each field so its on-screen position
                            // can be recorded. This leaves the visible cursor at the last field
                            // enumerated.
                            xTextViewCursor.gotoRange(xTextRange, false);
                            int x = xTextViewCursor.getPosition().X;
                            int y = xTextViewCursor.getPosition().Y;
                            // Names have already passed isMarcaValidaEJCAT, so "TT_N..." always
                            // splits into at least two parts and index 1 exists.
                            String type = name.split("_")[0];
                            String idMarca = name.split("_")[1];
                            MarcaFusionable marca = new MarcaFusionable(nextMark,name,content,new Point(x,y));
                            afegirMarca(retorn, type, marca);
                            // Registers the id with a null value so obtenirResolucionsMarques
                            // knows which ids to fetch. Existing entries are never overwritten.
                            if (!mapValorsMarques.containsKey(idMarca)) { 
                                mapValorsMarques.put(idMarca, null);
                            }
                        }
                    }
                }  
                return retorn;
	}
        
        
	private LlistaMarquesFusionables obtenirLlistaMarcaFusionablePosicio(int x, int y, XComponent xCurrentComponent, XTextViewCursorSupplier xViewCursorSupplier) throws Exception {
        
                XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
                        .queryInterface(XTextFieldsSupplier.class, xCurrentComponent);
                XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
                XEnumeration enumeration = xEnumeratedFields.createEnumeration();
                LlistaMarquesFusionables retorn = new LlistaMarquesFusionables();

                while (enumeration.hasMoreElements()) {
                    Object nextMark = enumeration.nextElement();
                    XDependentTextField dependentTextField;
                    dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class,
                            nextMark);
                    if (dependentTextField == null)
                        continue; // a text field that is no dependent field (e.g. a metadata field) is no mark
                    XPropertySet propertySet = dependentTextField.getTextFieldMaster();
                    String name = String.valueOf(propertySet.getPropertyValue("Name"));
                    if(propertySet.getPropertySetInfo().hasPropertyByName("Content")) {
                        String content = String.valueOf(propertySet
                                .getPropertyValue("Content"));
                        String error = content + " - " + name;
                        if (!isMarcaValidaEJCAT(propertySet)) {
                            controlErrors.add(error);
                            continue;
                        }
                        
                        // Returns as soon as the first field whose cursor position equals (x, y)
                        // exactly is found. At most one mark is collected.
                        if (!controlErrors.contains(error)) { 
                            LlistaMarquesFusionables llistaMarques = getLlistaMarquesFusionablesPosicio(x, y,xViewCursorSupplier, retorn, nextMark, dependentTextField, name,content);
                            if(llistaMarques != null) {
                            	return llistaMarques;
                            }
                        }
                    }
                }
                // No match gives an empty list, which validaMarques then treats as "no marks".
                return new LlistaMarquesFusionables();

	}

	private LlistaMarquesFusionables getLlistaMarquesFusionablesPosicio(int x, int y, XTextViewCursorSupplier xViewCursorSupplier, LlistaMarquesFusionables retorn, Object nextMark,
			XDependentTextField dependentTextField, String name, String content) {
		XTextViewCursor xTextViewCursor = xViewCursorSupplier.getViewCursor();
		XTextRange xTextRange = dependentTextField.getAnchor();
		xTextViewCursor.gotoRange(xTextRange, false);
		int xMarca = xTextViewCursor.getPosition().X;
		int yMarca = xTextViewCursor.getPosition().Y;
		// Matches screen coordinates exactly, with no tolerance. Scrolling or zoom between
		// obtaining (x, y) and this call can prevent a match.
		if(xMarca == x && yMarca ==  y) {
			String type = name.split("_")[0];
			String idMarca = name.split("_")[1];
			MarcaFusionable marca = new MarcaFusionable(nextMark,name,content,new Point(xMarca,yMarca));
			afegirMarca(retorn, type, marca);
			if (!mapValorsMarques.containsKey(idMarca)) { 
			    mapValorsMarques.put(idMarca, null);
			} 
			return retorn;
		}
		return null;
	}       
        
	/**
	 * Mostra un missatge passat pel paràmetre
	 * 
	 * @param missatge
	 */
	private void mostrarMissatge(String missatge) {
		this.mostrarMissatge(missatge, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Mostra un missatge passat per paràmetre amb icona d'informació
	 * 
	 * @param missatge
	 * @param type
	 */
	private void mostrarMissatge(String missatge, int type) {
		try {
			// Waits the configured delay before each dialog is shown.
			Thread.sleep(AppletConfig.getTimeoutDialegs());
		} catch (InterruptedException e) {
			// No cal fer res
		}
		// A message key is tried first. If it is not in the bundle, the text itself is shown.
		try {
			EDIMessageDialog.showDialog(null, messages.getString(missatge),
					messages.getString("information.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.INFO);
		} catch (MissingResourceException e) {
			// Aquesta excepció es llançarà en cas que s'estigui intentant
			// mostrar un missatge directe i no pas un codi de missatge.
			EDIMessageDialog.showDialog(null, missatge,
					messages.getString("information.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.INFO);
		}
	}

	public void updateDescripcioTipusMarques(AppletControllerRevised ac)  throws Exception {

	     XComponent xCurrentComponent = ac.getXCurrentComponent();
             XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
                    .queryInterface(XTextFieldsSupplier.class, xCurrentComponent);
            XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
            XEnumeration enumeration = xEnumeratedFields.createEnumeration();
            while (enumeration.hasMoreElements()) {

                    Object nextMark = enumeration.nextElement();
                    XDependentTextField dependentTextField;
                    dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class,
                                    nextMark);
                    if (dependentTextField == null)
                        continue; // a text field that is no dependent field (e.g. a metadata field) is no mark
                    XPropertySet propertySet = dependentTextField.getTextFieldMaster();
                    String name = String.valueOf(propertySet.getPropertyValue("Name"));

                    if("BD_10".equals(name)) {                        
                        XTextRange xTextRange = dependentTextField.getAnchor();
                        XTextViewCursorSupplier xViewCursorSupplier = UnoRuntime
                                .queryInterface(XTextViewCursorSupplier.class, ac.getXController());
                        XTextViewCursor xTextViewCursor = xViewCursorSupplier.getViewCursor();
                        xTextViewCursor.gotoRange(xTextRange, false);
                        
                        // The InsertField arguments describe a user field named "LN_2" inserted at
                        // the view cursor, which was moved to each "BD_10" field.
                        PropertyValue[] dispatchProperties = new PropertyValue[6];
                        dispatchProperties[0] = new PropertyValue();
                        dispatchProperties[0].Name = "Type";
                        dispatchProperties[0].Value = 20;
                        
                        dispatchProperties[1] = new PropertyValue();
                        dispatchProperties[1].Name = "SubType";
                        dispatchProperties[1].Value = 1;
                        
                        dispatchProperties[2] = new PropertyValue();
                        dispatchProperties[2].Name = "Name";
                        dispatchProperties[2].Value = "LN_2";
                        
                        dispatchProperties[3] = new PropertyValue();
                        dispatchProperties[3].Name = "Content";
                        dispatchProperties[3].Value = "<HE CANVIAT LA MARCA>";
        
                        dispatchProperties[4] = new PropertyValue();
                        dispatchProperties[4].Name = "Format";
                        dispatchProperties[4].Value = -1;
                        
                        dispatchProperties[5] = new PropertyValue();
                        dispatchProperties[5].Name = "Separator";
                        dispatchProperties[5].Value = " ";
                        
                        ac.getXDispatchHelper().executeDispatch(ac.getXDispatchProvider(), ".uno:InsertField", "_self", 0, dispatchProperties);
                    }
            }
            // Disposing the master also removes the replaced BD_10 fields, and the dispatch then
            // refreshes the displayed values.
            esborrarMaster(ac, "BD_10");
            ac.getXDispatchHelper().executeDispatch(ac.getXDispatchProvider(), ".uno:UpdateFields", "", 0, new PropertyValue[]{});
	}
	
	public void esborrarMaster(AppletControllerRevised ac, String name)  throws Exception {

        XComponent xCurrentComponent = ac.getXCurrentComponent();
        XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
                .queryInterface(XTextFieldsSupplier.class, xCurrentComponent);
        
        XNameAccess xNamedFieldMasters = xTextFieldsSupplier.getTextFieldMasters();       
        // Only user field masters are looked up; a document without that master has nothing to
        // remove.
        if (!xNamedFieldMasters.hasByName("com.sun.star.text.fieldmaster.User."+name))
            return;
        Object fieldMaster = xNamedFieldMasters.getByName("com.sun.star.text.fieldmaster.User."+name);
        XComponent comp = UnoRuntime.queryInterface(XComponent.class, fieldMaster);
        comp.dispose();
	}
	
	/**
	 * Actualitza el número de la marca MA (de morts) amb el de la marca indicada
	 * 
	 * @return
	 */
	private int actualitzaComptadorMA(int comptadorMA, String name) {
		Integer comptador = 0;
		// For MA marks with at least three parts, the last part is taken as a counter: "MA_5_7"
		// yields 7. A non-numeric last part gives -1 and leaves comptadorMA as it is. toInt never
		// returns null, so the increment branch cannot run.
		String type = name.split("_")[0];
		if ("MA".equals(type)) {
			Integer totMarca = name.split("_").length;
			if (totMarca != null && totMarca > 2) {
				comptador = NumberUtils.toInt(name.split("_")[totMarca - 1], -1);
				if (comptador != null && comptador > comptadorMA) {
					comptadorMA = comptador;
				} else if (comptador == null) {
					comptadorMA++;
				}
			}
		}
		return comptadorMA;
	}

	/**
	 * Obtenir el número de la marca MA (de morts)
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getComptadorMA(AppletControllerRevised appletControllerRevised)
			throws Exception {
		Integer comptadorMA = -1;
		XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
				.queryInterface(XTextFieldsSupplier.class, appletControllerRevised.getXCurrentComponent());
		XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier
				.getTextFields();
		XEnumeration enumeration = xEnumeratedFields.createEnumeration();

		while (enumeration.hasMoreElements()) {
			Object nextMark = enumeration.nextElement();
			XDependentTextField dependentTextField;
			dependentTextField = UnoRuntime
					.queryInterface(XDependentTextField.class, nextMark);
			if (dependentTextField == null)
				continue; // a text field that is no dependent field (e.g. a metadata field) is no mark
			XPropertySet propertySet = dependentTextField
					.getTextFieldMaster();
			String name = String.valueOf(propertySet
					.getPropertyValue("Name"));
			if (isMarcaValidaEJCAT(propertySet)) {
			    comptadorMA = actualitzaComptadorMA(comptadorMA, name);
			}
		}
		// Starts at -1, so a document with no numbered MA mark returns 0, and one whose highest
		// counter is 7 returns 8.
		return comptadorMA + 1;
	}
	
	/**
	 * Obté els valors de les marques i itera sobre la llista de 'fields' de
	 * Libreoffice fusionant cada marca al document.
	 * 
	 * @param ac
	 * @param xViewCursorSupplier
	 * @return
	 */
	private boolean fusionarMarques(AppletEDIXml appletEDIXml,
			AppletControllerRevised ac, AppletParams ap,
			LlistaMarquesFusionables llistaMarquesFusionables,
			XTextViewCursorSupplier xViewCursorSupplier,
			Map<String, Object> initialValues, boolean veureMarcaUnica) 
					throws Exception {
		XTextViewCursor xTextViewCursor = null;

		mapValorsMarques = appletEDIXml.obtenirResolucionsMarques(ac, ap,
				mapValorsMarques);

		// Iterem sobre els fields de marca per buscar quins camps omplir
		boolean continuar = true;
		Iterator<Object> fields = llistaMarquesFusionables.llistaMarquesFields();
		while (fields.hasNext()) {
			Object field = fields.next();
			xTextViewCursor = xViewCursorSupplier.getViewCursor();
			XDependentTextField dependentTextField;
			dependentTextField = UnoRuntime
					.queryInterface(XDependentTextField.class, field);

			// Fields whose master has no Content property are not marks and are skipped without
			// error.
			if (!dependentTextField.getTextFieldMaster()
					.getPropertySetInfo().hasPropertyByName("Content")) {
				continue;
			}
			RetornFusioMarcaDocument retorn = fusioMarcaDocument(ac, field, dependentTextField, ap,
					xTextViewCursor, initialValues);

			// Aquest check ha de anar a l'interior de while(fields.hasNext())
			if(retorn.getTipusResposta() == FusioMarca.RESPOSTA_STOPPED || veureMarcaUnica) {
				continuar = false;
				break;
			}

			// Si es una marca BABJBN  hem de regenerar el conjunt de marques fusionables ja que la primera fussió genera nous fields
			if(retorn.getTipusMarca().matches("B1|BA|BN|BJ") && retorn.getTipusResposta() == FusioMarca.RESPOSTA_ACCEPTED) {
				LlistaMarquesFusionables novaLlista = obtenirLlistaMarquesFusionables(ac.getXCurrentComponent(),xViewCursorSupplier);
				if(novaLlista.getTotalMarques() > 0) {
					llistaMarquesFusionables = novaLlista;
					fields = llistaMarquesFusionables.llistaMarquesFields();
					mapValorsMarques = appletEDIXml.obtenirResolucionsMarques(ac, ap, mapValorsMarques);
				}
			}
		}
		return continuar;
	}

	/**
	 * Fusiona les marques de tipus PE
	 * 
	 * @param appletEDIXml
	 * @param ac
	 * @param ap
	 * @param xViewCursorSupplier
	 * @return
	 * @throws Exception
	 */
	private boolean fusionarMarquesPE(AppletEDIXml appletEDIXml,
			AppletControllerRevised ac, AppletParams ap,
			XTextViewCursorSupplier xViewCursorSupplier, List<Document> generatedPersonalDocuments, String url)
					throws Exception {
		LlistaMarquesFusionables llistaMarquesFusionables = obtenirLlistaMarquesFusionables(ac.getXCurrentComponent(), xViewCursorSupplier);
		mapValorsMarques = appletEDIXml.obtenirResolucionsMarques(ac, ap,
				mapValorsMarques);

		int numPE = llistaMarquesFusionables.getListMarcaFusionablePE().size();
		// When normal marks coexist with PE marks the user must confirm. Answering no aborts
		// before any copy is made and makes fusionMarquesAction return an empty list.
		if (numPE > 0) {
			int numNormals = llistaMarquesFusionables.getListMarcaFusionable()
					.size();
			if (numNormals > 0) {
				Object[] options = new Object[2];
				options[0] = messages.getString("dialog.button.accept");
				options[1] = messages.getString("dialog.button.cancel");
				try {
					Thread.sleep(AppletConfig.getTimeoutDialegs());
				} catch (InterruptedException e) {
					// No cal fer res
				}
				// NO_OPTION is passed as the default button, so the safe choice is preselected.
				int resultat = EDIMessageDialog.showDialog(null,
						messages.getString("dialog.fussion.PE.message"),
						messages.getString("information.title"),
						JOptionPane.YES_NO_OPTION,
						EDIMessageDialog.MessageIcon.WARNING,
						JOptionPane.NO_OPTION);
				if (resultat == JOptionPane.NO_OPTION) {
					return false;
				}
			}
			generatedPersonalDocuments.addAll(fusionarPEs(llistaMarquesFusionables
					.getListMarcaFusionablePE(), ac, url, ap.get("indOriginal")));
		}
		return true;
	}

	/**
	 * Valida que hi hagi marques per fusionar
	 * 
	 * @param llistaMarquesFusionables
	 * @return
	 */
	private boolean validaMarques(LlistaMarquesFusionables llistaMarquesFusionables ) {
		// Si no s'ha trobat cap marca, posem un missatge
		boolean valid = true;
		// An empty list gives the "no marks" message only when nothing was rejected, so invalid
		// marks do not also show "no marks".
		if (llistaMarquesFusionables.getTotalMarques() == 0) {
			if (controlErrors.isEmpty()) {
				mostrarMissatge("ok.fussion.nomarks");
			}
			valid = false;
			
		}
		return valid;
	}
	
	/**
	 * Fusiona les marques
	 * 
	 * @param ac
	 * @param url
	 * @param ap
	 * @return
	 * @throws Exception
	 */
	public List<Document> fusionAction(AppletControllerRevised ac, String url, AppletParams ap,
			Map<String, Object> initialValues) throws Exception {
		// Fresh per-action state: errors and fetched values from a previous run never leak into
		// this one.
		mapValorsMarques = new HashMap<String, MarcaResponseVieModel>();
        controlErrors = new HashSet<String>();
		XTextViewCursorSupplier xViewCursorSupplier = UnoRuntime
				.queryInterface(XTextViewCursorSupplier.class,
						ac.getXController());
		LlistaMarquesFusionables llistaMarquesFusionables = obtenirLlistaMarquesFusionables(ac.getXCurrentComponent(),
				xViewCursorSupplier);		
		return fusionMarquesAction(ac,url,ap,llistaMarquesFusionables,initialValues,xViewCursorSupplier,false);
	}
	
	public List<Document> fusionarMarcaPosicio(int x, int y, AppletControllerRevised ac, String url, AppletParams ap,
			Map<String, Object> initialValues) throws Exception {
		mapValorsMarques = new HashMap<String, MarcaResponseVieModel>();
        controlErrors = new HashSet<String>();
		XTextViewCursorSupplier xViewCursorSupplier = UnoRuntime
				.queryInterface(XTextViewCursorSupplier.class,
						ac.getXController());
		LlistaMarquesFusionables llistaMarquesFusionables = obtenirLlistaMarcaFusionablePosicio(x,y,ac.getXCurrentComponent(),
				xViewCursorSupplier);		
		return fusionMarquesAction(ac,url,ap,llistaMarquesFusionables,initialValues,xViewCursorSupplier,true);

	}
	
	/**
	 * Fusiona les marques amb el controlador corresponent
	 * @param ac
	 * @param url
	 * @param ap
	 * @param llistaMarquesFusionables
	 * @param initialValues
	 * @param xViewCursorSupplier
	 * @param veureMarcaUnica
	 * @return
	 * @throws Exception
	 */
	public List<Document> fusionMarquesAction(AppletControllerRevised ac, String url,
			AppletParams ap,
			LlistaMarquesFusionables llistaMarquesFusionables,
			Map<String, Object> initialValues, XTextViewCursorSupplier xViewCursorSupplier, boolean veureMarcaUnica) throws Exception {
        List<Document> generatedPersonalDocuments = new ArrayList<Document>();
		if(validaMarques(llistaMarquesFusionables)) {
			AppletEDIXml appletEDIXml = new AppletEDIXml();
					
			boolean continuar = fusionarMarques(appletEDIXml, ac, ap,llistaMarquesFusionables, xViewCursorSupplier, initialValues, veureMarcaUnica);
			// The return to the start is best effort. A failure there is only logged and does not
			// stop the PE step.
			try {
				XPageCursor xPageCursor =UnoRuntime.queryInterface(XPageCursor.class, xViewCursorSupplier.getViewCursor());
				xPageCursor.jumpToFirstPage();
				xPageCursor.jumpToStartOfPage();
			} catch (Exception e) {
				AppletLogger.error("No ha estat possible posicionar-se a la primera posici\u00ef\u00bf\u00bd");
			}
			if (continuar) {
				continuar = fusionarMarquesPE(appletEDIXml, ac, ap, xViewCursorSupplier, generatedPersonalDocuments, url);
			}
			if (controlErrors.isEmpty()) { 
				String missatge = "ok.fussion";
				// The PE message is used only when more than one personal copy has been created.
				if (ac.isFusionadesMarquesPE() && ac.getNumCopiesPersonalsCreades() > 1) {
					missatge = "ok.fussio.PE";
				}
				mostrarMissatge(missatge);
			}
			// The Standard paragraph style is reset after every merge, even when it was aborted,
			// before the empty-list return.
			canviaStyle("Standard", ac.getXCurrentComponent());
			// On an abort, documents generated so far are dropped from the result.
			if(!continuar) return new ArrayList<Document>();
		}
		return generatedPersonalDocuments;
	}
	
	/**
	 * Canvia l'estil del document a un paràgraf amb Arial Tamany 11
	 */
	private void canviaStyle(String paragraphStyle, XComponent xComponent)
			throws WrappedTargetException, UnknownPropertyException, PropertyVetoException,
				com.sun.star.lang.IllegalArgumentException, NoSuchElementException {
		XStyleFamiliesSupplier styleFamSupplier = UnoRuntime.queryInterface(XStyleFamiliesSupplier.class, xComponent);
		XNameAccess styleFamilies = styleFamSupplier.getStyleFamilies();
		XNameAccess paragraphStyles = UnoRuntime.queryInterface(XNameAccess.class, styleFamilies.getByName("ParagraphStyles"));
		 XStyle standardStyle = UnoRuntime.queryInterface(XStyle.class, paragraphStyles.getByName(paragraphStyle));
		 XPropertySet props = UnoRuntime.queryInterface(XPropertySet.class, standardStyle);
		 props.getPropertyValue("CharFontName");
		 props.setPropertyValue("CharFontName", "Arial");
		 props.setPropertyValue("CharHeight", Double.valueOf(11.0));
		 props.setPropertyValue("ParaAdjust", ParagraphAdjust.BLOCK);
		 LineSpacing spacing = new LineSpacing();
		 spacing.Mode = com.sun.star.style.LineSpacingMode.FIX;
		 // The height is in 1/100 mm, so 529 is a fixed line height of 5.29 mm.
		 spacing.Height = 529;
		 props.setPropertyValue("ParaLineSpacing", spacing);
	}
	
	/**
	 * Obtenció de la resolució de la marca tipus PE
	 * 
	 * @param marca
	 * @return
	 */
	private boolean getResolucioPE(MarcaResponseVieModel marca,
			List<String> resolucio) {
		try {
			// "S" marks an unresolved mark. Any exception is logged and treated as unresolved.
			if ("S".equals(marca.getIndMarcaNoResolta())
					|| marca.getResolucio() == null) {
				return false;
			}
			ResolucioResponseViewModel resolucion = marca.getResolucio();
			// One value per entry; the position in this list is the copy index used later in
			// aplicaMarquesDocument.
			for (ValorResolucioResponseViewModel lv : resolucion.getLlistaValors()) {
			    resolucio.add(lv.getValor1());
			}
			return true;
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Funció que retorna si una marca és vàlida per a EJCAT o no.
	 */
	public static boolean isMarcaValidaEJCAT(XPropertySet propertySet)
			throws Exception {
		if (!propertySet.getPropertySetInfo().hasPropertyByName("Name")) {
			return false;
		}
		if (!propertySet.getPropertySetInfo().hasPropertyByName("Content")) {
			return false;
		}
		String name = String.valueOf(propertySet.getPropertyValue("Name"));
		// Two uppercase letters or digits, an underscore, a number, and optional "_suffix" parts,
		// for example "MA_12" or "MA_12_3".
		return name.matches("[A-Z0-9]{2}_([0-9])+(_(.)+)*");
	}

	/**
	 * Control de fusió de la marca específica.
	 */
	private int fusioMarcaDocumentModul(AppletParams ap, String type, String name, String content,
                XDependentTextField dependentTextField,
            	Map<String, Object> initialValues, MarcaResponseVieModel marca, Object field, XComponent xCurrentComponent) 
            			throws Exception {
        int respostaRetorn = -1;
		// Module "IJU" disables all these types and returns -1. Unknown types also return -1.
		if (!"IJU".equals(ap.get("modul"))) {
			// Si és de tipus MA agafem el valor que hi ha a l'inici del plugin, si és possible
			if (type.equals("MA")) {
				respostaRetorn = new FusioMarcaTipusMA().fusioMarcaTipusMA(name,content, dependentTextField, initialValues);
			// Si és de tipus MB agafem el valor
			} else if (type.equals("MB")) {
				respostaRetorn = new FusioMarcaTipusMB().fusioMarcaTipusMB(name, content, marca, ap, dependentTextField, initialValues);

			} else if (type.equals("L1")) {
				respostaRetorn= new FusioMarcaTipusL1().fusioMarcaTipusL1(content, name, marca, dependentTextField, initialValues);

			} else if (type.equals("TA")) {
				new FusioMarcaTipusTA().fusioMarcaTipusTA(field, xCurrentComponent, name, marca, ap, dependentTextField);
				respostaRetorn = FusioMarca.RESPOSTA_ACCEPTED;
			} else if (type.equals("LA") || type.equals("LN")) {
				respostaRetorn= new FusioMarcaTipusLALN().fusioMarcaTipusLALN(content, name, marca, dependentTextField, initialValues);

			} else if (type.equals("AA") || (type.equals("A1")|| type.equals("AN"))){
				respostaRetorn = new FusioMarcaTipusA1AAAN().fusioMarcaTipusA1AAAN(name, content, marca, ap, dependentTextField, initialValues);
			}
		}
		return respostaRetorn;
	}
	
 	/**
 	 * Control de fusió de la marca específica segons el tipus
 	 * 
 	 * @param ac
 	 * @param ap
 	 * @param idMarca
 	 * @param dependentTextField
 	 * @param xViewCursor
 	 * @param type
 	 * @param name
 	 * @param content
 	 * @param initialValues
 	 * @param field
 	 * @throws Exception
 	 */
    private int fusioMarcaDocumentTipus(AppletControllerRevised ac, AppletParams ap, String idMarca, XDependentTextField dependentTextField, XTextViewCursor xViewCursor,
    		String type, String name, String content, Map<String, Object> initialValues, Object field) throws Exception {
		// The value may be null only if this is called outside fusioMarcaDocument, which checks it
		// first.
		MarcaResponseVieModel marca = mapValorsMarques.get(idMarca);
		XTextRange xTextRange = dependentTextField.getAnchor();
		xViewCursor.gotoRange(xTextRange, false);
		int respostaRetorn = -1;
		if (type.equals("BA") || type.equals("BJ")) {
			new FusioMarcaTipusBABJ().fusioMarcaTipusBABJ(ac, marca ,dependentTextField, ap, xViewCursor);
			respostaRetorn = FusioMarca.RESPOSTA_ACCEPTED;
		} else if (type.equals("B1") || type.equals("BN")) {
			respostaRetorn = new FusioMarcaTipusB1BN().fusioMarcaTipusB1BN(ap, ac, content, name, dependentTextField, xViewCursor, marca, initialValues);
		} else if (type.equals("BD")) {
			respostaRetorn = new FusioMarcaTipusBD().fusioMarcaTipusBD(name, content, marca, ap, dependentTextField, initialValues);	
		} else {
			XComponent xCurrentComponent = ac.getXCurrentComponent();
			respostaRetorn = fusioMarcaDocumentModul(ap, type, name, content, dependentTextField, initialValues, marca, field, xCurrentComponent);
		}
		return respostaRetorn;
	}

    class RetornFusioMarcaDocument {
    	private String tipusMarca;
    	private int tipusResposta;
    	
    	/**
		 * @return the tipusMarca
		 */
		public String getTipusMarca() {
			return tipusMarca;
		}
		/**
		 * @param tipusMarca the tipusMarca to set
		 */
		public void setTipusMarca( String tipusMarca) {
			this.tipusMarca = tipusMarca;
		}
		public RetornFusioMarcaDocument(int tipusResposta, String tipusMarca) {
			super();
			this.tipusResposta = tipusResposta;
			this.tipusMarca = tipusMarca;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.tipusResposta);
			sb.append("|");
			sb.append(this.tipusMarca);
			return sb.toString();
		}
		/**
		 * @return the tipusResposta
		 */
		public int getTipusResposta() {
			return tipusResposta;
		}
		/**
		 * @param tipusResposta the tipusResposta to set
		 */
		public void setTipusResposta( int tipusResposta) {
			this.tipusResposta = tipusResposta;
		}
	}
    
    /**
     * Fusiona el valor de la marca al document i retorna el tipus de resposta
     * juntament amb el tipus de marca.
     */
    private RetornFusioMarcaDocument fusioMarcaDocument(AppletControllerRevised ac, Object field,
            XDependentTextField dependentTextField, AppletParams ap,
            XTextViewCursor xViewCursor, Map<String, Object> initialValues) throws Exception {
    	XPropertySet propertySet = dependentTextField.getTextFieldMaster();
		String name = String.valueOf(propertySet.getPropertyValue("Name"));
		String type = name.split("_")[0];
		String content = String.valueOf(propertySet.getPropertyValue("Content"));
		// Set only after the id check, so a BJ mark with a missing value is still recorded as an
		// error.
		boolean controlErrorBJ = false; //controlar els errors de les marques BJ
		try {
			String idMarca = name.split("_")[1];
			// Comprovem que la marca és al map de marques i que no sigui null
			// (no s'ha aconseguit el resultat de la càrrega)
			if (!mapValorsMarques.containsKey(idMarca)
					|| mapValorsMarques.get(idMarca) == null) {
				throw new Exception("No s'ha trobat la marca al map de marques");
			}
			
			controlErrorBJ = type.equals("BJ"); 			
			int respostaRetorn = fusioMarcaDocumentTipus(ac, ap, idMarca, dependentTextField, xViewCursor,type, name,content, initialValues, field);
			return new RetornFusioMarcaDocument(respostaRetorn, type);
		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			String error = content + " - " + name;
			if (!controlErrors.contains(error)) { 
			    controlErrors.add(error);
			}
			return new RetornFusioMarcaDocument(FusioMarca.RESPOSTA_ERROR, type);
		} catch (NullPointerException e) {
			AppletLogger.error(e.getMessage(), e);

			// Incloem el tipus i nom de marca a la llista d'errors
			String error = content + " - " + name;
			if (!controlErrors.contains(error)) { 
			    controlErrors.add(error);
			}
			return new RetornFusioMarcaDocument(FusioMarca.RESPOSTA_ERROR, type);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);

			// Incloem el tipus i nom de marca a la llista d'errors
			String error = content + " - " + name;
			// Generic failures on BJ marks are not added to controlErrors, so they do not block
			// the success message. AppletException and NullPointerException on BJ are still
			// recorded.
			if (!controlErrors.contains(error) && !controlErrorBJ) { 
			    controlErrors.add(error);
			}
			return new RetornFusioMarcaDocument(FusioMarca.RESPOSTA_ERROR, type);

		}
	}
	
	/**
	 * Aplica les marques de tots els valors de la llista de substitucions a cadascun dels documents personalitzats
	 */
	private String aplicaMarquesDocument(XEnumeration enumeration, Map<String, List<String>> resolucion, int indexDocument) throws Exception {
        String documentNom = "";
		while (enumeration.hasMoreElements()) {
			XDependentTextField dependentTextField = UnoRuntime
					.queryInterface(XDependentTextField.class, enumeration.nextElement());
			if (dependentTextField == null)
				continue; // a text field that is no dependent field (e.g. a metadata field) is no mark
			XPropertySet propertySet = dependentTextField
			.		getTextFieldMaster();

			String name = String.valueOf(propertySet.getPropertyValue("Name"));
			// Assumes a NAME_ID form. A name with no underscore throws
			// ArrayIndexOutOfBoundsException here, because no validity filter runs in this loop.
			String idMarca = name.split("_")[1];
			XTextRange xTextRange = dependentTextField.getAnchor();
			XText xText = xTextRange.getText();
			List<String> vResolution = resolucion.get(idMarca);
			if (vResolution != null) {
				int resolutionValues = vResolution.size();
				// Copy i gets the i-th value of each PE mark. A shorter list or a value whose text
				// is "null" empties the field instead, so marks with fewer values than the longest
				// one leave blanks in the later copies.
				if (resolutionValues > indexDocument && !"null".equals(String.valueOf(resolucion.get(idMarca).get(indexDocument)))) {
				    xText.insertString(xText.createTextCursorByRange(xTextRange), resolucion.get(idMarca).get(indexDocument), true);
				    if (documentNom.isEmpty()) {
				        // The first non-empty value inserted in enumeration order, trimmed and
				        // upper-cased, names the copy in the document list.
				        documentNom = resolucion.get(idMarca).get(indexDocument).trim().toUpperCase();
				    }
				} else {
				    xText.insertString(xText.createTextCursorByRange(xTextRange), "", true);
				}
			}
		}
		return documentNom;
	}
	
	private void fusionaDocuments(AppletControllerRevised ac, String url, int documentos, XComponent xBaseComponent ,Map<String, List<String>> resolucion , List<Document> generatedPersonalDocuments) throws Exception {
      
		// Splits the URL at its last dot: "c:/d/acta.odt" gives path "c:/d/acta" and extension
		// ".odt". A URL with no dot makes lastIndexOf return -1 and substring throws.
		String sUrlPath = url.substring(0, url.lastIndexOf("."));
		String sUrlExtension = url.substring(url.lastIndexOf("."), url.length());
		boolean firstFussionedDocument = true;
        for (int i = 0; i < documentos; i++) {
        	// Copy i is stored beside the base file with a 1-based suffix: "c:/d/acta.odt" with i
        	// = 0 gives "c:/d/acta_1.odt".
        	String sUrlTemp = sUrlPath + "_" + (i + 1) + sUrlExtension;
        	Document document = new Document(sUrlTemp);
        	
        	if (!ac.isLibreOffice()) {
        	    ac.clear(); 
        	}
        	ac.addNumCopiesPersonalsCreades();
        	
            // Ara hem de modificar les marques PE per a cada document
            XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
                    .queryInterface(XTextFieldsSupplier.class, xBaseComponent);
            XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
            XEnumeration enumeration = xEnumeratedFields.createEnumeration();
            // Fields are enumerated again for every copy because the previous insertions and the
            // document switch change the set of live fields.
            String documentNom = aplicaMarquesDocument(enumeration, resolucion, i);
            if (documentNom.isEmpty()) {
                documentNom = "Document Personal " + (i + 1);
            }
            document.setDocumentListNom(documentNom);
            if (firstFussionedDocument) {
                document.setPrimeraCopia(true);
                firstFussionedDocument = false;
            }
            generatedPersonalDocuments.add(document);
            
            // Switches the active document to the copy URL. The next iteration must enumerate
            // fields from the newly active component, so xBaseComponent is refreshed right after.
            ac.canviarDocumentActiu(sUrlTemp, url);
        	xBaseComponent = ac.getXCurrentComponent();
        }

	}

	/**
	 * Funció que realitza la fusió de les marques PE.
	 * 
	 * @param llistaMarquesFusionable
	 * @param ac
	 * @param url
	 * @param storeOriginal
	 * @return
	 * @throws Exception
	 */
	private List<Document> fusionarPEs(List<MarcaFusionable> llistaMarquesFusionable,
			AppletControllerRevised ac, String url, String storeOriginal) throws Exception {
		
		AppletLogger.info("=>fusionarPEs");
		AppletBarProgressWorker barProgress = new AppletBarProgressWorker("dialog.creant.doc.title", "dialog.carregant.doc.message");
		List<Document> generatedPersonalDocuments = new ArrayList<Document>();
		Map<String, List<String>> resolucion = new HashMap<String, List<String>>();
		int documentos = 0;
		// Obtenim la resolució per a cada marca PE
		for (MarcaFusionable marcaPE : llistaMarquesFusionable) {
			List<String> valorsPE = new ArrayList<String>();
			if (mapValorsMarques.containsKey(marcaPE.getIdMarca())
				&& getResolucioPE(mapValorsMarques.get(marcaPE.getIdMarca()), valorsPE)) {
				// The number of personal copies is the largest value count among the resolved PE
				// marks. If no mark resolves, it is 0 and no copies are created.
				documentos = Math.max(documentos, valorsPE.size());
				resolucion.put(marcaPE.getIdMarca(), valorsPE);
			} else {
				// PE marks that are absent from the map or unresolved are reported as "content -
				// name" and produce no values.
				controlErrors.add(marcaPE.getContent()
						+ " - " + marcaPE.getName());
			}
		}

        XComponent xBaseComponent = ac.getXCurrentComponent();

        // Desar el document actual
        XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, ac.getXCurrentComponent());
        // The base document is stored before any copy is produced, so every copy starts from the
        // saved state.
        xStorable.store();
        try {
            fusionaDocuments(ac, url, documentos, xBaseComponent, resolucion, generatedPersonalDocuments);
        } finally {
	        // This runs even when copy generation throws. If the original is not kept ("N"), the
	        // first generated copy is loaded; for every value the flag is set and the bar closed.
	        if (xBaseComponent != null && StringUtils.equals(storeOriginal, "N")) { // Carreguem la primera còpia si no es conserva l'original
	        	if (!generatedPersonalDocuments.isEmpty()) {
                    ac.carregarDocumentURL(generatedPersonalDocuments.get(0).getDocumentUrl());
	        	}
        	}
	        ac.setFusionadesMarquesPE(true);
	        if (barProgress != null) {
	        	barProgress.tanca();
	        }
	    }
        return generatedPersonalDocuments;
	}

	public Set<String> getControlErrors() {
		return controlErrors;
	}
}
