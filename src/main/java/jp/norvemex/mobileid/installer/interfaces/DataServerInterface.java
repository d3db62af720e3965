/*
 * Declares the data-server operations the installer calls, covering carrier queries, pack loading,
 * searching and details, status listeners, connectivity and boot handling, terms loading,
 * default-pack install and image loading. DataServerFactory always returns an MtsDataServerManager
 * as the implementation. registerStatusListener and removeStatusListener pass untyped Object
 * values, so callers depend on the implementation for what those objects hold.
 */
package jp.norvemex.mobileid.installer.interfaces;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Messenger;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

/**
 * @brief Data server operations used by the installer.
 *
 */
public interface DataServerInterface {
	
	/**
	 * @brief Indicates whether the device is of a carrier implementation that
	 * 		  supports MTS.
	 */
	public boolean isMTS();
	
	/**
	 * @brief Gets the name of the carrier.
	 */
	public String getCarrierName();
	
	/**
	 * @brief Gets the carrier folder id.
	 */
	public String getCarrierFolderId();
	
	/**
	 * A final modifier on an interface parameter does not bind implementations, which may declare
	 * the parameter non-final.
	 */
	public void initTandC(final Activity activity);
	
	public String loadCopMetaData(ServicePack servicePack);
	
	public void onConnectivityChangePackBrowserRefresh();
	
	public void packDetails(Context context, ServicePack servicePack);
	
	public void packDetail(Context context, ServicePack servicePack);
	/**
	 * @brief Indicates whether provisioning has completed.
	 * @return boolean true if completed
	 * 				   false if not completed
	 */
	public boolean isProvisioningComplete();
	
	public void AfterIDUpdateItself(Context context);
	
	public boolean isCopPack(ServicePack servicePack);
	
	public ArrayList<ServicePack> searchPacks(String query, int category);

	public void loadPacks(final Activity activity, ILoadPacks iLoadPacks, String xml);
	
	/**
	 * The return value is an untyped Object, and removeStatusListener also takes and returns an
	 * Object alongside the PackInfo.
	 */
	public Object registerStatusListener(Context context, PackInfo packInfo, MobileIdHomeFragment servicePackController, TextView packStatus, ArrayList<PackInfo> arrayPackList);
	
	public Object removeStatusListener(PackInfo packInfo, Object obj);
	
	public void bootCompleteHandle(ServicePackMts servicePackMts, Context context);
	
	public void onConnectivityChange();
	
	public int internetConnectionStatus();
	
	public void loadTermsAndConditions(String urlArg, String mtsLinkArg, Messenger messenger, Context c );
	
	public void startInstallerFromDB(Context context, String appType, String packId);
	
	/**
	 * startDetailFromDB is the only method here with checked exceptions, so every caller must
	 * handle or declare IOException and ClassNotFoundException.
	 */
	public void startDetailFromDB(Context context, PackInfo packInfo) throws IOException, ClassNotFoundException;
	
	public void installDefaultPack(Context context, boolean showActivation);
	
	/**
	 * The two overloads differ only in their third parameter, an int or a TextView, so a literal
	 * null as the third argument resolves to the TextView overload.
	 */
	public void loadImgToView(ImageView imageView, String imgURL, int int1);
	
	public void loadImgToView(ImageView imageView, String imgURL, TextView textView);

	public ComponentName getSearchComponemt();
	
	public void retryDownloadDefaultPack(Context context, ServicePack servicePack);
	
}
