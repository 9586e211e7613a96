package es.caltelix.edi.applet.utils;

/**
 * Executa construct() en un fil propi. El fil s'engega en crear l'objecte: els cridants fan
 * new SwingWorker() { ... }; i no criden cap altre mètode.
 */
public abstract class SwingWorker {

	public SwingWorker() {
		new Thread(new Runnable() {
			public void run() {
				construct();
			}
		}).start();
	}

	/**
	 * Feina que s'executa fora del fil d'esdeveniments.
	 */
	public abstract Object construct();
}
