/*
 * Wraps one AES/CBC/PKCS5Padding cipher whose key and IV are fixed at construction. It offers
 * one-shot encryption and decryption of whole arrays, plus a decrypt-mode cipher for streaming.
 * createInstance derives both values from a code string through the shared MD5 digest.
 */
package com.torlator.drm;

import android.util.Log;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.drm.exceptions.CryptographicException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographic  {

	private static final MessageDigest digest;
	private final IvParameterSpec ivSpec;
	private final SecretKeySpec keySpec;

	private static final String CIPHER_ALGORITHM_PROPERTIES = "AES/CBC/PKCS5Padding";
	/**
	 * Re-initialised at the stored IV before every encrypt, decrypt and initializeDecryptCipher
	 * call, so results never depend on earlier calls, but calls on one instance must not overlap.
	 */
	private Cipher aes;
	
	static {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("torlator.drm", "Fatal: unable to create message digest instance");
		}
		digest = messageDigest;
	}

	/**
	 * The key length picks the AES key size and iv must be one 16-byte AES block; createInstance
	 * passes two 16-byte MD5 digests.
	 */
	public Cryptographic(byte[] key, byte[] iv) throws DeviceConfigurationException {
		keySpec = new SecretKeySpec(key, "AES");
		ivSpec = new IvParameterSpec(iv);
		try {
			aes = Cipher.getInstance(CIPHER_ALGORITHM_PROPERTIES);
		} catch (NoSuchAlgorithmException e) {
			throw new DeviceConfigurationException("Cannot create cipher's instance", e);
		} catch (NoSuchPaddingException e) {
			throw new DeviceConfigurationException("Cannot create cipher's instance", e);
		}
	}

	public byte[] encrypt(byte[] bytes) throws CryptographicException {
		// Null in gives null out, in both directions, without touching the cipher.
		if(bytes == null)
			return null;
		
		try {
			aes.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			return aes.doFinal(bytes);
		} catch (InvalidKeyException e) {
			throw new CryptographicException("Bad cipher's key/paramater", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptographicException("Bad cipher's key/paramater", e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptographicException("cannot encrypt", e);
		} catch (BadPaddingException e) {
			throw new CryptographicException("cannot encrypt", e);
		}
	}

	public byte[] decrypt(byte[] bytes) throws CryptographicException {
		if (bytes == null)
			return null;

		try {
			initializeDecryptCipher();
			return aes.doFinal(bytes);
		} catch (InvalidKeyException e) {
			throw new CryptographicException("cannot decrypt", e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptographicException("cannot decrypt", e);
		} catch (BadPaddingException e) {
			throw new CryptographicException("cannot decrypt", e);
		} catch (InvalidAlgorithmParameterException e) {
            throw new CryptographicException("cannot decrypt", e);
        }
	}

	/**
	 * The key is the MD5 of uniqueCode and the IV is the MD5 of uniqueCode plus a fixed suffix, so
	 * one code always yields the same key and IV and data stays readable across instances;
	 * getBytes uses the platform default charset.
	 */
	public static Cryptographic createInstance(String uniqueCode) throws DeviceConfigurationException {
		String localRandom = uniqueCode + "IV_SALT_PLACEHOLDER";
		byte[] ivParamString = digest.digest(localRandom.getBytes());
		byte[] cipherKey = digest.digest(uniqueCode.getBytes());

		Cryptographic cryptographicInstance = new Cryptographic(cipherKey, ivParamString);

		return cryptographicInstance;
	}

	/**
	 * DecryptingStream calls this before each block window and feeds the cipher with update, so
	 * every window decrypts from the stored IV.
	 */
	public Cipher initializeDecryptCipher() throws InvalidKeyException, InvalidAlgorithmParameterException {
		aes.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return aes;
	}
}
