package com.calrodor.analyzer.util;

import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
  * Provides methods to simply encrypt and decrypt Strings 
  *  
  */
public class StringEncryptor implements Serializable{

	private static final long serialVersionUID = -1560774610548566343L;
	
	private static final String PREFIX = "LECRYPTO:";
	private static  final Log LOG =  LogFactory.getLog(StringEncryptor.class);
	
	private String key = "ENCRYPTION_KEY_PLACEHOLDER";
	private static StringEncryptor instance = null;
	
	
	
	/**
	 * Protected Constructor for singleton
	 */
  protected StringEncryptor() {
  }
	
  /**
   * Get an instance of the StringEncryptor class
   * @return StringEncryptor
   */
  public static StringEncryptor getInstance() {
    
    if (instance == null)  {
      instance = new StringEncryptor();
    }
    return instance;    
  }
  
  public static boolean isEncrypted(final String string) {
    if (string != null) {
      return string.startsWith(PREFIX);
    } else {
      return false;
    }      
  }
	
	/**
	 * Encrypt the input String
	 * @param input
	 * @return Base64 encrypted value
	 */
	public String encrypt(final String input) {
		return encryptWithKey(input , key); 
	}
	

	public String encryptWithKey(final String input, final String key) {
		
	  final String result = reverse(input + key);	  
	  return withPrefix(new String(Base64.encodeBase64(result.getBytes())));					
	}
	
	/**
	 * Decrypt the Base64 input string
	 * @param input
	 * @return the plain text string
	 */
	public String decrypt(final String input) {
		return decryptWithKey(input , key);
	}
	
	public String decryptWithKey(final String input, final String key) {
		
	  final String stripPrefix = stripPrefix(input);	  
	  final String decoded = new String(Base64.decodeBase64(stripPrefix.getBytes()));
	  
	  final String decrypted = reverse(decoded);	  
	  return decrypted.substring(0,  decoded.length() - key.length());
	}


	private String reverse(final String string) {
		final int length = string.length();
		final StringBuilder reverse = new StringBuilder(length);
			
    for (int i = length - 1; i >= 0; i--) {
									
							
			reverse.append(string.charAt(i));
						
		}
			
		return reverse.toString();	
	}
	
	
	/**
	 * Prepend the encryption prefix
	 * @param input
	 * @return
	 */
	private String withPrefix(final String input) {
		return PREFIX + input;
	}
	
	/**
	 * Strip off the encryption prefix
	 * @param input
	 * @return
	 */
	private String stripPrefix(String input) {
		return input.substring(PREFIX.length(), input.length());
	}
	
}
