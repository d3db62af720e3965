/*
 * Handler behind MtsResumeDownloadService's Messenger: a reply with what 6 hands the "sp" pack to
 * startDownloadNonDefaultPack, and every other code is only logged.
 */
package jp.norvemex.mobileid.installer.mts;

import android.os.Handler;
import android.os.Message;

import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

class IncomingHandler extends Handler {
	final MtsResumeDownloadService service;

	IncomingHandler(MtsResumeDownloadService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message message) {
		MtsResumeDownloadService.log.debug("IncomingHandler() what:" + message.what);
		switch (message.what) {
			case MtsResumeDownloadService.WHAT_MESSAGE_PAYLOAD_COMPLETE:
				ServicePackMts servicePack = (ServicePackMts) message.getData().getSerializable("sp");
				service.startDownloadNonDefaultPack(servicePack);
				break;

		}
	}
}
