package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import jp.norvemex.mobileid.installer.R;

public class PackDetailsListAdapter$WebSiteItem extends PackDetailsListAdapter$ClickableTwoLiner {
	Context	mContext;
	String	mUrl;

	public PackDetailsListAdapter$WebSiteItem(Context ctx, String str, String str2, String url) {
		super(str, str2);
		this.mUrl = url;
		this.mContext = ctx;
	}

	@Override
	public void clicked() {
		// Check if the url is valid
		if (this.mUrl.trim().length() > 0) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			// Any failure here, including no app to open the link, is logged and shown as a long
			// toast.
			try {

				if (this.mUrl.startsWith("http://") || this.mUrl.startsWith("https://")) {
					intent.setData(Uri.parse(this.mUrl));
				} else {
					intent.setData(Uri.parse("http://" + this.mUrl));
				}

				PackDetailsListAdapter.log.dumpIntent("CallStartActivity", intent);
				this.mContext.startActivity(intent);

			} catch (Exception e) {
				// url does not have correct prefix
				PackDetailsListAdapter.log.warnWithThrowable("clicked() - ensure website is prefixed by http://; WEBSITE = " + this.mUrl, e);
				Toast.makeText(this.mContext, R.string.website_error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
