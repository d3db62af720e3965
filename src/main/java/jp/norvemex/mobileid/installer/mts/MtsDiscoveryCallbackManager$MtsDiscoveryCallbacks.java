package jp.norvemex.mobileid.installer.mts;

import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DiscoveryCallbacks;

public interface MtsDiscoveryCallbackManager$MtsDiscoveryCallbacks extends DiscoveryClient$DiscoveryCallbacks {

	/**
	 * Compared with carrierId to choose who receives onPackByID and onPayload.
	 */
	public abstract long getPackID();
}
