package cat.gencat.justicia.edi.applet.utils.time;

/**
 * Holds process-wide editor load timings. All access goes through synchronized static methods.
 */
public class LoadEditorTime {

	private LoadEditorTime(){
	}
	
	/**
	 * Variable estàtica que conté el temps de baixada.
	 */
	private static long downloadTime = 0;


	private static long interpretarTime = 0;

	
	public static synchronized long getInterpretarTime(){
		return LoadEditorTime.interpretarTime;
	}
	
	/**
	 * Estableix el temps d'interpretació.
	 * @param interpretarTime
	 */
	public static synchronized void setInterpretarTime(long interpretarTime){
		LoadEditorTime.interpretarTime = interpretarTime;
	}

	/**
	 * Estableix el temps que s'ha tardat en la baixada.
	 * @param value temps que ha tardat.
	 */
	public static synchronized void setDownloadTime(long value) {
		downloadTime = value;
	}

	public static synchronized long getDownloadTime() {
		return downloadTime;
	}

}
