/*
 * Shows one dialog fragment at a time under the "dialog" tag, and holds back changes asked for
 * while the activity is not resumed. A change from the UI thread while paused goes into iQueue.
 * onResume sets iIsResumed and starts a DelayedDialogChanger, which replays the queue through
 * changeDialogInternal. onPause clears the flag and cancels that task. On resume the action bar
 * title and subtitle also get the default typeface.
 */
package jp.norvemex.mobileid.installer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.TextView;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.DialogNetworkTAndCError;
import jp.norvemex.mobileid.installer.widget.DialogTAndCError;

public abstract class ChameleonActivity extends Activity
{
	static final Logger log = Logger.forClass (ChameleonActivity.class);
	private static final String TAG_DIALOG = "dialog";

	/**
	 * Decides whether a change is applied now or queued. It is true only between onResume and
	 * onPause, and DelayedDialogChanger also reads it from its background thread.
	 */
	boolean iIsResumed = false;
	private DelayedDialogChanger iDelayedDialogChanger = null;
	/**
	 * Shared with DelayedDialogChanger, which drains it one entry at a time on the UI thread.
	 */
	DialogChangeDataQueue iQueue = new DialogChangeDataQueue ();

	public ChameleonActivity ()
	{
	}

	/**
	 * for waiting dialog changes after onResume.
	 */
	private void startDelayedDialogChange()
	{
		// A new task is made on each resume, because onPause cancels the previous one and an
		// AsyncTask cannot be executed twice.
		iDelayedDialogChanger = new DelayedDialogChanger (this);
		iDelayedDialogChanger.execute ((Void[])null);
	}

	public boolean changeDialog (DialogFragment f)
	{
		return changeDialogInternal (f, true);
	}

	/**
	 * Returns true only when the activity is resumed and either f was shown or f is null (remove
	 * only). When aIsFromUIThread is false and the activity is not resumed, the change is dropped
	 * rather than queued again. For example, a queued replay that lands just after onPause returns
	 * false and leaves the queue unchanged.
	 */
	protected boolean changeDialogInternal (final DialogFragment f, boolean aIsFromUIThread)
	{
		boolean rtn = false;
		if (log.isDebugEnabled ())
		{
			log.debug ("changeDialog(): ");
		}

		if (! iIsResumed)
		{
			log.debug ("changeDialog(): Activity is not resumed.");
			if (aIsFromUIThread)
			{
				log.debug ("changeDialog(): Queueing fragment.");
				iQueue.queue (f);
			}
		}
		else
		{
			// 今のFragmentを取得
			Fragment fragment = getFragmentManager ().findFragmentByTag (TAG_DIALOG);

			// 今のFragmentを消す
			FragmentTransaction tx = null;
			if (fragment != null)
			{
				if (log.isDebugEnabled ())
				{
					log.debug ("changeDialog(): removing current dialog");
				}
				tx = getFragmentManager ().beginTransaction ();
				tx.remove (fragment);
			}

			// The old dialog is removed in its own transaction, committed before the new one is
			// built. If that commit throws IllegalStateException (commit after state was saved),
			// it is logged and the new dialog is still tried.
			if (fragment != null)
			{
				try
				{
					tx.commit();
				}
				catch (java.lang.IllegalStateException e)
				{
					log.warn ("changeDialog(): can't remove fragment. IllegalStateException");
				}
			}
			// A null fragment means "remove current dialog only", so getting this far counts as
			// success.
			if (f != null)
			{
				try
				{
					DialogFragment f2 = f;
					tx = getFragmentManager ().beginTransaction ();
					// show() adds and commits under TAG_DIALOG, so the next call's
					// findFragmentByTag finds this dialog and removes it.
					f2.show (tx, TAG_DIALOG);

					if (log.isVerboseEnabled ())
					{
						log.verbose ("changeDialog(): successful");
					}
					rtn = true;
				}
				catch (java.lang.IllegalStateException e)
				{
					log.warn ("changeDialog(): can't show fragment. IllegalStateException");
				}
			}
			else
			{
				rtn = true;
			}
		}

		return rtn;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		Util.addToStack (this);
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
	}

	@Override
	protected void onPause ()
	{
		super.onPause ();
		// Cleared before cancelling so the task's own iIsResumed checks also stop any replay in
		// flight.
		iIsResumed = false;

		if (iDelayedDialogChanger != null)
			iDelayedDialogChanger.cancel (true);
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		iIsResumed = true;

		startDelayedDialogChange();

		// actionbarのタイトルをデフォルトフォントに設定
		int resId = 0;
		int resSubTitleId = 0;
		// Resource ids are looked up only on Honeycomb and later. A result of 0 means not found,
		// and the branches below then skip that view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// ActionBar title
			resId = getResources ().getIdentifier ("action_bar_title", "id", "android");
			resSubTitleId = getResources().getIdentifier("action_bar_subtitle",  "id", "android");
		}
		if (resId > 0)
		{
			TextView textView = (TextView)this.findViewById (resId);
			if (textView != null)
			{
				textView.setTypeface (Util.getDefaultTypeface ());
			}
		}
		if (resSubTitleId > 0)
		{
			TextView textView = (TextView)this.findViewById (resSubTitleId);
			if (textView != null)
			{
				textView.setTypeface(Util.getDefaultTypeface());
			}
		}
	}

	/**
	 * Returns whether the dialog was shown right away; false also covers the queued case.
	 */
	public boolean showNetworkTAndCErrorDialog (ServicePack aPack, android.os.Messenger aReceiver)
	{
		DialogNetworkTAndCError dialog = new DialogNetworkTAndCError (aReceiver);
		return changeDialog (dialog);
	}

	public boolean showTAndCErrorDialog (ServicePack aPack, android.os.Messenger aReceiver)
	{
		DialogTAndCError dialog = new DialogTAndCError (aPack, aReceiver);
		return changeDialog (dialog);
	}

}
