/*
 * Shows a confirmation dialog that, when accepted, applies a pack's wallpaper file and its
 * ringtone, notification and alarm URIs, all taken from the fragment arguments, then opens the
 * home screen and finishes the activity. onCreateDialog reads the arguments, fills the dialog
 * obtained through DialogBase and wires the two buttons. The positive listener captures the final
 * locals, so it acts on the values read when the dialog was built. The instance is retained across
 * configuration changes, and onDestroyView keeps that teardown from dismissing the retained
 * dialog.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class DialogDefaults extends DialogBase {

    static Logger log = Logger.forClass( DialogDefaults.class );

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment, and with it the dialog, alive across configuration changes instead
		// of rebuilding it.
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        final File wallpaper = (File) getArguments().getSerializable("jp.norvemex.mobileid.installer.EXTRA_WALLPAPER_URI");
		
		final String ringtone = getArguments().getString("jp.norvemex.mobileid.installer.EXTRA_RINGTONE_URI");
		final String 	notification = getArguments().getString("jp.norvemex.mobileid.installer.EXTRA_NOTIFICATION_URI");
		final String 	alarm = getArguments().getString("jp.norvemex.mobileid.installer.EXTRA_ALARM_URI");
		// Any one of the three sound URIs counts as a sound change; below, each one is applied
		// only if present.
		final boolean hasRingtone = ringtone!=null || notification!=null || alarm!=null;
        final boolean hasWallpaper = wallpaper!=null;
		
		super.onCreateDialog(savedInstanceState);

		mDialog.setTitle(R.string.title_dialog);
		// Picks the message: both kinds of change, sounds only, or otherwise the wallpaper text,
		// which is also shown when neither is present.
		if (hasRingtone && hasWallpaper) {
			mCenterText.setText(getString(R.string.text_dialog_both));
		} else if (hasRingtone) {
			mCenterText.setText(getString(R.string.text_dialog_ringtone));
		} else {
			mCenterText.setText(getString(R.string.text_dialog_wallpaper));
		}
		
		mDialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok),
		        new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// The wallpaper is streamed from the file; a missing or unreadable file is
	                	// only logged, and the sound defaults are still applied afterwards.
	                	if (hasWallpaper) {
	        	            WallpaperManager manager = WallpaperManager.getInstance(getActivity());
	        	            FileInputStream stream = null;
	        	            try {
	        	                stream = new FileInputStream(wallpaper);
								manager.setStream(stream);
							} catch (FileNotFoundException e) {
								log.errorWithThrowable("cant set wallpaper",e);
							} catch (IOException e) {
								log.errorWithThrowable("cant set wallpaper",e);
							}finally{
	        	                // Closes the stream on every path; a failure to close is ignored
	        	                // because the wallpaper step has already ended.
	        	                try {
	        	                    if (stream != null) {
	        	                        stream.close();
	        	                    }
	        	                } catch (IOException e) {
	        	                }
	        	            }
	                	}
                		if (hasRingtone) {
            				if (ringtone !=null ) {
                				RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, Uri.parse(ringtone));
                			}
                			if (notification !=null ) {
                				RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(notification));
                			}
                			if (alarm !=null ) {
                				RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, Uri.parse(alarm));
                			}
                		}
                    	
                		// getActivity() returns null once the fragment is detached, so the
                		// home-screen jump and finish are skipped in that case.
                		if (getActivity()!=null){
                    		Util.startHomeScreen(getActivity());
                			getActivity().finish();
                		}
	                }

        });
		mDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_defaults),
		        new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	getActivity().finish();
	                	Util.startHomeScreen(getActivity());
                }

        });

		setUrlDrawable(mPackIcon, mServicePack);
		mProgress.setVisibility(View.GONE);

		mTopText.setText(mServicePack.getTitle());

		return mDialog;
	}

	@Override
	public void onDestroyView() {
	    // dialog.setDismissMessage(null) if retain instance
        if (getDialog()!=null) {
            // Clearing the dismiss message stops the destroyed view's dialog teardown from
            // dismissing a retained fragment.
            if (getRetainInstance()) {
                getDialog().setDismissMessage(null);
                }
        }
        super.onDestroyView();
	    }
	
}
