/*
 * Screen for a manual enterprise pack update check. The button starts MtsPackUpdateService and
 * passes a Messenger that wraps feedBackHandler. The service's reply message, with what 1 or 2 and
 * a "packId" string in its data, re-enables the button and refreshes the last-update text. It then
 * shows a DialogEnterprise through changeDialog, which queues the dialog if the activity is
 * paused. Static helpers start this activity and open a pack's detail screen.
 */
package jp.norvemex.mobileid.installer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.mts.MtsUpdatePackDetailActivity;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.DialogEnterprise;

public class EnterpriseActivity extends ChameleonActivity
{

	/**
	 * Reply codes read from msg.what in feedBackHandler and passed on to DialogEnterprise.
	 */
	public static final int WHAT_MESSAGE_ENTERPRISE_PACK_HAS_UPDATE = 1;
	public static final int WHAT_MESSAGE_ENTERPRISE_PACK_NO_UPDATE = 2;

	static Logger log = Logger.forClass (EnterpriseActivity.class);
	Context context;
	/**
	 * Assigned at the end of onCreate. The click listener reads the field at click time, so the
	 * service always gets the handler's messenger.
	 */
	Messenger feedbackMessenger;

	private TextView updateNotifications;
	Button updateButton;
	private TextView updateTextView;
	private TextView tvExplanation;

	private Handler feedBackHandler;

	final void showLastUpdateTime()
	{
		final String msg;
		long time = Preferences.getLastPackUpdateTime ();
		// A stored time of 0 means no update has been recorded, and "-" is shown in place of a
		// date.
		if (time == 0L)
		{
			msg = String.format (getString (R.string.enterprise_last_update_txt), "-");
		}
		else
		{
			// The date pattern comes from the R.string.date_format_0 string resource.
			SimpleDateFormat dateFormat = new SimpleDateFormat (getString (R.string.date_format_0));
			Calendar calendar = Calendar.getInstance ();
			calendar.setTimeInMillis (Preferences.getLastPackUpdateTime ());
			msg = String.format (
				getString (R.string.enterprise_last_update_txt),
				Util.formatDate (calendar.getTime (), dateFormat)
			);
		}
		updateTextView.setText (msg);
	}

	public static void startEnterpriseActivity (Context aContext)
	{
		Intent intent = new Intent ();
		intent.setClass (aContext, EnterpriseActivity.class);
		// NEW_TASK lets a non-Activity context start this screen. CLEAR_TASK together with
		// NEW_TASK clears the task first, leaving only this activity in it.
		intent.addFlags (
			Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP |
			Intent.FLAG_ACTIVITY_CLEAR_TASK
		);
		if (log.isDebugEnabled ())
		{
			log.dumpIntent ("startEnterpriseActivity(): CallStartActivity", intent);
		}
		aContext.startActivity (intent);
	}

	public static void updatePack (String aPackId)
	{
		if (log.isDebugEnabled ())
		{
			log.debug ("updatePack(): update pack id is " + aPackId);
		}
		// A null id does nothing; only a non-null id opens the detail screen.
		if (aPackId != null)
		{
			MtsUpdatePackDetailActivity.startMyActivity (aPackId, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_enterprise);

		// Kept so the anonymous click listener can build its Intent.
		context = this;

		getActionBar().setTitle(getString(R.string.enterprise_app_name));
		getActionBar().setSubtitle(getString(R.string.enterprise_caption));

		updateNotifications = (TextView) findViewById (R.id.enterprise_update_notification);
		updateNotifications.setText(R.string.enterprise_update_notification);
		Util.setTypefaceToDefault(updateNotifications);

		updateButton = (Button) findViewById (R.id.enterprise_update_btn);
		updateButton.setText(R.string.enterprise_update_btn_text);
		updateButton.setEnabled (true);
		updateButton.setTypeface (Util.getDefaultTypeface());
		updateButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				// The service reads "manual_update_check" and "extra.client.messenger" from these
				// extras and replies through the messenger.
				Intent intent = new Intent (context, MtsPackUpdateService.class);
				intent.putExtra ("manual_update_check", true);
				intent.putExtra
				(
					"extra.client.messenger",
					feedbackMessenger
				);
				log.dumpIntent ("CallStartService", intent);
				startService (intent);
				// The button stays disabled until a reply arrives. Any reply re-enables it,
				// whatever its what value.
				updateButton.setText (R.string.enterprise_update_btn_text_updating);
				updateButton.setEnabled (false);
			}
		});
		updateTextView = (TextView) findViewById (R.id.enterprise_update_textview);
		updateTextView.setTypeface (Util.getDefaultTypeface());

		tvExplanation = (TextView) findViewById (R.id.enterprise_explain_Textview);
		tvExplanation.setTypeface (Util.getDefaultTypeface());
		String explain = String.format (
			getString (R.string.enterprise_explain_text),
			getString (R.string.enterprise_app_name)
		);
		tvExplanation.setText (explain);

		showLastUpdateTime ();

		// A Handler built with no looper binds to the creating thread's looper, the main thread
		// here. handleMessage therefore runs on the UI thread, which fits changeDialog's UI-thread
		// queueing.
		feedBackHandler = new Handler ()
		{

			@Override
			public void handleMessage (Message msg)
			{
				String packid = "";
				if (log.isDebugEnabled ())
				{
					log.debug ("handleMessage(): what = " + msg.what);
				}
				updateButton.setText (R.string.enterprise_update_btn_text);
				updateButton.setEnabled (true);

				showLastUpdateTime ();

				Bundle data = msg.getData ();
				if (data != null)
				{
					// packid stays "" when the message has no data, and becomes null when the data
					// lacks "packId".
					packid = data.getString ("packId");
				}

				switch (msg.what)
				{
					case EnterpriseActivity.WHAT_MESSAGE_ENTERPRISE_PACK_HAS_UPDATE:
					{
						DialogEnterprise fragment = new DialogEnterprise
						(
							EnterpriseActivity.WHAT_MESSAGE_ENTERPRISE_PACK_HAS_UPDATE,
							packid
						);
						changeDialog (fragment);

						break;
					}

					case EnterpriseActivity.WHAT_MESSAGE_ENTERPRISE_PACK_NO_UPDATE:
					{
						DialogEnterprise fragment = new DialogEnterprise
						(
							EnterpriseActivity.WHAT_MESSAGE_ENTERPRISE_PACK_NO_UPDATE,
							packid
						);
						changeDialog (fragment);
						break;
					}

					// Unknown codes only restore the button and the last-update text; no dialog is
					// shown.
					default:
					{
						break;
					}
				}

			}
		};
		feedbackMessenger = new Messenger (feedBackHandler);

	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy ();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		return super.onOptionsItemSelected (item);

	}

	@Override
	protected void onResume ()
	{
	    super.onResume();
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	}

}
