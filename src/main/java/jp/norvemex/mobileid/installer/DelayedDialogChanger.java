/*
 * Background task that replays queued dialog changes one at a time on the UI thread. It waits for
 * each change to finish, then sleeps a second before the next. It stops when the queue is empty,
 * the task is cancelled, or the activity is no longer resumed.
 */
package jp.norvemex.mobileid.installer;

import android.app.DialogFragment;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

final class DelayedDialogChanger extends AsyncTask<Void, Void, Void>
{
	final ChameleonActivity activity;

	DelayedDialogChanger (ChameleonActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public Void doInBackground(Void[] params)
	{
		while (activity.iQueue.hasNext ())
		{
			// Checked here and again inside the Runnable, because the activity can pause between
			// posting and running.
			if (!isCancelled () && activity.iIsResumed)
			{
				// Blocks this thread until the UI-thread runnable has dequeued and applied its
				// entry, so hasNext is not rechecked before that entry is removed.
				final CountDownLatch LATCH = new CountDownLatch (1);
				activity.runOnUiThread (new Runnable ()
				{
					@Override
					public void run ()
					{
						if (!isCancelled () && activity.iIsResumed)
						{
							DialogFragment next = activity.iQueue.dequeue ();
							ChameleonActivity.log.verbose
							(
								"DelayedDialogChanger#doInBackground() change to " + next
							);
							// false keeps a change that fails because of a pause from being queued
							// again by the replay itself.
							activity.changeDialogInternal (next, false);
						}
						else
						{
							ChameleonActivity.log.debug
							(
								"DelayedDialogChanger#doInBackground()" +
									"$Runnable#run() double check for activity paused."
							);
						}
						LATCH.countDown ();
						ChameleonActivity.log.verbose
						(
							"DelayedDialogChanger#doInBackground()" +
								"$Runnable#run() finish. CountDownLatch#countDown() called."
						);
					}
				});
				try
				{
					ChameleonActivity.log.verbose
					(
						"DelayedDialogChanger#doInBackground() " +
							"runOnUiThread() CountDownLatch#await() start."
					);
					LATCH.await ();
					ChameleonActivity.log.verbose
					(
						"DelayedDialogChanger#doInBackground() " +
							"runOnUiThread() CountDownLatch#await() end."
					);
					// Spaces consecutive dialog changes one second apart. cancel(true) interrupts
					// this sleep, and the next loop pass then sees isCancelled and breaks.
					Thread.sleep (1000); // wait a second
				}
				catch (InterruptedException e)
				{
				}
			}
			else
			{
				ChameleonActivity.log.debug
				(
					"DelayedDialogChanger#doInBackground() Activity paused again!!!!"
				);
				break;
			}
		}
		return null;
	}
}
