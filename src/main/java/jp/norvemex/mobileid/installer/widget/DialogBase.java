/*
 * Abstract base for the download and install progress dialogs. onCreateDialog takes the service
 * pack ("sp") and a callback Messenger ("callBackMessage") from the fragment arguments. It
 * inflates the download_dialog layout and stores its views in fields that subclasses fill in. The
 * dialog cannot be closed by the back key or by an outside touch. setUrlDrawable loads a pack icon
 * from a file path into a given ImageView.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

public abstract class DialogBase extends DialogFragment {
	private static Logger		log				= Logger.forClass(DialogBase.class);

	protected TextView			mProgressText;
	/** パッケージアイコン */
	protected ImageView			mPackIcon;
	Bitmap						mDefaultIcon;
	/** 上部のレイアウト */
	RelativeLayout				mTopLayout;
	/** Downloading/Installing の文字用TextView */
	protected TextView			mTopText;
	/** サービスパック＆パッチファイルのタイトル用 TextView */
	TextView					mTopSubtext;
	/** ダウンロード/インストール中文言 */
	protected TextView			mCenterText;
	/** プログレスバーのレイアウト */
	protected RelativeLayout	mProgress;
	/** プログレスバー */
	protected ProgressBar		mProgressBar;
	/** サービスパック */
	protected ServicePackMts	mServicePack;
	/** メインからのメッセージの送受に使用するメッセンジャー */
	Messenger					callBackMessenger;

	protected AlertDialog		mDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before the dialog is shown, and "sp" must be absent or a
		// ServicePackMts, since the cast throws for any other type. When it is absent, a
		// placeholder pack is used whose only data is the "name" argument as its title.
		mServicePack = (ServicePackMts) getArguments().getSerializable("sp");
		if(mServicePack == null){
			mServicePack = new ServicePackMts();
			mServicePack.setTitle(getArguments().getString("name"));
		}
		callBackMessenger = getArguments().getParcelable("callBackMessage");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View dialogView = View.inflate(getActivity(), R.layout.download_dialog, null);
		CustomTextView.applyFonts(dialogView);

		mPackIcon = (ImageView) dialogView.findViewById(R.id.service_image);
		mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_service_pack);
		mTopLayout = (RelativeLayout) dialogView.findViewById(R.id.download_top_layout);
		mTopText = (TextView) dialogView.findViewById(R.id.download_installing);
		mTopSubtext = (TextView) dialogView.findViewById(R.id.download_title);
		mCenterText = (TextView) dialogView.findViewById(R.id.download_wait);
		mProgress = (RelativeLayout) dialogView.findViewById(R.id.progress_area);
		mProgressBar = (ProgressBar) dialogView.findViewById(R.id.download_progress_bar);
		// The bar starts indeterminate, so it animates without a value until it is changed.
		mProgressBar.setIndeterminate(true);
		mProgressText = (TextView) dialogView.findViewById(R.id.text_progress_dialog);

		builder.setCancelable(false);
		// Both flags are set: the builder's flag applies to the AlertDialog itself, while the
		// fragment's flag is the one the DialogFragment applies to its dialog, overriding the
		// builder's, so back presses stay blocked.
		setCancelable(false);
		builder.setView(dialogView);

		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		return mDialog;
	}



	@Override
	public void onStart() {
		super.onStart();
		Log.d("DIALOG", "getting decor view");
		// Relies on mDialog, which onCreateDialog assigns before onStart runs.
		CustomTextView.applyFonts(mDialog.getWindow().getDecorView());

	}

	/**
	 * アイコン表示
	 * @param view　アイコン用いimageView
	 * @param pack
	 */
	protected final void setUrlDrawable(final ImageView view, final ServicePack pack) {
		if (pack instanceof ServicePackMts) {
			ServicePackMts servicePack = (ServicePackMts) pack;
			// createFromPath returns null when the file cannot be read or decoded, and setting
			// null clears the image.
			Drawable drawable = Drawable.createFromPath(servicePack.getIconPath());

			view.setImageDrawable(drawable);
			log.debug("setUrlDrawable() iconPath:" + servicePack.getIconPath());

		} else if (pack instanceof ServicePack) {

		}
	}

}
