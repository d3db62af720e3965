package jp.norvemex.mobileid.installer.dev;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/* Obfuscated preferences */
public class SecureSharedPreferences {

  /** Hex Characters */
  private static final String HEX = "0123456789ABCDEF";

  /** The actual obfuscated preferences */
  protected SharedPreferences preferences;

  /** The seed used to generate obfuscation */
  private String keySeed = "";

  /**
   * Constructor creates a secure instance using device ID + "w"
   * 
   * @param context
   * @param prefsName
   *          = the name of the file
   */
  public SecureSharedPreferences(Context context, String prefsName) {
    this(context, prefsName, null);
  }

  /**
   * Creates the Secure SharedPreference with the given key seed
   */
  public SecureSharedPreferences(Context context, String prefsName,
      String keySeed) {

    // If a key is not provided, generate using deviceID
    if (keySeed == null) {
      this.generateDefaultKey(context);
    } else {
      // Store the key
      this.keySeed = keySeed;
    }

    // Opens the underlying SharedPreferences
    this.preferences = context.getSharedPreferences(prefsName,
        Context.MODE_PRIVATE);
  }

  /**
   * Converts byte to hex representation
   * 
   * @param sb
   * @param b
   */
  private void appendHex(StringBuffer sb, byte b) {
    sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
  }

  /**
   * Handles Cryptography to Decrypt content
   * 
   * @param seed
   *          = the raw key
   * @param encrypted
   * @return
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  private byte[] decrypt(byte[] seed, byte[] encrypted)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    // Generate the key to decrypt, using the seed
    SecretKeySpec skeySpec = new SecretKeySpec(seed, "AES");

    // Instantiate the Cypher to decrypt
    Cipher cipher = Cipher.getInstance("AES");

    // Initialises the Cypher
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);

    // Returns the decrypted content
    return cipher.doFinal(encrypted);
  }

  /**
   * Handles Cryptography to Encrypt content
   * 
   * @param seed
   *          = the raw key
   * @param decrypted
   * @return
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  private byte[] encrypt(byte[] seed, byte[] decrypted)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    // Generate the key to encrypt, using the seed
    SecretKeySpec skeySpec = new SecretKeySpec(seed, "AES");

    // Instantiate the Cypher to encrypt
    Cipher cipher = Cipher.getInstance("AES");

    // Initialises the Cypher
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

    // Returns the encrypted content
    return cipher.doFinal(decrypted);
  }

  private byte[] getRawKey(byte[] seed) throws NoSuchAlgorithmException {

    // The same seed gives the same 128-bit key: the first half of its SHA-256 digest
    return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
  }

  /**
   * Receives a string containing Hex and returns it decrypted
   * 
   * @param seed
   * @param encrypted
   * @return
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  public String decrypt(String seed, String encrypted)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] rawKey = getRawKey(seed.getBytes());
    byte[] enc = toByte(encrypted);
    byte[] result = decrypt(rawKey, enc);
    return new String(result);
  }

  /**
   * Receives a string containing and returns it encrypted in Hex
   * 
   * @param seed
   * @param cleartext
   * @return
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  public String encrypt(String seed, String cleartext)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    // Generate the raw key
    byte[] rawKey = getRawKey(seed.getBytes());

    // Generate the result
    byte[] result = encrypt(rawKey, cleartext.getBytes());

    return toHex(result);
  }

  /**
   * @param context
   */
  protected void generateDefaultKey(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    this.keySeed = telephonyManager.getDeviceId() + "w";
  }

  /**
   * Returns the value of a preference, decrypted
   * 
   * @param key
   * @param defaultValue
   * @return
   */
  public String getString(String key, String defaultValue) {

    // Return the value in the preferences
    String storedText = preferences.getString(key, defaultValue);

    try {

      // Tries decryption
      defaultValue = this.decrypt(this.keySeed, storedText);

    } catch (Exception e) {

    }

    // Return the correct or default value
    return defaultValue;
  }

  /**
   * Stores a value in a key
   * 
   * @param key
   * @param value
   */
  public void putString(String key, String value) {
    try {

      // Generate the encrypted form of value
      String encyrptedValue = this.encrypt(this.keySeed, value);

      // Sets to SharedPreferences
      SharedPreferences.Editor edit = preferences.edit();

      // Sets the value
      edit.putString(key, encyrptedValue);

      // Stores the preference
      edit.commit();
    } catch (Exception e) {

    }
  }

  /**
   * Auxiliar Method to transform a string in Hex to a byte Array
   */
  public byte[] toByte(String hexString) {
    int len = hexString.length() / 2;
    byte[] result = new byte[len];
    for (int i = 0; i < len; i++)
      result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16)
          .byteValue();
    return result;
  }

  /**
   * Converts a byte array to String Hex representation
   * 
   * @param buf
   * @return
   */
  public String toHex(byte[] buf) {
    if (buf == null) {
      return "";
    }

    StringBuffer result = new StringBuffer(2 * buf.length);
    for (int i = 0; i < buf.length; i++) {
      this.appendHex(result, buf[i]);
    }
    return result.toString();
  }
}
