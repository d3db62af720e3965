/*
 * Converts a ContentValues into a database row. Keys in the keys set are copied with their type,
 * and "_id" is renamed to "l_id". Every other entry is collected into a HashMap that is
 * Java-serialized into a byte array stored under "extras". Null input gives null.
 */
package jp.norvemex.mobileid.installer;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.norvemex.mobileid.logging.Logger;

public class ContentValuesFactory
{

	private static Logger log = Logger.forClass (ContentValuesFactory.class);
	
	/**
	 * Whitelist of column names. Membership alone decides whether a value becomes its own column
	 * or goes into the serialized extras.
	 */
	static Set<String> keys = new HashSet<String> ();

	static
	{
		// Columns copied as they are; all other values go into the serialized "extras"
		keys.add ("packId");
		keys.add ("title");
		keys.add ("intent");
		keys.add ("itemType");
		keys.add ("iconType");
		keys.add ("iconPackage");
		keys.add ("iconResource");
		keys.add ("icon");
		keys.add ("container");
		keys.add ("screen");
		keys.add ("cellX");
		keys.add ("cellY");
		keys.add ("spanX");
		keys.add ("spanY");
		keys.add ("appWidgetId");
		keys.add ("uri");
		keys.add ("displayMode");
		keys.add ("isShortcut");
		keys.add ("widgetPkgName");
		keys.add ("widgetClsName");
	}

	/**
	 * Copies value with the matching typed put. A value of any other type (for example a
	 * Character) is not written at all, not even as null.
	 */
	private static void addValue(ContentValues values, String key, Object value)
	{
		if (value == null)
		{
			values.putNull(key);
		}
		else if (value instanceof Boolean)
		{
			values.put (key, (Boolean) value);
		}
		else if (value instanceof Byte)
		{
			values.put (key, (Byte) value);
		}
		else if (value instanceof byte[])
		{
			values.put (key, (byte[]) value);
		}
		else if (value instanceof Double)
		{
			values.put (key, (Double) value);
		}
		else if (value instanceof Float)
		{
			values.put (key, (Float) value);
		}
		else if (value instanceof Integer)
		{
			values.put (key, (Integer) value);
		}
		else  if (value instanceof Long)
		{
			values.put (key, (Long) value);
		}
		else if (value instanceof Short)
		{
			values.put (key, (Short) value);
		}
		else if (value instanceof String)
		{
			values.put (key, (String) value);
		}
	}

	public static ContentValues forDB (ContentValues aContentValues)
	{
		ContentValues values = null;
		if (aContentValues != null)
		{
			Map <String, Object> extras = new HashMap <String, Object> ();
			values = new ContentValues ();

			for (Map.Entry<String, Object> v : aContentValues.valueSet ())
			{
				log.debug("forDB: key: " + v.getKey() + " value: " + v.getValue());
				// Example: {title="A", _id=5, foo=1} becomes title="A", l_id=5, and extras holding
				// the serialized map {foo=1}.
				if (keys.contains(v.getKey()))
				{
					addValue(values, v.getKey(), v.getValue());
				}
				else if ("_id".equals(v.getKey()))
				{
					log.debug ("Converting _id to l_id");
					addValue(values, "l_id", v.getValue());
				}
				else
				{
					extras.put (v.getKey (), v.getValue ());
				}
			}

			// No "extras" column is written when every key was whitelisted or "_id".
			if (! extras.isEmpty ())
			{
				try
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					serializeToOutputStream (extras, bos);

					values.put ("extras", bos.toByteArray ());
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
			}
		}
		return values;
	}

	/**
	 * Closing the ObjectOutputStream also closes stream. A ByteArrayOutputStream keeps its bytes
	 * after close, so the caller can still call toByteArray.
	 */
	private static void serializeToOutputStream (	Object object,
													OutputStream stream) throws IOException
	{
		ObjectOutputStream objectStream = null;
		try
		{
			objectStream = new ObjectOutputStream (stream);
			objectStream.writeObject (object);
			objectStream.flush ();
		}
		finally
		{
			objectStream.close ();
		}
	}
}
