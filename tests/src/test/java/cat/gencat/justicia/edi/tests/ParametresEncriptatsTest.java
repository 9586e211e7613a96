/*
 * Builds AES/ECB/PKCS5 ciphertext with xifra and sets the key property. It then checks that
 * CommonJWS decrypts accessTokenJWT only while the encriptacio flag is true, and that usuari,
 * which holds the same ciphertext, is never decrypted.
 */
package cat.gencat.justicia.edi.tests;

import static org.junit.Assert.assertEquals;

import cat.gencat.justicia.edi.applet.CommonJWS;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The launch arguments marked in parametresEncriptats arrive encrypted when encriptacio:=true is passed, and CommonJWS
 * decrypts them; the others stay as given.
 */
public class ParametresEncriptatsTest {

	/**
	 * The 16-byte key as hex. It goes unchanged into the system property and is decoded two
	 * characters per byte in xifra.
	 */
	private static final String CLAU = "00112233445566778899aabbccddeeff";

	@Test
	public void desxifraNomesElsParametresMarcatsQuanEsDemana() throws Exception {
		System.setProperty("justicia.crypto.key", CLAU);
		String token = xifra("eyJhbGciOiJub25lIn0.e30.");
		String[] args = { "encriptacio:=true", "accessTokenJWT:=" + token, "usuari:=" + token,
				"localFolder:=/usr/lib/libreoffice/program" };
		CommonJWS ambXifrat = new CommonJWS(args);
		assertEquals("eyJhbGciOiJub25lIn0.e30.", ambXifrat.getParameter("accessTokenJWT"));
		// usuari must come back still encrypted, since it isn't a marked parameter.
		assertEquals(token, ambXifrat.getParameter("usuari"));

		// The same args array is reused with the flag off, so the marked token stays as given.
		args[0] = "encriptacio:=false";
		assertEquals(token, new CommonJWS(args).getParameter("accessTokenJWT"));
	}

	private static String xifra(String text) throws Exception {
		byte[] clau = new byte[16];
		for (int i = 0; i < 16; i++) {
			clau[i] = (byte) Integer.parseInt(CLAU.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clau, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
