package cat.gencat.justicia.edi.jws;

import es.caltelix.edi.applet.MainEditorJWS;

/**
 * Punt d'entrada JWS que carrega l'Editor complet per al seu tractament a
 * client.
 */
public class EditorJWS {

	/**
	 * Main del JAR
	 * 
	 * @param args
	 *            paràmetres del Main, que es passen a l'applet
	 */
	public static void main(String[] args) {
		// The applet is built from the command-line arguments and started with init, which is how
		// it runs outside a browser.
		MainEditorJWS applet = new MainEditorJWS(args);
		applet.init();
	}

}
