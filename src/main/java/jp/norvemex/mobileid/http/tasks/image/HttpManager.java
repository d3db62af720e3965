/*
 * Process-wide holder of the app's Volley request queue, its image loader and the batch
 * DownloadManager, created once by the synchronized getInstance and then shared. The constructor
 * builds the queue first because the BitmapImageLoader is built on it. The add, cancel and cache
 * methods all go through lazy getters that create their object on first use.
 */
package jp.norvemex.mobileid.http.tasks.image;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import javax.net.ssl.SSLContext;

import jp.norvemex.mobileid.http.tasks.dispatch.DownloadManager;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadManagerFactory;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadTask;
import jp.norvemex.mobileid.http.tasks.dispatch.RequestConnector;
import jp.norvemex.mobileid.http.tasks.dispatch.ssl.TlsSocketFactory;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

public class HttpManager {

	private final Logger logger = Logger.forClass(HttpManager.class);

	private static HttpManager instance;

	private static Context appContext;
	
	public static int requestTimeout = -1;
	
	private RequestQueue requestQueue;

	private ImageLoader imageLoader;

	private DownloadManager downloadManager;

	private HttpManager(Context context) {

		// The static context is reset whenever a manager is constructed, which getInstance does
		// only once.
		appContext = context;

		requestQueue = getRequestQueue2();
		downloadManager = getDownloadManager();
		imageLoader = new BitmapImageLoader(requestQueue,
				new BitmapMemoryCache(this, context), appContext);
	}

	public synchronized static HttpManager getInstance(Context context) {

		if (instance == null) {
			instance = new HttpManager(context);
		}

		return instance;
	}

	/**
	 * Builds the queue on the first call and returns the same one afterwards. Below API 20 it
	 * tries a TLSv1 context with the default key and trust managers; if that throws, the error is
	 * logged and the factory stays null, so HurlStack keeps its default connection handling.
	 */
	private RequestQueue getRequestQueue2() {

		if (requestQueue == null) {
			// below API 20, force a TLSv1 socket factory
			TlsSocketFactory sslSocketFactory = null;
			try {
				if (Build.VERSION.SDK_INT < 20) {
					SSLContext sslContext = SSLContext.getInstance("TLSv1");
					sslContext.init(null, null, null);

					sslSocketFactory = new TlsSocketFactory(
							sslContext.getSocketFactory());
				}
			} catch (Exception e) {
				logger.errorWithThrowable("getRequestQueue()", e);

			}
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext(),
					new HurlStack(null, sslSocketFactory));
		}

		return requestQueue;
	}
	
	public DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			// The RequestConnector is given two nulls; the manager is created once and reused.
			downloadManager = DownloadManagerFactory.create(appContext.getApplicationContext(), new RequestConnector(null, null));
		}

		return downloadManager;
	}

	public <T> void addRequest(Request<T> request) {
		getRequestQueue2().add(request);
	}
	
	public <T> void addDownload(DownloadTask downloadTask) {
		getDownloadManager().add(downloadTask);
	}
	
	public <T> void cancelDownload(DownloadRequest downloadRequest){
		getDownloadManager().cancel(downloadRequest);
	}

	/**
	 * Clears the queue's cache of HTTP responses; the image loader's in-memory bitmap cache is
	 * separate and left untouched.
	 */
	public void clearCache() {
		getRequestQueue2().getCache().clear();
	}

	public ImageLoader getImageLoader() {
		return this.imageLoader;
	}

}
