package cat.gencat.justicia.edi.jws;

import es.caltelix.edi.applet.MainImpressioMassivaJWS;

public class ImpressioMassivaJWS {

	/**
	 * Main del JAR
	 * 
	 * @param args
	 *            paràmetres del Main, que es passen a l'applet.
	 */
	public static void main(String[] args) {
		// Same start-up sequence as EditorJWS, but it runs the bulk printing applet.
		MainImpressioMassivaJWS applet = new MainImpressioMassivaJWS(args);
		applet.init();
	}

}
