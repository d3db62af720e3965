/*
 * The two kinds of queued dialog change: show a fragment, or remove the current dialog.
 */
package jp.norvemex.mobileid.installer;

enum DialogChangeType
{
	SHOW_DIALOG,
	DELETE_DIALOG
}
