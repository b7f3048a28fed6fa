package com.torrotix.commons.web.authentication;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.WebException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Stores the login and password AES-encrypted with the configured key, then Base64- and
 * URL-encoded.
 */
public class SecureCookieAuthenticator extends AbstractCookieAuthenticator {
    /** Local constant for UTF-8. */
    private final String ENCODING = "UTF-8";

    /** Local constant for AES algorithm. */
    private final String AES_ALGORITHM = "AES";
    
    /**
     * Decode a token from its encoded (plain text) form.
     * @param token the token to convert to plain text; this is Base64.
     * @param key the key to use to decrypt.
     * @throws GeneralSecurityException if something crashes
     * @throws UnsupportedEncodingException should never
     * @return the plain text form of the token, or null if the token is not Base64.
     */
    private String decodeCookieToken(String token, Key key) throws GeneralSecurityException,
            UnsupportedEncodingException {
        if (token == null)
        {
            throw new IllegalArgumentException("Token cannot be null");
        }
        if (key == null)
        {
            throw new IllegalArgumentException("Key cannot be null");
        }
        
        String result = null;
        
        byte[] base64CipherBytes = token.getBytes();
        
        // Input that is not Base64 returns null without decrypting. The base class treats that as
        // an invalid cookie and clears it.
        if (Base64.isArrayByteBase64(base64CipherBytes)) {
            // A bare "AES" uses the provider's default mode and padding. Encryption and decryption
            // must use the same transformation, or existing cookies will not decrypt.
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);  
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] cipherBytes = Base64.decodeBase64(base64CipherBytes);
            // A wrong key or altered value usually fails here with a GeneralSecurityException,
            // which the caller reports as WebException.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            result = new String(plainBytes, ENCODING);
        }

        return result; 
    }

    /**
     * Encodes a token into a cipher text form.
     * @param creds the plain text form of the token to encode.
     * @param key the key to encode with.
     * @throws GeneralSecurityException if something goes wrong.
     * @throws UnsupportedEncodingException if UTF-8 isn't allowed. Should never happen.
     * @return the token
     */
    private String createCookieToken(String creds, Key key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        
        if (creds == null) {
            throw new IllegalArgumentException("Credentials cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plainBytes = creds.getBytes(ENCODING);

        byte[] cipherBytes = cipher.doFinal(plainBytes);
        // With the usual PKCS5 padding, 20 bytes of credentials become 32 cipher bytes and then 44
        // Base64 characters.
        byte[] base64CipherBytes = Base64.encodeBase64(cipherBytes);

        return new String(base64CipherBytes, ENCODING);
    }

    /**
     * Builds the key from the configured raw login cookie key.
     */
    protected Key getKey() {
        // A new key spec is built on every call. Changing the configured key makes all existing
        // cookies fail to decrypt.
        return new SecretKeySpec(WebConfig.getInstance().getRawLoginCookieKey().getBytes(), AES_ALGORITHM);
    }
    
    /**
     * Generates a new random AES key.
     * @return the generated key.
     */
    Key createKey() {
        // Generates a fresh key of the provider's default size. It is independent of the
        // configured raw key.
        Key result = null;
        
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(AES_ALGORITHM);
            result = keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException nsae) {
            // should never happen
            throw new IllegalStateException(AES_ALGORITHM + " is not supported");
        }
    
        return result;
    }
    
    /**
     * Creates a cookie value so it can be used to later create a cookie.
     * @param login the name of the user.
     * @param password the password of the user.
     * @return the value of the cookie to send.
     * @throws WebException if the encoding fails.
     */
    @Override
    String createCookieValue(String login, String password) throws WebException {
        String urlBase64CipherToken = null;
        
        try {
            // Reading splits at the first NUL, so a NUL inside the login would move characters
            // into the password.
            String plainToken = login + "\0" + password;
            
            String base64CipherToken = createCookieToken(plainToken, getKey());
            // Base64 output may contain '+', '/' and '=', which are URL-encoded before going into
            // the cookie.
            urlBase64CipherToken = URLEncoder.encode(base64CipherToken, ENCODING);
        }
        catch (UnsupportedEncodingException uee) {
            // should never happen
            logger.error("This should never happen", uee);
        }
        catch (GeneralSecurityException gse) {
            throw new WebException("Encoding login cookie", gse); 
        }
        
        return urlBase64CipherToken;
    }
    
    /**
     * Gets the login and password from the cookie.
     * @param cookieValue the cookie value to decode
     * @return array with login and password or null if incompatible
     * @throws WebException if it fails
     */
    @Override
    protected String[] getLoginAndPassword(String cookieValue) throws WebException {
        String[] credentials = null;

        String urlBase64CipherToken = cookieValue;
        try {
            String base64CipherToken = URLDecoder.decode(urlBase64CipherToken, ENCODING);
            
            String plainToken = decodeCookieToken(base64CipherToken, getKey());
            // A null plain token leaves credentials null, which the base class treats as an
            // invalid cookie.
            if (plainToken != null) {
                // A limit of 2 keeps any later NUL inside the password.
                credentials = plainToken.split("\0", 2);
            }
        }
        catch (UnsupportedEncodingException uee) {
            // should never happen
            logger.error("This should never happen", uee);
        }
        catch (GeneralSecurityException gse) {
            throw new WebException("Decoding login cookie", gse); 
        }
        return credentials;
    }


}
