/*
 * Stand-in for the outside office connector library, which cannot be had here in the form the
 * editor calls (bootstrap(String, boolean)). It uses only LibreOffice's own Java UNO classes.
 */
package ooo.connector;

import java.io.File;
import java.net.ServerSocket;

import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.connection.NoConnectException;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Starts the office from its program folder with a socket acceptor on a free local port and
 * returns the remote component context.
 */
public class BootstrapSocketConnector {

	private static final long ESPERA_MAXIMA_MS = 60000;

	private static final long PAUSA_MS = 500;

	private BootstrapSocketConnector() {
	}

	/**
	 * @param officeFolder  folder that holds the soffice executable
	 * @param isLibreOffice true: LibreOffice "--option" syntax; false: OpenOffice "-option" syntax
	 */
	public static XComponentContext bootstrap(String officeFolder, boolean isLibreOffice) throws BootstrapException {
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		File soffice = new File(officeFolder, windows ? "soffice.exe" : "soffice");
		if (!soffice.isFile()) {
			throw new BootstrapException("no office executable found: " + soffice);
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		} catch (Exception e) {
			throw new BootstrapException(e);
		}
		String accept = "socket,host=localhost,port=" + port + ";urp;";
		String guio = isLibreOffice ? "--" : "-";
		try {
			new ProcessBuilder(soffice.getPath(), guio + "nologo", guio + "nodefault", guio + "norestore",
					guio + "accept=" + accept).inheritIO().start();
		} catch (Exception e) {
			throw new BootstrapException(e);
		}
		try {
			XComponentContext localContext = Bootstrap.createInitialComponentContext(null);
			XUnoUrlResolver resolver = UnoUrlResolver.create(localContext);
			String url = "uno:" + accept + "StarOffice.ComponentContext";
			long limit = System.currentTimeMillis() + ESPERA_MAXIMA_MS;
			while (true) {
				try {
					Object context = resolver.resolve(url);
					return UnoRuntime.queryInterface(XComponentContext.class, context);
				} catch (NoConnectException e) {
					// The office process is still starting; the acceptor is not open yet.
					if (System.currentTimeMillis() > limit) {
						throw new BootstrapException("no connection to the office at " + url, e);
					}
					Thread.sleep(PAUSA_MS);
				}
			}
		} catch (BootstrapException e) {
			throw e;
		} catch (Exception e) {
			throw new BootstrapException(e);
		}
	}
}
