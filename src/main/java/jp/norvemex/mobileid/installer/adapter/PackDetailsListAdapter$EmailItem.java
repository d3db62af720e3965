package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.norvemex.mobileid.installer.R;

public class PackDetailsListAdapter$EmailItem extends PackDetailsListAdapter$ClickableTwoLiner {
	String	mEmail;
	String mSubject;
	Context mContext;

	public PackDetailsListAdapter$EmailItem(Context ctx, String str, String str2, String email, String subject) {
		super(str, str2);
		this.mEmail = email;
		this.mSubject = subject;
		this.mContext = ctx;
	}

	@Override
	public void clicked() {
		// Check if the email address is valid
		if (this.mEmail.trim().length() > 0) {

			final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + this.mEmail));
			intent.putExtra(Intent.EXTRA_EMAIL, this.mEmail);
			intent.putExtra(Intent.EXTRA_SUBJECT, this.mSubject);

			// Wraps the mailto intent in a chooser so the user picks the mail app; the chooser
			// title comes from str_send_email.
			Intent chooser = Intent.createChooser(intent, this.mContext.getString(R.string.str_send_email));

			PackDetailsListAdapter.log.dumpIntent("CallStartActivity", chooser);
			this.mContext.startActivity(chooser);
		}
	}
}
