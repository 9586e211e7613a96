package cat.gencat.justicia.edi.applet.utils;

import es.caltelix.edi.applet.utils.AppletConstants;

import java.io.File;

/**
 * Directories are checked in a fixed order, and the first one that exists wins. If both products
 * are installed, LibreOffice under "Program files" is picked before any OpenOffice entry.
 */
public class SelectorProducteUtils {
	/**
	 * Determina quin producte va instal·lat i la ubicació concreta on s'ha
	 * instal·lat dins el directori "C:\Archivos de Programa", "C:\Program
	 * files" o "C:\Program files (x86)". La comprovació es fa verificant
	 * l'existència o no dels directoris en concret:
	 * <ul>
	 * <li>C:/Program files/LibreOffice 3.6 = libreoffice, programFiles</li>
	 * <li>C:/Program files/OpenOffice.org 2.0 = openoffice, programFiles</li>
	 * <li>C:/Archivos de Programa/LibreOffice 3.6 = libreoffice,
	 * archivosPrograma</li>
	 * <li>C:/Archivos de Programa/OpenOffice.org 2.0 = openoffice,
	 * archivosPrograma</li>
	 * <li>C:/Program files (x86)/LibreOffice 3.6 = libreoffice, programFilesX86</li>
	 * <li>C:/Program files (x86)/OpenOffice.org 2.0 = openoffice,
	 * programFilesX86</li>
	 * </ul>
	 * 
	 * @return Object[]={"openoffice"/"libreoffice", "archivosPrograma" /
	 *         "programFiles"/"programFilesX86", nom del sistema operatiu}, o
	 *         null si no es troba cap producte
	 */
	public static Object[] determinarProducteInstalatIUbicacio() {
		// The operating system name is read once and returned as the third element of every
		// non-null result.
		String os = System.getProperties().getProperty("os.name");
		if (new File("C:/Program files/LibreOffice 3.6").exists()) {
			// The product name is lowercased at run time, giving "libreoffice" or "openoffice" as
			// the javadoc describes.
			return new Object[] { AppletConstants.LIBREOFFICE.toLowerCase(), "programFiles", os };
		} else if (new File("C:/Program files/OpenOffice.org 2.0").exists()) {
			return new Object[] { AppletConstants.OPENOFFICE.toLowerCase(), "programFiles", os };
		} else if (new File("C:/Archivos de Programa/LibreOffice 3.6").exists()) {
			return new Object[] { AppletConstants.LIBREOFFICE.toLowerCase(), "archivosPrograma", os };
		} else if (new File("C:/Archivos de Programa/OpenOffice.org 2.0").exists()) {
			return new Object[] { AppletConstants.OPENOFFICE.toLowerCase(), "archivosPrograma", os };
		} else if (new File("C:/Program files (x86)/LibreOffice 3.6").exists()) {
			return new Object[] { AppletConstants.LIBREOFFICE.toLowerCase(), "programFilesX86", os };
		} else if (new File("C:/Program files (x86)/OpenOffice.org 2.0").exists()) {
			return new Object[] { AppletConstants.OPENOFFICE.toLowerCase(), "programFilesX86", os };
		} else {
			return null;
		}
	}
}
