package it.cup2000.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

import it.cup2000.Base64;

/**
 * Utility per criptare e decriptare delle stringhe con DES e per creare degli hash
 * tramite gli algoritmi SHA-1 e MD5.
 */
public class Encrypter
{
	private static Logger logger = Logger
			.getLogger(Encrypter.class.getName());

	/**
	 * Oggetto apposito per la crittazione.
	 */
	private Cipher encryptCipher;

	/**
	 * Oggetto apposito per la decrittazione.
	 */
	private Cipher decryptCipher;

	/**
	 * Costruttore con indicazione della chiave.
	 * 
	 * @param key chiave DES
	 */
	public Encrypter(String key) throws InvalidKeyException,
			InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		// Create the keys
		KeySpec keySpec = new DESKeySpec(key.getBytes());
		SecretKey secretKey = SecretKeyFactory.getInstance("DES")
				.generateSecret(keySpec);

		encryptCipher = Cipher.getInstance("DES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);

		decryptCipher = Cipher.getInstance("DES");
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
	}

	/**
	 * Cripta una stringa.
	 */
	public String encrypt(String str) throws UnsupportedEncodingException,
			IllegalBlockSizeException, BadPaddingException
	{
		// Encode the string into UTF-8
		byte[] utf8 = str.getBytes("UTF-8");
		// Encrypt
		byte[] ciphertext = encryptCipher.doFinal(utf8);
		// Encode bytes to base64
		return Base64.encodeBytes(ciphertext);
	}

	/**
	 * Decripta una stringa.
	 */
	public String decrypt(String str) throws IOException,
			IllegalBlockSizeException, BadPaddingException
	{
		// Decode
		byte[] utf8 = Base64.decode(str);
		// Decrypt
		return new String(decryptCipher.doFinal(utf8), "UTF-8");
	}

	/**
	 * Calcola l'hash di una stringa tramite l'algoritmo SHA-1.
	 */
	public static String getSHA1Hash(String value)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return getHash(value, "SHA-1");
	}

	/**
	 * Calcola l'hash di una stringa tramite l'algoritmo MD5.
	 */
	public static String getMD5Hash(String value)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return getHash(value, "MD5");
	}

	/**
	 * Calcola l'hash esadecimale di una stringa tramite l'algoritmo indicato.
	 */
	private static String getHash(String value, String algorithmType)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest algorithm = MessageDigest.getInstance(algorithmType);
		algorithm.reset();
		algorithm.update(value.getBytes("UTF-8"));
		StringBuffer hexString = new StringBuffer();
		byte[] digest = algorithm.digest();
		for (int i = 0; i < digest.length; i++)
		{
			int r = digest[i];
			String tmp = Integer.toHexString(0xFF & r);
			hexString.append(pad(tmp, 2).toUpperCase());
		}
		return hexString.toString();
	}

	/**
	 * Completa la stringa con zeri a sinistra fino alla lunghezza l.
	 */
	private static String pad(String i, int l)
	{
		while (i.length() < l)
			i = '0' + i;
		return i;
	}

}
