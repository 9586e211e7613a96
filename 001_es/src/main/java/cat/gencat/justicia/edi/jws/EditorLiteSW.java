package cat.gencat.justicia.edi.jws;

import cat.gencat.justicia.edi.applet.lite.MainEditorLiteJWS;

public class EditorLiteSW {

	/**
	 * Main del JAR
	 * 
	 * @param args
	 *            paràmetres del Main, que es passen a l'applet.
	 */
	public static void main(String[] args) {
		// Same start-up sequence as EditorJWS, but it runs the lite editor.
		MainEditorLiteJWS applet = new MainEditorLiteJWS(args);
		applet.init();
	}

}
