package cat.gencat.justicia.edi.tests;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletLocalization;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

import stubs.ediplus.EdiplusServer;

/**
 * JUnit rule ({@code @Rule} or {@code @ClassRule}): the ediplus stand-in on a free loopback port over a temporary copy of
 * stubs/data (url() is pathServidor, dades() the copy), with the applet messages loaded; params(usuari) gives AppletParams
 * holding pathServidor, a valid accessTokenJWT and the user's identity.
 */
public class ServidorEdiplus extends ExternalResource {

	private EdiplusServer servidor;
	private Path dades;

	@Override
	protected void before() throws Throwable {
		AppletLocalization.localizeApplet("applicationResources", new Locale("ca", "ES"));
		Path origen = Paths.get(System.getProperty("basedir", "."), "../stubs/data").normalize();
		// java.io.tmpdir (target/tmp/ in the tests' pom) is where the clients write their files.
		dades = Files.createTempDirectory(Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"))), "ediplus-dades");
		try (Stream<Path> fitxers = Files.walk(origen)) {
			for (Path f : (Iterable<Path>) fitxers::iterator) {
				Path desti = dades.resolve(origen.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(desti);
				} else {
					Files.copy(f, desti);
				}
			}
		}
		servidor = new EdiplusServer(0, dades);
		servidor.start();
	}

	@Override
	protected void after() {
		servidor.stop();
		try {
			Files.walkFileTree(dades, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
					Files.delete(f);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
					Files.delete(d);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// a temporary folder left behind is harmless
		}
	}

	public String url() {
		return "http://127.0.0.1:" + servidor.getPort();
	}

	public Path dades() {
		return dades;
	}

	/** An unsigned JWT the stand-in accepts (negative seconds give an expired one). */
	public String token(String usuari, long segons) throws IOException {
		return servidor.jwt(usuari, segons);
	}

	public AppletParams params(String usuari) throws IOException {
		AppletParams ap = new AppletParams();
		ap.set("pathServidor", url());
		ap.set("accessTokenJWT", token(usuari, 600));
		ap.set("usuari", usuari);
		ap.set("modul", "TRA");
		ap.set("idUnitat", "U1");
		ap.set("docBase", "EDI");
		return ap;
	}
}
