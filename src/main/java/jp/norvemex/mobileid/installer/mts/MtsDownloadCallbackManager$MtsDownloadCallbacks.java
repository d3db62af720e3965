package jp.norvemex.mobileid.installer.mts;

import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DownloadCallbacks;

public interface MtsDownloadCallbackManager$MtsDownloadCallbacks extends DiscoveryClient$DownloadCallbacks {

	/**
	 * A value above -1 is remembered by registerListener as the default or core pack batch id.
	 */
	public abstract long getBatchID();

	public abstract long getContentID();

	public abstract boolean isCorePack();

	public abstract boolean isDefaultPack();
}
