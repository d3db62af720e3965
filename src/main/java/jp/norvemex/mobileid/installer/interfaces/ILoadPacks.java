package jp.norvemex.mobileid.installer.interfaces;

import jp.norvemex.mobileid.installer.pack.model.PackResults;

/**
 * Interface to be used when implementing the Job implementation that loads available packs.
 */
public interface ILoadPacks {

	/**
	 * Called when the Job has completed loading packs
	 * 
	 * @param packResults
	 *            The results of the pack loading operation
	 * @param process
	 *            The process that initiated the job
	 * @param requestProgressMethod
	 *            The requested STATUS method
	 */
	public void onPostExecuteLoadPacks(PackResults packResults, String process, int requestProgressMethod);
}
