package es.caltelix.edi.applet.utils;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Carrega els fitxers de recursos i de propietats de l'arrel del classpath.
 */
public class AppletResourceBundleManager {

	private AppletResourceBundleManager() {
	}

	/**
	 * Obté el bundle de missatges (baseName_ca_ES, baseName_ca o baseName). Des de Java 9 els
	 * fitxers .properties dels bundles es llegeixen en UTF-8.
	 */
	public static ResourceBundle getBundle(String baseName, Locale locale) {
		return ResourceBundle.getBundle(baseName, locale);
	}

	/**
	 * Llegeix en UTF-8 el fitxer /nom.properties del classpath. Si no existeix o no es pot
	 * llegir, retorna les propietats llegides fins aleshores (buides si no n'hi ha cap).
	 */
	public static Properties getProperties(String nom) {
		Properties props = new Properties();
		InputStream is = AppletResourceBundleManager.class.getResourceAsStream("/" + nom + ".properties");
		if (is == null) {
			AppletLogger.warn("No s'ha trobat el fitxer /" + nom + ".properties");
			return props;
		}
		try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			props.load(reader);
		} catch (Exception e) {
			AppletLogger.error("Error llegint el fitxer /" + nom + ".properties", e);
		}
		return props;
	}
}
