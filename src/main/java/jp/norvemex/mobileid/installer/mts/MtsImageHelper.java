package jp.norvemex.mobileid.installer.mts;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.http.tasks.mts.callback.ImageCallbacks;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Loads a pack image from the server into an ImageView. Called on the main thread; the image
 * arrives there later.
 */
public class MtsImageHelper {

	private static final Logger log = Logger.forClass(MtsImageHelper.class);

	/**
	 * Shows the default drawable until the image has arrived; it stays when the image fails.
	 */
	public void loadScreenshot(final ImageView imageView, String imageURL, int defaultDrawable) {
		imageView.setImageResource(defaultDrawable);
		if (imageURL == null) {
			return;
		}
		new MTSClient(imageView.getContext()).requestImage(imageURL, new ImageCallbacks() {
			@Override
			public void onComplete(Bitmap image, String imageName, ErrorDetail errorDetail) {
				if (image != null) {
					imageView.setImageBitmap(image);
				}
			}
		});
	}

	/**
	 * The caller has hidden both views. The image view is shown with the image; the text (an error
	 * text, may be null) is shown when the image fails.
	 */
	public void loadScreenshot(final ImageView imageView, String imageURL, final TextView para) {
		if (imageURL == null) {
			showError(para);
			return;
		}
		new MTSClient(imageView.getContext()).requestImage(imageURL, new ImageCallbacks() {
			@Override
			public void onComplete(Bitmap image, String imageName, ErrorDetail errorDetail) {
				if (image != null) {
					imageView.setImageBitmap(image);
					imageView.setVisibility(View.VISIBLE);
				} else if (errorDetail != null) {
					log.debug("loadScreenshot() failed: " + imageName);
					showError(para);
				}
			}
		});
	}

	private static void showError(TextView para) {
		if (para != null) {
			para.setVisibility(View.VISIBLE);
		}
	}
}
