/*
 * One pending dialog change: a fragment to show, or null meaning the current dialog is to be
 * removed. The type is derived from that nullness.
 */
package jp.norvemex.mobileid.installer;

import android.app.DialogFragment;

class DialogChangeData
{
	DialogChangeType iType = DialogChangeType.SHOW_DIALOG;
	DialogFragment iFragment = null;

	DialogChangeData(DialogFragment f)
	{
		iType = (f != null) ? DialogChangeType.SHOW_DIALOG : DialogChangeType.DELETE_DIALOG;
		iFragment = f;
	}

	/**
	 * Used in log lines, e.g. a removal prints {Type:DELETE_DIALOG, FragmentClass = (null)}.
	 */
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.
			append ("{").
			append ("Type:").
			append (iType.name ()).
			append (", ").
			append ("FragmentClass = ");
		if (iFragment != null)
		{
			builder.append (iFragment.getClass ().getName ());
		}
		else
		{
			builder.append ("(null)");
		}
		builder.append ("}");
		return builder.toString ();
	}
}
