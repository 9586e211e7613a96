package cat.gencat.justicia.edi.applet.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger de consola de l'Applet. No depèn de la configuració ni dels recursos, perquè s'usa des
 * de la inicialització estàtica d'AppletConfig i des del primer pas de CommonJWS.
 */
public class AppletLogger {

	private AppletLogger() {
	}

	public static void info(String missatge) {
		escriure("INFO ", missatge);
	}

	public static void warn(String missatge) {
		escriure("WARN ", missatge);
	}

	public static void error(String missatge) {
		escriure("ERROR", missatge);
	}

	public static void error(Throwable t) {
		error(String.valueOf(t), t);
	}

	public static void error(String missatge, Throwable t) {
		escriure("ERROR", missatge);
		if (t != null) {
			t.printStackTrace();
		}
	}

	private static synchronized void escriure(String nivell, String missatge) {
		String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.err.println(data + " " + nivell + " [" + Thread.currentThread().getName() + "] " + missatge);
	}
}
