package es.caltelix.edi.applet.utils;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import java.util.Properties;

/**
 * Classe de configuració de l'Applet.
 * 
 */
public class AppletConfig {

	private static String keyStore;

	/**
	 * Stays 0 when the property is missing or unreadable.
	 */
	private static int timeoutDialegs;

	private static String edi_applet_paths_plantillaenblanc;

	private static String nomPlantillaEnBlanc;

	private static Properties props = null;

	/**
	 * Càrrega estàtica de la configuració de l'Applet.
	 * 
	 */
	static {
		// If any step here throws, the fields after it keep their defaults (null, or 0 for the
		// timeout) and the class still loads; the error is only logged.
		try {
			props = AppletResourceBundleManager.getProperties("configuration");

			keyStore = props.getProperty("edi.ssl.keystore.file");
			// A missing or non-numeric "timeout.dialeg" throws here, so the plantilla path and
			// name below are left null too.
			timeoutDialegs = new Integer(props.getProperty("timeout.dialeg")).intValue();
			edi_applet_paths_plantillaenblanc = props.getProperty("edi.applet.paths.plantillaenblanc");
			nomPlantillaEnBlanc = props.getProperty("edi.applet.plantillaenblanc.nom");
		} catch (Exception e) {
			AppletLogger.error("No s'ha pogut carregar el fitxer de configuració config.properties", e);
		}
	}

	/**
	 * Obté el path on està situada la plantilla en blanc.
	 * 
	 * @return el path on està situada la plantilla en blanc.
	 */
	public static String getEdi_applet_paths_plantillaenblanc() {
		return edi_applet_paths_plantillaenblanc;
	}

	/**
	 * Obté el valor de la propietat timeout.
	 * 
	 * @return el valor de la propietat timeout.
	 */
	public static int getTimeoutDialegs() {
		return timeoutDialegs;
	}

	/**
	 * Obté el nom de la plantilla en blanc.
	 * 
	 * @return el nom de la plantilla en blanc.
	 */
	public static String getNomPlantillaEnBlanc() {
		return nomPlantillaEnBlanc;
	}

	/**
	 * Seta el nom de la plantilla en blanc.
	 * 
	 * @param nomPlantillaEnBlanc
	 */
	public static void setNomPlantillaEnBlanc(String nomPlantillaEnBlanc) {
		// Overrides the value read from "edi.applet.plantillaenblanc.nom" for every caller in this
		// class loader, as the field is static.
		AppletConfig.nomPlantillaEnBlanc = nomPlantillaEnBlanc;
	}

	/**
	 * Obté el valor de la clau establerta al properties del KeyStore.
	 * 
	 * @return el valor de la clau establerta al properties del KeyStore.
	 */
	public static String getKeyStore() {
		return keyStore;
	}

	/**
	 * Mètode per obtenir una propietat del fitxer de configuració de l'Applet.
	 * 
	 * @param key Clau de la propietat
	 * @return Valor de la propietat
	 */
	public static String getProperty(String key) {
		// Throws NullPointerException if the properties could not be loaded, since props then
		// stays null.
		return props.getProperty(key);
	}

}
