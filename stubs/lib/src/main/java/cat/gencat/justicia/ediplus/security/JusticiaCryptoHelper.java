/*
 * Stand-in for the back end's crypto helper, which cannot be had here. Scheme: AES-128 in ECB
 * mode with PKCS5 padding; the ciphertext is Base64 text; the key is 32 hex digits, taken from
 * the system property justicia.crypto.key or else the environment variable JUSTICIA_CRYPTO_KEY.
 * A value is encrypted with:
 *   printf %s 'value' | openssl enc -aes-128-ecb -K <32 hex digits> | base64 -w0
 */
package cat.gencat.justicia.ediplus.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class JusticiaCryptoHelper {

	private JusticiaCryptoHelper() {
	}

	public static String desencriptar(String text) throws Exception {
		String clau = System.getProperty("justicia.crypto.key", System.getenv("JUSTICIA_CRYPTO_KEY"));
		if (clau == null || clau.length() != 32) {
			throw new IllegalStateException("Cal una clau de 32 dígits hexadecimals a justicia.crypto.key o JUSTICIA_CRYPTO_KEY");
		}
		byte[] bytesClau = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytesClau[i] = (byte) Integer.parseInt(clau.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytesClau, "AES"));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
