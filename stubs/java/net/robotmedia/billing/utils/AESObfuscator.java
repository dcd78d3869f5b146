// Stand-in for the Android Market in-app billing library (net.robotmedia.billing, served by no
// registry); it answers unpaid. Only the members the project calls.
package net.robotmedia.billing.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the in-app billing library's obfuscator: AES with a key made from the salt and the
 * password, so that stored values are readable only by this application on this device.
 */
public class AESObfuscator {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final byte[] IV = new byte[16];

	private final SecretKey key;

	public AESObfuscator(byte[] salt, String password) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] encoded = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1024, 128)).getEncoded();
			key = new SecretKeySpec(encoded, "AES");
		} catch (Exception ex) {
			throw new IllegalStateException("Invalid environment", ex);
		}
	}

	/**
	 * Encrypts the text.
	 */
	public String obfuscate(String original) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
			return Base64.encodeToString(cipher.doFinal(original.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception ex) {
			throw new IllegalStateException("Invalid environment", ex);
		}
	}

	/**
	 * Decrypts a text made by obfuscate; throws when it was not.
	 */
	public String unobfuscate(String obfuscated) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
		return new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), "UTF-8");
	}
}
