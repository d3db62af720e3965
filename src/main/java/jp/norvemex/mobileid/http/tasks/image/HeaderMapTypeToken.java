/*
 * Subclassing TypeToken captures HashMap<String, String>, so Gson can deserialise header JSON into
 * that generic type.
 */
package jp.norvemex.mobileid.http.tasks.image;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class HeaderMapTypeToken extends TypeToken<HashMap<String, String>> {

	final DownloadRecord record;

	HeaderMapTypeToken(DownloadRecord downloadRecord) {

		this.record = downloadRecord;
	}

}
