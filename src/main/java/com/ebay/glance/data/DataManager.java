/*
 * Persists app settings in one private SharedPreferences file and keeps a network token encrypted
 * with an AES key held in the cache directory. getSecretKey loads or creates that key into a
 * static field, and every method that encrypts or decrypts calls it first, since encrypt and
 * decrypt read the field directly. The token goes to key.bin as a two-byte length followed by
 * ciphertext, and a static copy of it spares later file reads until deleteToken clears both.
 * Username values are stored encrypted and Base64-encoded, while booleans, strings and ints are
 * stored as plain preference entries under the key constants declared here.
 */
package com.ebay.glance.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DataManager{
	
	// preferences values
	public static final String NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";
	public static final String SET_DEFAULT_NOTIFICATIONS = "SET_DEFAULT_NOTIFICATIONS";
	public static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
	public static final String REGISTERED_APP_VERSION = "REGISTERED_APP_VERSION";
	public static final String WATCHED_ENDING_TIME = "WATCHED_ENDING_TIME";
	public static final String BID_ENDING_TIME = "BID_ENDING_TIME";
	public static final String USER_ID = "USER_ID";
	public static final String EULA_ACCEPTED = "EULA_ACCEPTED";
	public static final String USER_COUNTRY_CODE = "USER_COUNTRY_CODE";
	public static final String USER_POSTAL_CODE = "USER_POSTAL_CODE";
	public static final String USER_SITE_ID = "USER_SITE_ID";
	public static final String USER_COUNTRY = "USER_COUNTRY";
	public static final String USER_TEST_ID = "USER_A_B_TEST_ID";
	public static final String USER_TEST_BUCKET = "USER_A_B_TEST_BUCKET";
	
	// preferences file name
	private static final String PREFERENCE_NAME = "ebay_glance_handset_prefs";
	
	/**
	 * In-memory copy of the token; once set by saveToken or getToken, getToken returns it without
	 * touching the file or the key.
	 */
	private static String netToken = null;
	/**
	 * Shared by encrypt and decrypt; it stays null until getSecretKey succeeds, so a failed load
	 * leaves both throwing a NullPointerException that their callers catch and print.
	 */
	private static SecretKey key = null;
	
	// Loads the AES key from the cache directory, generating and storing it on first use
	private static final void getSecretKey(Context context)
	{
		try
		{
			// Only the first successful call does any file work; later calls return at once
			// because the key is already cached.
			if (key == null)
			{
				File secret_file = new File(context.getCacheDir(), "secret.bin");
				if (secret_file.exists())
				{
					FileInputStream fis = new FileInputStream(secret_file);
					ObjectInputStream ois = new ObjectInputStream(fis);
					
					// The file holds the key as a serialized object written by the else branch
					// below, so the two branches must keep the same format.
					key = (SecretKey)ois.readObject();
					
					ois.close();
				}
				else
				{
					KeyGenerator kgen = KeyGenerator.getInstance("AES"); 
				    // Left to seed itself, so each install draws a key of its own.
				    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
				    kgen.init(128, sr);
				    key = kgen.generateKey();
					
					secret_file.createNewFile();
					
					FileOutputStream fos = new FileOutputStream(secret_file);
					
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					
					oos.writeObject(key);
					
					oos.close();
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are only printed; the caller carries on and meets the failure later when key
			// is still null.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes the stored token file and the cached copy, so the next getToken returns null until
	 * saveToken runs again.
	 */
	public static final void deleteToken(Context context)
	{
		File tokenFile = new File(context.getCacheDir(), "key.bin");
		
		if (tokenFile.exists())
			tokenFile.delete();
		
		netToken = null;
	}
	
	public static final void saveToken(Context context, String token)
	{
		try 
		{
			// The cached copy is set before any file work, so getToken returns this token for the
			// life of the process even if the write below fails.
			netToken = token;
			getSecretKey(context);
			File tokenFile = new File(context.getCacheDir(), "key.bin");
			tokenFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(tokenFile);
			byte[] data = encrypt(token);
			// The length takes two bytes, high byte first.
			fos.write(data.length >> 8);
			// write(int) keeps only the low eight bits, so a 48-byte ciphertext becomes the bytes
			// 0 and 48; the header can express lengths up to 65535.
			fos.write(data.length);
			fos.write(data);
			fos.flush();
			fos.close();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public static final String getToken(Context context)
	{
		try 
		{
			if (netToken != null)
				return netToken;
			
			getSecretKey(context);
			File tokenFile = new File(context.getCacheDir(), "key.bin");
			
			if (!tokenFile.exists())
			{
				return null;
			}
				
			FileInputStream fis = new FileInputStream(tokenFile);
			// Rebuilds the length from the two header bytes: 0 and 48 give (0 << 8) | 48 = 48. On
			// an empty file both reads return -1, giving -1, which the check below turns into
			// null.
			int length = (fis.read() << 8) | fis.read();
			
			if (length < 1)
			{
				fis.close();
				return null;
			}
			
			byte[] data = new byte[length];

			fis.read(data);
			fis.close();
			
			// Caching the decrypted token lets later calls skip the file and the cipher.
			netToken = decrypt(data);
			return netToken;
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
        // Reached only when an exception was caught above.
        return null;
	}
	
	/**
	 * Relies on getSecretKey having set key; the string is encoded with the platform default
	 * charset, which decrypt also uses to rebuild it.
	 */
	private static final byte[] encrypt(String value) throws Exception
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
		
		Cipher cipher = Cipher.getInstance("AES");
		
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		
		return cipher.doFinal(value.getBytes());
	}
	
	private static final String decrypt(byte[] data) throws Exception
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
		
		Cipher cipher = Cipher.getInstance("AES");
		
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		
		byte[] decrypted = cipher.doFinal(data);
		
		return new String(decrypted);
	}
	
	/**
	 * Stores name encrypted and Base64-encoded under the given preference key; a null context
	 * makes this a no-op.
	 */
	public static final void setUsernamePreference(Context context, String key, String name)
	{
		if (context != null)
		{
			getSecretKey(context);
			
			try 
			{
				SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
				SharedPreferences.Editor editor = pref.edit();
				String encoded = Base64.encodeToString(encrypt(name), Base64.DEFAULT);
				editor.putString(key, encoded);
				editor.commit();
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
	
	public static final String getUsernamePreference(Context context, String key)
	{
		try
		{
			getSecretKey(context);
			
			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
			
			// A missing entry reads as an empty string, and any decode or decrypt failure falls
			// through to the catch, which also yields an empty string.
			String encoded = pref.getString(key, "");
			
			byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
			
			return decrypt(bytes);
			
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			
			return "";
		}
	}
	
	/**
	 * The boolean, string and int setters share one pattern: nothing happens for a null context,
	 * and commit writes the change synchronously.
	 */
	public static final void setPreference(Context context, String key, boolean value)
	{
		if (context != null)
		{
			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}
	
	public static final boolean getBooleanPreference(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
		// Absent keys read as false.
		return pref.getBoolean(key, false);
	}
	
	public static final void setPreference(Context context, String key, String value)
	{
		if (context != null)
		{
			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	public static final String getStringPreference(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
		return pref.getString(key, "");
	}
	
	// Int values!
	public static final void setPreference(Context context, String key, int value)
	{
		if (context != null)
		{
			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}
	
	public static final int getIntegerPreference(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
		// Absent keys read as -1, so -1 signals that no int is stored.
		return pref.getInt(key, -1);
	}
	
	public static int getSiteIDPreference(Context context, String key) {
		// Only a stored 0 is rewritten; an absent key still returns -1, and the replacement is
		// saved under USER_SITE_ID whatever key was read.
		int toReturn = getIntegerPreference(context, key);
		
		// A stored site ID of 0 is replaced by site 21
		if (toReturn==0) {
			setPreference(context, USER_SITE_ID, 21);
			toReturn = 21;
		}
		return toReturn;
	}
	
}
