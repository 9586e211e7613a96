package cat.gencat.justicia.edi.applet.utils.time;

/**
 * Holds process-wide timing values as static fields, so the class is never instantiated.
 * connectionAttempts, connectionTime and loadURLTime are public and can be written directly, which
 * bypasses the synchronized accessors.
 */
public class BootstrapTime {
	
	private BootstrapTime(){
	}

	/**
	 * Paràmetre estàtic que conté el nombre d'intents de connexió.
	 */
	public static long connectionAttempts = 0;

	/**
	 * Paràmetre estàtic que conté el temps de connexió.
	 */
	public static long connectionTime = 0;

	/**
	 * Paràmetre estàtic que conté el temps de bootstrap o arrencada de
	 * l'applet.
	 */
	private static long bootstrapTimeValue = 0;

	/**
	 * Paràmetre estàtic que conté el temps que s'ha tardat en carregar l'
	 * aplicatiu.
	 */
	public static long loadURLTime = 0;

	/**
	 * Access goes through a lock on the class so that a value written by one thread is seen by
	 * others.
	 */
	public static synchronized void setConnectionAttempts(long connectionAttempts) {
		BootstrapTime.connectionAttempts = connectionAttempts;
	}

	public static synchronized long getConnectionAttempts() {
		return BootstrapTime.connectionAttempts;
	}

	public static synchronized void setConnectionTime(long connectionTime) {
		BootstrapTime.connectionTime = connectionTime;
	}

	public static synchronized void setBootstrapTime(long value) {
		bootstrapTimeValue = value;
	}

	public static synchronized long getBootstrapTime() {
		return bootstrapTimeValue;
	}

}
