/*
 * Builds and starts a RequestQueue that caches responses on disk in a "volley" folder under the
 * app cache directory and sends requests through a BasicNetwork over the given HTTP stack, or over
 * a default one picked by SDK level when null is passed.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;

import java.io.File;

public class RequestQueueFactory {
    public static RequestQueue newRequestQueue(final Context context, HttpStack stack) {
        final File cacheDir = new File(context.getCacheDir(), "volley");

        // Stays "volley/0" if the package lookup throws; the user agent is only read when the
        // pre-API-9 stack is built.
        String userAgent = "volley/0";
        try {
                final String packageName = context.getPackageName();
                final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new HurlStack();
            } else {
            	// Before API 9, use the AndroidHttpClient based stack.
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        final BasicNetwork network = new BasicNetwork(stack);

        final RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        
        queue.start();

        return queue;
    }
}
