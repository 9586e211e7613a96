package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertTrue;

import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the tests look for on the screen: components by type, buttons by text, the showing message, the messages' texts,
 * waiting for a condition, closing.
 */
final class Finestres {

	private Finestres() {
	}

	static <T> List<T> totes(Container c, Class<T> tipus) {
		List<T> l = new ArrayList<T>();
		for (Component f : c.getComponents()) {
			if (tipus.isInstance(f)) {
				l.add(tipus.cast(f));
			}
			if (f instanceof Container) {
				l.addAll(totes((Container) f, tipus));
			}
		}
		return l;
	}

	static <T> T trobar(Container c, Class<T> tipus) {
		List<T> l = totes(c, tipus);
		return l.isEmpty() ? null : l.get(0);
	}

	static AbstractButton boto(Container c, String text) {
		for (AbstractButton b : totes(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	/** The message of a showing dialog, if any. */
	static JOptionPane dialegMostrat() {
		for (Window w : Window.getWindows()) {
			JOptionPane p = w instanceof JDialog && w.isShowing() ? trobar((JDialog) w, JOptionPane.class) : null;
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** Closes the dialog that shows the message, as its close button would. */
	static void tancarDialeg(JOptionPane p) throws Exception {
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(p).dispose());
	}

	/** Polls the condition until it gives non-null and returns that; fails with the message once ms have passed. */
	static <T> T esperar(String missatge, long ms, Callable<T> condicio) throws Exception {
		long fi = System.currentTimeMillis() + ms;
		T t;
		while ((t = condicio.call()) == null) {
			assertTrue(missatge, System.currentTimeMillis() < fi);
			Thread.sleep(200);
		}
		return t;
	}

	/**
	 * Waits until each thread but the event thread that is showing a modal dialog waits in that dialog's modal loop, as
	 * it is by the time a person can press. A press sent before then can come ahead of the dialog's shown event, on
	 * which a JOptionPane clears the value pressed, or open a second modal dialog whose loop the first one's then starts
	 * inside, and nothing moves again. An interrupt ends the wait and stays set.
	 */
	static void esperarBucleModal() {
		try {
			while (algunForaDelBucle()) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static boolean algunForaDelBucle() {
		for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
			boolean enBucle = false;
			for (StackTraceElement f : t.getStackTrace()) {
				String metode = f.getClassName() + "." + f.getMethodName();
				if (metode.equals("java.awt.WaitDispatchSupport.enter")) {
					enBucle = t.getThreadState() == Thread.State.WAITING;
				} else if (metode.equals("java.awt.Dialog.show") && !enBucle && !t.getThreadName().startsWith("AWT-EventQueue")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the program's own close with System.exit turned into an exception; true when it reached System.exit (after
	 * LibreOffice was disconnected).
	 */
	static boolean acabaAmbExit(Runnable tancament) {
		SecurityManager abans = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			tancament.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(abans);
		}
	}

	static String missatge(String clau) {
		return AppletLocalization.getAppletMessages().getString(clau);
	}
}
