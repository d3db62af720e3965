/*
 * Adds content ID, client-app flag and install reason, as both code and text, to the inherited
 * report version.
 */
package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

/**
 * コンテンツのステータスレポートのための仕様定義をI/Fとして規定する。
 */
public interface ReportableContentAware extends ReportableStatusItemAware
{
    public boolean		isIDClientApp();

    public String		getContentId();

    public int			getInstallReasonCode();

    public String		getInstallReason();
}
