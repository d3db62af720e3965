/*
 * Converts a serializable object to a Base64 string and back, so that objects can be stored as
 * strings in SharedPreferences. ObjectToString serializes with Java object streams and then
 * Base64-encodes the bytes. StringTOObject reverses both steps in one pass by reading an
 * ObjectInputStream over a Base64InputStream. getSerializePref reads a stored string, decodes it,
 * and turns every failure into null.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import jp.norvemex.mobileid.logging.Logger;

public class SerializeUtil {
	private static final Logger	log	= Logger.forClass(SerializeUtil.class);

	/** String エンコード */
	public static String ObjectToString(Object o) throws IOException {
		// Works in two passes: the object is first serialized to raw bytes, then those bytes are
		// Base64-encoded with Base64.DEFAULT, which wraps lines, and the encoded ASCII bytes
		// become the returned string.
		ByteArrayOutputStream out  = new ByteArrayOutputStream();
		ObjectOutputStream	  oos  = new ObjectOutputStream(out);
		oos.writeObject(o);
		byte[]				  bytes = out.toByteArray();
		oos.close();
		out.close();

		out = new ByteArrayOutputStream();
		Base64OutputStream base64OutputStream = new Base64OutputStream(
				out, Base64.DEFAULT);
		base64OutputStream.write(bytes);
		// Closing the Base64 stream writes the last partial group and its padding, so the output
		// is read only after this close.
		base64OutputStream.close();
		out.close();
		bytes = out.toByteArray();
		return new String(bytes);
	}

	/** String デコード
	 *
	 * @param str String
	 * @return Object
	 * @throws IOException
	 * @throws ClassNotFoundException */
	public static Object StringTOObject(String str) throws IOException,
			ClassNotFoundException {
		Object object = null;
		byte[] bytes = str.getBytes();
		// A string shorter than three bytes returns null without any decoding; the "{}" default
		// from getSerializePref is two bytes, so a missing key ends here.
		if(bytes.length < 3){
			log.debug("StringTOObject() bytes.length < 3");
			return object;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		Base64InputStream base64InputStream = new Base64InputStream(in,
				Base64.DEFAULT);
		// Base64 decoding happens lazily as the ObjectInputStream reads, so bad input surfaces as
		// an IOException from here or from readObject.
		ObjectInputStream ois = new ObjectInputStream(base64InputStream);
		object = ois.readObject();
		ois.close();
		return object;
	}

	/**
	 * @param tagName     String
	 * @param sharedPreferences SharedPreferences
	 * @return Object
	 */
	public static Object getSerializePref(String tagName,
			SharedPreferences sharedPreferences) {
		log.debug("getSerializePref() ");
		try {
			String content = sharedPreferences.getString(tagName, "{}");
			Object obj = SerializeUtil.StringTOObject(content);
			log.debug("getSerializePref() object:" + obj);
			return obj;
		} catch (StreamCorruptedException e) {
			log.errorWithThrowable("getSerializePref()", e);
		} catch (IOException e) {
			log.errorWithThrowable("getSerializePref()", e);
		} catch (ClassNotFoundException e) {
			log.errorWithThrowable("getSerializePref()", e);
		} catch (Exception e) {
			log.errorWithThrowable("getSerializePref()", e);
		}
		// Every exception is logged and swallowed, so null means either no stored value or a value
		// that could not be decoded, and callers cannot tell these apart.
		return null;
	}

}
