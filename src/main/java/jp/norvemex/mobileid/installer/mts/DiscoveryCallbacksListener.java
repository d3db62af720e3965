/*
 * Receives the MTS discovery response for one pack request and turns it into a reply message for
 * the client's Messenger. MtsPayloadService creates one listener per request with the pack id and
 * flags and registers it with the callback manager. The payload response arrives through
 * onPayload; the other callbacks are empty. onPayload parses on a new thread and builds a
 * ServicePackMts from the first pack in the JSON list. During an update setPackforUpdate trims
 * that pack's contents. It then sends a what code with the pack under the key "sp" and calls back
 * into the service, which unregisters this listener and stops.
 */
package jp.norvemex.mobileid.installer.mts;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Vector;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.ComponentsRow;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

class DiscoveryCallbacksListener implements MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks {
	final MtsPayloadService service;
	/**
	 * isDefaultPack is tested before isCorePack in onPayload, so a listener with both set takes
	 * the default-pack path. isCorePack is not a constructor argument; startCorePackProcess sets
	 * it after construction.
	 */
	boolean isDefaultPack;
	boolean isUpdateProcess;
	boolean isCorePack;
	long packID;
	Messenger mClientMessenger;

	public DiscoveryCallbacksListener(MtsPayloadService service, final boolean isDefaultPack, Messenger mClientMessenger, long packID, boolean isUpdateProcess) {
		this.service = service;
		this.isDefaultPack = false;
		this.isUpdateProcess = false;
		this.isCorePack = false;
		this.packID = DataParameter.DEFAULT_PACK_ID;
		this.mClientMessenger = mClientMessenger;
		this.isDefaultPack = isDefaultPack;
		this.packID = packID;
		this.isUpdateProcess = isUpdateProcess;
	}

	/**
	 * The pack is bundled under the key "sp", which IncomingHandler reads back. A null Messenger
	 * drops the message with only a debug log, and a RemoteException is logged and swallowed, so
	 * callers never learn whether the reply arrived.
	 */
	final void sendMessage(Messenger mClientMessenger, int what, ServicePackMts sp) {
		Message msg = Message.obtain();

		Bundle bundle = new Bundle();
		bundle.putSerializable("sp", sp);
		msg.setData(bundle);
		msg.what = what;
		// The JSON syntax error code -5 is the only one that also carries arg1 = -1.
		if (what == -5) {
			msg.arg1 = -1;
		}

		if (mClientMessenger != null) {
			try {
				MtsPayloadService.log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
				mClientMessenger.send(msg);
			} catch (RemoteException e) {
				MtsPayloadService.log.errorWithThrowable("sendMessage(): error", e);
			}
		} else if (MtsPayloadService.log.isDebugEnabled()) {
			MtsPayloadService.log.debug("sendMessage(): messenger is null; message not sent");
		}
	}

	/**
	 * Acts only on update runs of packs that are not content-only. It replaces the content list
	 * with just the items to fetch again and marks the pack as an update; in every other case the
	 * pack is left untouched.
	 */
	final void setPackforUpdate(ServicePackMts sp, boolean isUpdateProcess) {
		if (isUpdateProcess) {

			PackType packType = sp.getPackType();
			Vector<Content> v = new Vector<Content>();
			if (!(PackType.CONTENTONLY.get()).equals(packType.get())) {  // Content only pack can't up.

				// check active pack id
				PackInfo packInfo = DownloadCPHelper.getActivePackInfo(service);
				if (!(sp.getId()).equalsIgnoreCase(packInfo.id)) {  // non-active pack
					for (Content content : sp.getContentList()) {
						if (!content.getType().equalsIgnoreCase("layout")) {
							v.add(content);
						}
					}
				} else {
					// For the active pack every non-layout item is kept, and a layout item is kept
					// unless the stored layout component has the same id (case-insensitive) and
					// the same version (exact match). Example: item id "A", version "2" against
					// stored "a", version "1" is kept; against stored "a", version "2" it is
					// dropped.
					for (Content content : sp.getContentList()) {
						if (content.getType().equalsIgnoreCase("layout")) {
							// The stored component is looked up once per layout item. When none is
							// stored, the layout item is kept for fetching.
							ComponentsRow component = DownloadCPHelper.getLayoutComponent(sp.getId());
							if (component == null) {
								v.add(content);
							} else {
								if (content.getId().equalsIgnoreCase(component.MTS_contentID)) {
									if (!content.getVersion().equals(component.componentVersion)) {
										v.add(content);
									}
								} else {
									v.add(content);
								}
							}
						} else {
							v.add(content);
						}
					}
				}
				sp.setContentList(v);
				sp.setUpdateProcess(true);
			}
		}
	}

	@Override
	public long getPackID() {
		return packID;
	}

	/**
	 * This listener handles only payload responses; this callback and the other empty ones below
	 * ignore their arguments.
	 */
	@Override
	public void onBundlesForCategory(String payload, long id, int status, ErrorDetail errorDetail) {
	}

	@Override
	public void onCategories(String payload, ErrorDetail errorDetail) {
	}

	@Override
	public void onMtsPackSearch(String payload, ErrorDetail errorDetail) {
	}

	@Override
	public void onPackByID(String payload, long id, ErrorDetail errorDetail) {
	}

	@Override
	public void onPayload(final String payload, final long id, final ErrorDetail errorDetail) {

		// Verbose logging also writes a non-empty payload to manifest.json through
		// Util.dumpToSdCard. A write failure is only logged and does not stop processing.
		if (MtsPayloadService.log.isVerboseEnabled()) {
			MtsPayloadService.log.verbose("MtsPayloadService.onPayload(): id: " + id + "  isUpdateProcess: " + isUpdateProcess + "  payload: " + payload);
			try {
				if (payload != null && payload.length() > 0) {
					Util.dumpToSdCard("manifest.json", false, payload.getBytes());
				}
			} catch (IOException e) {
				MtsPayloadService.log.verbose("MtsPayloadService.onPayload(): " + e.getMessage());
			}

		}


		// Reply codes: 6 on success. Server error with flag J gives -11. Flag E with HTTP 422
		// gives -16, which is checked only for default and core packs. Other server errors give
		// -7, a permission exception -15, and a JSON syntax error -5. A NumberFormatException
		// gives -14 for core packs only. Any other exception, or a payload without the pack, gives
		// -7.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The placeholder pack carries only the requested id and flags. The client
				// receives it on every failure path, and for default and core packs also on
				// success when the payload holds no pack.
				ServicePackMts sP = new ServicePackMts();
				sP.setId(String.valueOf(packID));
				sP.setDefaultPack(isDefaultPack);
				sP.setUpdateProcess(isUpdateProcess);

				// Every early return below calls service.disconnect, which unregisters this
				// listener and stops the whole MtsPayloadService. On success the call after the
				// branches does it instead.
				if (isDefaultPack) {
					MtsPayloadService.log.debug("MtsPayloadService.onPayload(): DEFAULT PAYLOAD; id = " + id);
					sP.setDefaultPack(true);
					if (errorDetail != null) {
						MtsPayloadService.log.info("MtsPayloadService.onPayload(): getError:" + (MtsDataServerManager.getErrorMessage(errorDetail.getError())));
						// Flag J is tested first, so an error with both J and E at HTTP 422
						// replies -11.
						if (errorDetail.getError().hasReasonFlag(HttpError.REASON_FLAG_J)) {
							sendMessage(mClientMessenger, -11, sP);
						} else if (errorDetail.getError().hasReasonFlag(HttpError.REASON_FLAG_E) && (errorDetail.getError().getHttpResponseCode()) == 422) {
							sendMessage(mClientMessenger, -16, sP);
						} else {
							sendMessage(mClientMessenger, -7, sP);
						}
						service.disconnect(DiscoveryCallbacksListener.this);
						return;
					}
					try {

						MtsPackListGson mtsPacks = new Gson().fromJson(payload, MtsPackListGson.class);
						if (mtsPacks != null) {
							mtsPacks.dump();
						}
						// A null parse result keeps the placeholder, so a payload with no pack
						// still replies 6 with just the id and flags.
						ServicePackMts sPMts = MtsServicePackParser.parseFirstPack(mtsPacks, service);
						if (sPMts != null) {
							sP = sPMts;
						}
						// This is set again because sP may now be the parser's object, whose
						// default flag was not set by this listener.
						sP.setDefaultPack(true);
						setPackforUpdate(sP, isUpdateProcess);

					} catch (MtsRequirePermissionException e) {
						MtsPayloadService.log.debug("MtsPayloadService.onPayload(): DEFAULT PAYLOAD; MtsRequirePermissionException");
						sendMessage(mClientMessenger, -15, sP);
						service.disconnect(DiscoveryCallbacksListener.this);
						return;
					} catch (JsonSyntaxException je) {
						MtsPayloadService.log.warn("MtsPayloadService.onPayload(): JsonSyntaxException");
						sendMessage(mClientMessenger, -5, sP);
						service.disconnect(DiscoveryCallbacksListener.this);
						return;

					} catch (Exception e) {
						MtsPayloadService.log.errorWithThrowable("MtsPayloadService.onPayload(): ", e);
						sendMessage(mClientMessenger, -7, sP);
						service.disconnect(DiscoveryCallbacksListener.this);
						return;
					}
					// WHAT_MESSAGE_PAYLOAD_COMPLETE (6) is the one code IncomingHandler acts on,
					// and it starts the download of the bundled pack.
					sendMessage(mClientMessenger, MtsResumeDownloadService.WHAT_MESSAGE_PAYLOAD_COMPLETE, sP);
				} else {
					if (isCorePack) {
						MtsPayloadService.log.debug("MtsPayloadService.onPayload(): CORE PAYLOAD; id:" + id);

						// The core type is set only on the placeholder; once a parsed pack
						// replaces it, the type comes from the parser.
						sP.setPackType(PackType.CORE);
						if (errorDetail != null) {
							MtsPayloadService.log.info("MtsPayloadService.onPayload(): getError:" + (MtsDataServerManager.getErrorMessage(errorDetail.getError())));
							if (errorDetail.getError().hasReasonFlag(HttpError.REASON_FLAG_J)) {
								sendMessage(mClientMessenger, -11, sP);
							} else if (errorDetail.getError().hasReasonFlag(HttpError.REASON_FLAG_E) && (errorDetail.getError().getHttpResponseCode()) == 422) {
								sendMessage(mClientMessenger, -16, sP);
							} else {
								sendMessage(mClientMessenger, -7, sP);
							}
							service.disconnect(DiscoveryCallbacksListener.this);
							return;
						}

						MtsPayloadService.log.debug("MtsPayloadService.onPayload(): Payload on CORE pack without errors.");
						try {
							MtsPackListGson mtsPacks = new Gson().fromJson(payload, MtsPackListGson.class);
							if (mtsPacks != null) {
								mtsPacks.dump();
							}
							ServicePackMts sPMts = MtsServicePackParser.parseFirstPack(mtsPacks, service);
							if (sPMts != null) {
								sP = sPMts;
							}
							setPackforUpdate(sP, isUpdateProcess);
						} catch (NumberFormatException ne) {
							MtsPayloadService.log.errorWithThrowable("MtsPayloadService.onPayload(): ", ne);
							service.disconnect(DiscoveryCallbacksListener.this);
							sendMessage(mClientMessenger, -14, sP);
							return;
						} catch (MtsRequirePermissionException e) {
							sendMessage(mClientMessenger, -15, sP);
							service.disconnect(DiscoveryCallbacksListener.this);
							return;
						} catch (JsonSyntaxException je) {
							MtsPayloadService.log.warn("MtsPayloadService.onPayload(): JsonSyntaxException");
							sendMessage(mClientMessenger, -5, sP);
							service.disconnect(DiscoveryCallbacksListener.this);
							return;

						} catch (Exception e) {
							MtsPayloadService.log.errorWithThrowable("MtsPayloadService.onPayload(): ", e);
							service.disconnect(DiscoveryCallbacksListener.this);
							sendMessage(mClientMessenger, -7, sP);
							return;
						}
						sendMessage(mClientMessenger, MtsResumeDownloadService.WHAT_MESSAGE_PAYLOAD_COMPLETE, sP);
					} else {
						if (errorDetail != null) {
							MtsPayloadService.log.info("onPayload() getError:" + (MtsDataServerManager.getErrorMessage(errorDetail.getError())));
							if (errorDetail.getError().hasReasonFlag(HttpError.REASON_FLAG_J)) {
								sendMessage(mClientMessenger, -11, sP);
							} else {
								sendMessage(mClientMessenger, -7, sP);
							}
							service.disconnect(DiscoveryCallbacksListener.this);
							return;
						}


						try {
							MtsPackListGson mtsPacks = new Gson().fromJson(payload, MtsPackListGson.class);
							if (mtsPacks != null) {
								mtsPacks.dump();
							}
							ServicePackMts sPMts = MtsServicePackParser.parseFirstPack(mtsPacks, service);
							if (sPMts == null) {
								// No pack in the payload: the server error reply, with the placeholder pack.
								sendMessage(mClientMessenger, -7, sP);
								service.disconnect(DiscoveryCallbacksListener.this);
								return;
							}
							sP = sPMts;
							setPackforUpdate(sP, isUpdateProcess);

						} catch (MtsRequirePermissionException e) {
							sendMessage(mClientMessenger, -15, sP);
							service.disconnect(DiscoveryCallbacksListener.this);
							return;
						} catch (JsonSyntaxException je) {
							MtsPayloadService.log.warn("MtsPayloadService.onPayload(): JsonSyntaxException");
							sendMessage(mClientMessenger, -5, sP);
							service.disconnect(DiscoveryCallbacksListener.this);
							return;

						} catch (Exception e) {
							MtsPayloadService.log.errorWithThrowable("onPayload()", e);
							sendMessage(mClientMessenger, -7, sP);
							service.disconnect(DiscoveryCallbacksListener.this);
							return;
						}
						MtsPayloadService.log.debug("MtsPayloadService.onPayload() id:" + id + " sendMessage.WHAT_MESSAGE_PAYLOAD_COMPLETE");
						sendMessage(mClientMessenger, MtsResumeDownloadService.WHAT_MESSAGE_PAYLOAD_COMPLETE, sP);
					}
				}
				// Reached only by the three success paths.
				service.disconnect(DiscoveryCallbacksListener.this);
			}
		}).start();
	}

	@Override
	public void onTandCs(String payload, long id, ErrorDetail errorDetail) {
	}
}
