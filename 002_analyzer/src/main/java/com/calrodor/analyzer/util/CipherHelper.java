package com.calrodor.analyzer.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class CipherHelper {

	private static final String PREFIX = "LECRYPTO:";
	private static final Log log = LogFactory.getLog(CipherHelper.class);
	
	// Default hex-encoded DESede key, used until setKey() supplies another one.
	private String key = "REPLACE_WITH_48_HEX_DIGIT_DESEDE_KEY"; //$NON-NLS-1$
	private static final byte[] iv = new byte[] { (byte) 0xA9, (byte) 0x9B,	(byte) 0x32, (byte) 0xD6, (byte) 0x15, (byte) 0x63, (byte) 0xC8, (byte) 0x63 };

	private static CipherHelper instance = null;

	protected CipherHelper() {
	}

	public static synchronized CipherHelper getInstance() {
		if (instance == null) {
			instance = new CipherHelper();
		}
		return instance;
	}

	// Tells if the text given is encrypted already or not.
	public static boolean isEncrypted(String text) {
		if (text != null) {
			return text.startsWith(PREFIX);
		}
 		return false;
	}

	public void setKey(String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		this.key = key;
		createCipher(this.key, Cipher.ENCRYPT_MODE);
	}

	// Creates an initial naming context and checks that a cipher can be built from the current key.
	public void initFromContext() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, NamingException {
		InitialContext initialContext = new InitialContext();
		try {
			createCipher(key, Cipher.ENCRYPT_MODE);
		} finally {
			initialContext.close();
		}
	}

	// Encrypts 'text' with the key loaded into this CipherHelper object.
	public String encrypt(String text) {
		return encrypt(text, key);
	}

	// Returns an encrypted (encoded) version of "text", using the given hex key.
	public String encrypt(String text, String strkey) {
		try {
			byte[] utf8 = text.getBytes("UTF8"); //$NON-NLS-1$

			// Create the cipher and encode
			Cipher cipher = createCipher(strkey, Cipher.ENCRYPT_MODE);
			byte[] enc = cipher.doFinal(utf8);

			// encode in BASE64 and return as an ASCII string
			BASE64Encoder encoder = new BASE64Encoder();
			return addPrefix(encoder.encode(enc));

		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public String decrypt(String encodedText) {
		return decrypt(encodedText, key);
	}

	// Returns a decrypted version of "encodedText"
	public String decrypt(String encodedText, String strkey) {
		try {
			String ebase64 = this.stripPrefix(encodedText);

			// create a binary array from the BASE64 string
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] rawString = decoder.decodeBuffer(ebase64);

			// create the cipher and decode to a UTF8 string
			Cipher cipher = createCipher(strkey, Cipher.DECRYPT_MODE);
			byte[] utf8 = cipher.doFinal(rawString);

			String s = new String(utf8, "UTF8"); //$NON-NLS-1$
			return s;

		} catch (Exception e) {
    		e.printStackTrace();
		}
		//Should only get here on an error.
		return null;
	}

	/**
	 * THIS IS NOT high security!
	 * Scrambles the text with the current key by reversing text and key together. This is the inverse function to unscramble.
	 * 
	 * @param text:		The text to scramble.
	 */
	public String scramble(String text) {
		return scrambleWithKey(text, key);
	} 
	
	/**
	 * THIS IS NOT high security!
	 * Given a string and a hex key, scramble the string via a symmetric reversal of the text and key.
	 * 
	 * @param text:	 The text to scramble.
	 * @param hexKey:		 The hex-representation of the key.
	 */
	public String scrambleWithKey(String text, String hexKey) {
		String revstr = reverse(text + hexKey); 
		// encode in BASE64 and return as an ASCII string
		BASE64Encoder encoder = new BASE64Encoder();
		return addPrefix(encoder.encode(revstr.getBytes(Charset.forName("UTF-8"))));		
	}

	/**
	 * THIS IS NOT high security!
	 * Takes a scrambled string, decodes it via a symmetric reversal, and returns the text without the encryption key. Unscramble is the inverse function of scramble.
	 * 
	 * @param encodedText:		The text to unscramble.
	 */
	public String unscramble(String encodedText) {
		return unscrambleWithKey(encodedText, key);
	} 

	/**
	 * THIS IS NOT high security!
	 * Takes a scrambled string, decodes it via a symmetric reversal, and returns the text without the encryption key. Unscramble is the inverse function of scramble.
	 * 
	 * @param encodedText:		The text to unscramble.
	 */
	public String unscrambleWithKey(String encodedText, String hexKey) {
		String str = null;
		try {
			String ebase64 = this.stripPrefix(encodedText);

			// create a binary array from the BASE64 string
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] rawString = decoder.decodeBuffer(ebase64);
			str = new String(rawString, "UTF-8");
			str = reverse(str);	// do unscramble by reversing the mapping: a scrambled version is reversed, so reverse to get back the original
			str = str.substring(0, str.length()-hexKey.length());	// strip key
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;

	} 

	/* Implementation details. */
	
	private Cipher createCipher(String strkey, int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding"); //$NON-NLS-1$

		SecretKeySpec key = new SecretKeySpec(hexToBytes(strkey), "DESede"); //$NON-NLS-1$
		IvParameterSpec aps = new IvParameterSpec(iv);

		c.init(mode, key, aps);
		return c;
	}

	private String reverse(String s) {
		int len = s.length ();
		StringBuffer dest = new StringBuffer (len);

		for (int i = (len - 1); i >= 0; i--)
		   dest.append (s.charAt (i));

		return dest.toString();
	}
	
	// Prefixes "base64text" with "PREFIX" to indicate that it's scrambled already.
	private String addPrefix(String base64text) {
		return PREFIX + base64text;
	}
	
	// Removes the prefix from an already encrypted string.
	private String stripPrefix(String encrypted) {
		return encrypted.substring(PREFIX.length());
	}
	
	private byte[] hexToBytes(String hexStr) {
		byte[] bytes = new byte[hexStr.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Byte.parseByte(hexStr.substring(2 * i, 2 * i + 1), 16) << 4) | Byte.parseByte(hexStr.substring(2 * i + 1, 2 * i + 2), 16));
		}
		return bytes;
	}
}
