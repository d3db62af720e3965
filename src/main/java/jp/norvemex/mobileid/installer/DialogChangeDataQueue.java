/*
 * FIFO of pending dialog changes, filled by ChameleonActivity on the UI thread and drained by
 * DelayedDialogChanger. Each method holds the queue's own lock, so checks and updates from the two
 * threads do not interleave.
 */
package jp.norvemex.mobileid.installer;

import android.app.DialogFragment;

import java.util.ArrayList;

class DialogChangeDataQueue
{
	ArrayList<DialogChangeData> iArray = new ArrayList<DialogChangeData>();

	/**
	 * Callers must check hasNext first, since get(0) on an empty list throws
	 * IndexOutOfBoundsException.
	 */
	final synchronized DialogFragment dequeue ()
	{
		synchronized (iArray)
		{
			DialogChangeData next = iArray.get (0);
			iArray.remove (0);
			ChameleonActivity.log.warn ("dequeue() NextData = " + next);
			return next.iFragment;
		}
	}

	final synchronized boolean hasNext()
	{
		ChameleonActivity.log.debug ("hasNext() data count = " + iArray.size ());
		return iArray.size () > 0;
	}

	final synchronized void queue(DialogFragment f)
	{
		// 直近の変更をキャンセル為る
		synchronized (iArray)
		{
			// A trailing removal is dropped because the new entry replaces the current dialog
			// anyway: queue(null) then queue(B) leaves just [B].
			if (iArray.size () > 0 && iArray.get (iArray.size () - 1).iType == DialogChangeType.DELETE_DIALOG)
			{
				iArray.remove (iArray.size () - 1);
			}
			iArray.add (new DialogChangeData (f));
		}
	}

}
