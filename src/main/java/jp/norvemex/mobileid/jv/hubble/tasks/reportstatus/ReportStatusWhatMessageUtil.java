package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

/**
 * Static Util methods for query-string values
 *
 */
public class ReportStatusWhatMessageUtil {
	
	/**
	 * 	Builds a query-string value from the originating object, the what code
	 * 	and the current time.
	 * @param originatingObject
	 * @param type
	 * @return
	 */
	public static String translateToString(Object originatingObject, int type) {

		// Produces, for example, "c:<text>;what_int:3;ts:1400000000000". originatingObject must be
		// non-null.
		return "c:" + originatingObject.toString() + ";what_int:" + type + ";ts:" + System.currentTimeMillis(); 
	}
}
