package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;

import jp.norvemex.mobileid.logging.Logger;

/**
 * <pre>
 * Business object used to group ReportStatus records by pck_id
 * 
 * At the end of a pack installation or update, can produce a consumable .r1 file.
 * </pre>
 */
public class ReportStatusHelper {

	/**
	 * Lifecycle of one pack operation. It is fixed once per helper by setStateOnlyOnce. UNKNOWN
	 * marks "not yet set" and produces no pack or client status code.
	 */
	public static enum State {
		INITIAL_INSTALL, REINSTALL, UPDATE, UNINSTALL, UNKNOWN
	}
	
	/**
	 * Each local report kind maps to the type name written into a ReportStatus. For example,
	 * ID_CLIENT is written as "GEN".
	 */
	public static enum Type {

		PACK (MtsReportStatusType.PCK), 
		
		CONTENT (MtsReportStatusType.CNT),
		
		ID_CLIENT (MtsReportStatusType.GEN);
		
		// type names as sent to MTS
		static enum MtsReportStatusType {
			PCK, CNT, GEN
		};

		private MtsReportStatusType mtsType;

        Type(MtsReportStatusType mtsReportStatusType) {
			this.mtsType = mtsReportStatusType;
		}
		
		public String getMtsReportStatusType() {
			return mtsType.name();
		}
	}
	
	/*
	 * Pack installation status codes
	 */
	private static final int PACK_INITIAL_INSTALL_SUCCESSFUL 	= 100;
	private static final int PACK_REINSTALL_SUCCESSFUL 			= 110;
	private static final int PACK_UPDATE_SUCCESSFUL	 			= 120;
	private static final int PACK_UNINSTALLED_SUCCESSFUL		= 130;
	private static final int PACK_INITIAL_INSTALL_FAILURE 		= 140;
	private static final int PACK_REINSTALL_FAILURE 			= 150;
	private static final int PACK_UPDATE_FAILURE 				= 160;
	
	/**
	 * <pre>
	 * Note that two different cases may arrive at this.  
	 * During initial install, there may be a number of contents to download.
	 * During an update, there may be contents to delete / move around.
	 * As a result, we simply differentiate through the State that the 
	 * ReportStatusHelper gives us.
	 */
	private static final int CONTENT_INSTALL_FAILURE 			= 180;
	/**
	 * The download code wins whenever setErrorOccurredDuringDownload was called, in any state. The
	 * install code applies only in INITIAL_INSTALL. Any other failed content gets no code.
	 */
	private static final int CONTENT_DOWNLOAD_FAILURE 			= 170;

	public static final int CLIENT_UPDATE_SUCCESSFUL			= 200;
		
	/**
	 * Zero means "nothing to report". createStatus then returns null, and every caller skips
	 * adding the record.
	 */
	private static final int UNKNOWN_CODE						= 0;
	
	private static Logger log = Logger.forClass(ReportStatusHelper.class);
	
	/**
	 * Helpers are cached per pack id. A null or empty pack id gets a new helper that is never
	 * cached, so every such call returns a different instance.
	 */
	private static HashMap<String, ReportStatusHelper> sMapHelpers = null;
	
	private State mState = State.UNKNOWN;
	private Boolean mErrorOccurredDuringDownload = false;
	
	/**
	 * Collection of all ReportStatus objects associated with the pack, that need to be produced to consumable .r1 file
	 */
	private final Collection<ReportStatus> mStatuses;

	/**
	 * Tracking the pack
	 */
	private final Long mIdentifier;	
	
	static {
		
		sMapHelpers = new HashMap<String, ReportStatusHelper>();
	}
	
	protected ReportStatusHelper() {
	
		log.debug("ReportStatusHelper constructor");
		
		// A HashSet, so records that are equal by ReportStatus.equals are kept only once.
		mStatuses = new HashSet<ReportStatus>();
		// Creation time in milliseconds. It becomes the file name, e.g. "s1400000000000.r1".
		mIdentifier = System.currentTimeMillis(); // usable as filename, as a String
	}
	
	/**
	 * Raw offset of the default time zone, without daylight saving. For example, UTC+9 gives
	 * 32400000.
	 */
	private static int getGmtOffset() {
		
		int offsetMillis = new GregorianCalendar().getTimeZone().getRawOffset();
		return offsetMillis;
	}

	/**
	 * Produce a ReportStatusHelper specific to the packId
	 * @param packId
	 * @return
	 */
	public static ReportStatusHelper getInstance(String packId) {
		
		log.debug("ReportStatusHelper getInstance packId = " + packId);
		
		ReportStatusHelper helper = sMapHelpers.get(packId);
		if (helper == null) {
			
			helper = new ReportStatusHelper();
			
			if (packId != null && packId.length() > 0) {
			
				sMapHelpers.put(packId, helper);
			}
		}
		return helper;
	}
	
	/**
	 * <pre>
	 * Supplies an integer status code to supply with the request
	 * to signify success or failure of the pack / content operation.
	 */
	private int getStatusCode(Type type, Boolean successful) {
		
		log.debug("ReportStatusHelper getStatusCode");

		int statusCode = UNKNOWN_CODE;
		
		switch(type) {
		
			case PACK: {
				
				// A failed UNINSTALL and an UNKNOWN state both leave the code at 0, so no pack
				// record is created.
				switch(mState) {

					case INITIAL_INSTALL:
						statusCode = successful ? PACK_INITIAL_INSTALL_SUCCESSFUL : PACK_INITIAL_INSTALL_FAILURE;
						break;

					case REINSTALL:
						statusCode = successful ? PACK_REINSTALL_SUCCESSFUL : PACK_REINSTALL_FAILURE;
						break;

					case UPDATE:
						statusCode = successful ? PACK_UPDATE_SUCCESSFUL : PACK_UPDATE_FAILURE;
						break;
						
					case UNINSTALL:
						statusCode = successful ? PACK_UNINSTALLED_SUCCESSFUL : UNKNOWN_CODE;
						break;
						
					case UNKNOWN:
					default:
						break;
				}
				break;
			}
			
			case CONTENT: {
				
				// content failures differentiate between download and install operations
				
				if (!successful) {
					
					if (mErrorOccurredDuringDownload) {
						statusCode = CONTENT_DOWNLOAD_FAILURE;
					}
					else if (mState == State.INITIAL_INSTALL) {
						statusCode = CONTENT_INSTALL_FAILURE;
					}
				}
				
				break;
			}
			
			case ID_CLIENT: {
				
				// Only a successful client update in the UPDATE state gets a code. Any other case
				// leaves 0 and no record.
				if (mState == State.UPDATE) {
					
					// only a successful client update is reported
					if (successful) {
						statusCode = CLIENT_UPDATE_SUCCESSFUL;
					}
				}
				
				break;
			}
			default: {
				
				break;
			}
		
		}
		
		return statusCode;
	}
	
	/**
	 * Generate a ReportStatus object for each content of the form, along with 
	 * a high level ReportStatus on the pack, and save them to the file system.
	 * 
	 * @param form
	 * @param successful
	 * @param state
	 */
	private void logReportStatuses(ReportableStatusAware form, Boolean successful, ReportStatusSerializer.ReportStatusPersistState state) {
		
		log.debug("ReportStatusHelper logReportStatuses successful = " + successful);
		
		// Without a form or pack id, nothing is recorded and no file is written.
		if (form == null || form.getPackId() == null) {
			return;
		}
		
		String packId = form.getPackId();
		
		// The form text is built only when debug logging is on. Otherwise logTxt is null, and
		// formatRequestBody sends it as "".
		String logTxt;
		if (log.isDebugEnabled()) {
			logTxt = form.toString();
		} else {
			logTxt = null;
		}
		
		// the form has multiple contents; have a 'status' set for every component.
		for(ReportableContentAware content : form.getReportableContentList()) {
			
			// once any content is listed, the pack status below is reported as failed
			successful = false;
			// Contents are passed as failed, so each one gets 170, 180 or no record at all,
			// depending on the download flag and the state.
			ReportStatus status = createStatus(packId, content.getContentId(), Type.CONTENT, content.getVersion(), false, logTxt);
			if (status != null) {
				mStatuses.add(status);
			}
		}
		
		// even if statuses for all contents are included into the .r1 file, 
		// one more status has to be added, representing the pack itself
		Type type = Type.PACK;
		Boolean idClientFailureStatus = null;
		
		// In UPDATE with a client result present, the pack record is replaced by a client record.
		// A false result gives code 0, so neither a pack nor a client record is added.
		if ((idClientFailureStatus = form.getIDClientReportStatus()) != null) {
			
			if (mState == State.UPDATE) {
				
				// the form carries the ID client update result -- THIS is our failure / success, not the UPDATE.
				type = Type.ID_CLIENT;
				successful = idClientFailureStatus;
			}
		}

		ReportStatus status = createStatus(packId, null, type, form.getVersion(), successful, logTxt);
		if (status != null) {
			mStatuses.add(status);
		}
		
		// Writes every status collected so far, including those added through addStatus. An empty
		// collection writes nothing.
		produceConsumableWork(form, state);
	}
	
	private void produceConsumableWork(ReportableStatusAware form, ReportStatusSerializer.ReportStatusPersistState state) {
		
		ReportStatusSerializer serializer = new ReportStatusSerializer();
		try {
			
			// Exceptions are printed and swallowed, and save's return value is ignored, so callers
			// cannot tell whether a file was written.
			serializer.save(getStatuses(), getIdentifier(), state);
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Reset the singleton helper
	 * @param packId
	 */
	public static void reset(String packId) {
		
		log.debug("ReportStatusHelper reset packId = " + packId);
		
		// Only the cache entry is removed. Existing references to the helper keep their state and
		// statuses.
		synchronized(sMapHelpers) {
		
			sMapHelpers.remove(packId);
		}
	}
	
	public void addAndCreateStatus(String packId, String contentId, Type type, String version, String logText,
			int statusCode) {

		log.debug("ReportStatusHelper addStatus");
		
		ReportStatus status = createStatusWithCode(packId, contentId, statusCode, type, version, logText);
		if (status != null) {
			mStatuses.add(status);
		}
	}
	
	public void addStatus(String packId, String contentId, Type type, String version, Boolean successful, String logText) {

		log.debug("ReportStatusHelper addStatus");
		
		ReportStatus status = createStatus(packId, contentId, type, version, successful, logText);
		if (status != null) {
			mStatuses.add(status);
		}
	}
	
	public ReportStatus createStatus(String packId, String contentId, Type type, String version, Boolean successful, String logText) {
		
		int statusCode = getStatusCode(type, successful);
		// Returns null when no code applies to this type and state, so callers must check for
		// null.
		return statusCode != UNKNOWN_CODE ? 
				createStatusWithCode(packId, contentId, statusCode, type, version, logText) : null;
	}
	
	protected ReportStatus createStatusWithCode(String packId, String contentId, int statusCode,
			Type type, String version, String logText) {

		ReportStatus status = new ReportStatus();
		status.setType(type.getMtsReportStatusType());
		status.setPckId(packId);
		status.setCntId(contentId); // can be null for a pack
		status.setStatusCode(statusCode);
		status.setVer(version);
		status.setTimestamp(String.valueOf(System.currentTimeMillis()));
		status.setRawOffSet(getGmtOffset());
		status.setLogTxt(logText);
		
		return status;
	}

	/**
	 * To allow a collaborating class to more easily manage the file on the filesystem.
	 */
	public Long getIdentifier() {
		return mIdentifier;
	}

	public State getState() {
		return mState;
	}

	protected Collection<ReportStatus> getStatuses() {
		return mStatuses;
	}
	
	/**
	 * If the PackForm represents a failed download, then we can provide a better error message.
	 * @param form
	 * @param logText - the exception's message
	 */
	public void logFailedPackDownloadStatus(ReportableStatusAware form, String logText) {
				
		// form must be non-null here. If the state yields no pack failure code (UNKNOWN or
		// UNINSTALL), nothing is cleared or written.
		ReportStatus status = createStatus(form.getPackId(), null, Type.PACK, form.getVersion(), false, logText);
		if (status != null) {
			
			mStatuses.clear(); // the status records generated prior to and during package download don't matter
			mStatuses.add(status);
			
			produceConsumableWork(form, ReportStatusSerializer.ReportStatusPersistState.READY_TO_CONSUME);
		}
	}
	
	/**
	 * Log the pack and content statuses as successful and produce a consumable file.
	 * 
	 * @param form
	 */
	public void logReportStatuses(ReportableStatusAware form) {

		logReportStatuses(form, true, ReportStatusSerializer.ReportStatusPersistState.READY_TO_CONSUME);
	}
	
	public void logReportStatuses(ReportableStatusAware form, Boolean successful) {
		logReportStatuses(form, successful, ReportStatusSerializer.ReportStatusPersistState.READY_TO_CONSUME);
	}

	public void produceConsumableWork(ReportableStatusAware form) {
		produceConsumableWork(form, ReportStatusSerializer.ReportStatusPersistState.READY_TO_CONSUME);
	}

	public void setErrorOccurredDuringDownload() {
		mErrorOccurredDuringDownload = true;
	}

	/**
	 * We should know our state only once, at the beginning as soon as we can determine 
	 * what type of pack operation will take place.  Requiring the state to be set only
	 * once reduces the risk of a filesystem serialized representation of the state being
	 * changed to reflect something other than what the client knows when it attempted
	 * to service the PackForm.
	 * 
	 * @param newState
	 */
	public void setStateOnlyOnce(State newState) {
		
		log.debug("ReportStatusHelper setStateOnlyOnce oldState = " + mState + ", newState = " + newState);
		
		// Later calls are ignored once a state is set. Passing UNKNOWN leaves the state settable.
		if (mState == State.UNKNOWN) {
			mState = newState;
		}
	}

	@Override
	public String toString() {
		return "ReportStatusHelper [state=" + mState + ", statuses="
				+ mStatuses + "]";
	}
}
