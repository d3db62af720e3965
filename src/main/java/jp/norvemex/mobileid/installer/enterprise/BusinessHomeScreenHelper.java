/*
 * Builds a destination URI for one pack content item and copies that item's stored file into it
 * through the application's ContentResolver. The URI comes from the item's "sendToUri" attribute
 * map (scheme and authority) plus the item's file name. Failures do not throw: they record install
 * reason code PACK_INSTALL_BAD_CONTENT and reason PACK_INSTALL_BAD_CONTENT_SENDTOURI on the item.
 * The one exception is a Throwable that is not an Exception, which is recorded and then rethrown.
 * One shared instance is reached through instance() and holds no state besides its logger.
 */
package jp.norvemex.mobileid.installer.enterprise;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import jp.norvemex.mobileid.installer.interfaces.DataParameter.ErrorCode;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class BusinessHomeScreenHelper {
	private final Logger log = Logger.forClass(BusinessHomeScreenHelper.class);
	private static final BusinessHomeScreenHelper mSingleton = new BusinessHomeScreenHelper();
	protected BusinessHomeScreenHelper() {
		
	}
	
	public static BusinessHomeScreenHelper instance() {
		return mSingleton;
	}
	public String extractSendToUri(MtsPackListGson.PackMts.Content mtsPackContent) {
		StringBuilder sb = new StringBuilder();
		Object obj = mtsPackContent.getAttributeObject("sendToUri");
		if (null != obj) {
			try {
				// A non-Map attribute, or a map value that is not a String, raises
				// ClassCastException, which the catch below turns into the same marking as missing
				// fields.
				@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String,String>)obj;
				// scheme
				String scheme = map.get("scheme");
				// authority
				String authority = map.get("authority");
				if ( null != scheme && 
						0 != scheme.length() && 
						null != authority &&
						0 != authority.length()) {
					sb.append(scheme).append("://").append(authority).append("/").append(mtsPackContent.getFileName());
				} else {
					// Cannot be empty
					mtsPackContent.setInstallReasonCode(ErrorCode.PACK_INSTALL_BAD_CONTENT);
					mtsPackContent.setInstallReason(ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI);
				}
			} catch (Exception e) {
				mtsPackContent.setInstallReasonCode(ErrorCode.PACK_INSTALL_BAD_CONTENT);
				mtsPackContent.setInstallReason(ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI);
			}
		}
		return sb.toString();
	}

	/**
	 * Does nothing when extractSendToUri returns "". In that case the item's reason fields are the
	 * only sign of whether the attribute was absent or malformed.
	 */
	public void sendFile(MtsPackListGson.PackMts.Content mtsPackContent) {
		String uriStr = extractSendToUri(mtsPackContent);
		if (0 < uriStr.length()) {
			Uri uri = Uri.parse(uriStr);
			File file = new File(mtsPackContent.getStoredPath());
			
			BufferedOutputStream output = null;
			try {
				if (log.isDebugEnabled()) {
					log.debug("sendFile(Content): Opening URI for writing = " + uri.toString());
				}
				// Mode "w" opens the target for writing. A provider that cannot open the URI
				// raises FileNotFoundException, which is handled by the first catch.
				output = new BufferedOutputStream(Util.getApplication().getContentResolver().openOutputStream(uri, "w"));
				// The copy helper reports failure by its boolean result rather than by throwing,
				// so a false result needs its own marking.
				boolean success = Util.copyFileToOutputStream(file, output);
				if (!success) {
					mtsPackContent.setInstallReasonCode(ErrorCode.PACK_INSTALL_BAD_CONTENT);
					mtsPackContent.setInstallReason(ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI);
				}
			} catch (FileNotFoundException e) {
				log.warnWithThrowable("sendFile(Content): ", e);
				mtsPackContent.setInstallReasonCode(ErrorCode.PACK_INSTALL_BAD_CONTENT);
				mtsPackContent.setInstallReason(ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI);
			} catch (Exception e) {
				log.warnWithThrowable("sendFile(Content): ", e);
				mtsPackContent.setInstallReasonCode(ErrorCode.PACK_INSTALL_BAD_CONTENT);
				mtsPackContent.setInstallReason(ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI);
			} catch (Throwable e) {
				// Mark the content as failed before propagating errors
				mtsPackContent.setInstallReasonCode(ErrorCode.PACK_INSTALL_BAD_CONTENT);
				mtsPackContent.setInstallReason(ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI);
				// Only Errors can reach this clause, because the earlier catch takes every
				// Exception, so the precise rethrow compiles without a throws clause.
				throw e;
			} finally {
				// Closing also flushes the buffer. A failure here is logged and marks the content.
				if (null != output) {
					try {
						// Closing flushes the buffered bytes, so a close failure can leave the
						// target incomplete even after the copy reported success; that is why the
						// item is marked here as well.
						output.close();
					} catch (IOException e) {
						log.warnWithThrowable("sendFile(Content): ", e);
						mtsPackContent.setInstallReasonCode(ErrorCode.PACK_INSTALL_BAD_CONTENT);
						mtsPackContent.setInstallReason(ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI);
					}
				}
			}
		}
	}
}
