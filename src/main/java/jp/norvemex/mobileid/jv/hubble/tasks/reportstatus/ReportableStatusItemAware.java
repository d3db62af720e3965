/*
 * Shared base of both report contracts, giving each item a version string.
 */
package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

public interface ReportableStatusItemAware
{
	public String getVersion();
}
