package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackDetailsListAdapter$PlayVideoItem extends PackDetailsListAdapter$ListItem {
	Context	mContext;
	String	mUrl;

	public PackDetailsListAdapter$PlayVideoItem(Context ctx, String url) {
		this.mUrl = url;
		this.mContext = ctx;
		this.mType = 3;
	}

	public void play() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(this.mUrl), "video/*");
		
		PackDetailsListAdapter.log.dumpIntent("CallStartActivity", intent);
		this.mContext.startActivity(intent);
	}
}
