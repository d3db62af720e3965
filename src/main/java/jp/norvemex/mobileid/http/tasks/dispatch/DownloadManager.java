package jp.norvemex.mobileid.http.tasks.dispatch;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Runs download tasks on a few worker threads and cancels them by content id.
 */
public class DownloadManager {

	private static final Logger log = Logger.forClass(DownloadManager.class);

	private static final int WORKER_THREADS = 3;

	private final Context context;

	private final RequestConnector connector;

	private final ExecutorService executor;

	/**
	 * Tasks queued or running.
	 */
	private final Set<DownloadTask> tasks = Collections.newSetFromMap(new ConcurrentHashMap<DownloadTask, Boolean>());

	DownloadManager(Context context, RequestConnector connector) {
		this.context = context;
		this.connector = connector;
		final AtomicInteger threadCount = new AtomicInteger();
		this.executor = Executors.newFixedThreadPool(WORKER_THREADS, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "download-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void add(final DownloadTask task) {
		log.debug("add() id:" + task.getId());
		tasks.add(task);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.execute(context, connector);
				} finally {
					tasks.remove(task);
				}
			}
		});
	}

	/**
	 * Cancels every queued or running task of the request's content id. Each one still reports
	 * onDownloadComplete once, with REASON_CANCELED, from its worker thread.
	 */
	public void cancel(DownloadRequest request) {
		log.debug("cancel() id:" + request.getId());
		for (DownloadTask task : tasks) {
			if (task.getId() == request.getId()) {
				task.cancel();
			}
		}
	}
}
