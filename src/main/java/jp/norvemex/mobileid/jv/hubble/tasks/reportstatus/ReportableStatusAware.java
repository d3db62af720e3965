package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import java.util.Collection;

/**
 * Methods which help to prepare a status report message.
 */
public interface ReportableStatusAware extends ReportableStatusItemAware
{
	public boolean				isCorePack();

	public String				getPackId();

	public Collection<ReportableContentAware>
								getReportableContentList();

	/**
	 * Boxed Boolean, so implementations may return null as well as true or false; callers must
	 * handle null.
	 */
	public Boolean				getIDClientReportStatus();
}
