package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Files live in sFilesDir and are named "s<identifier><suffix>". A file is written as .t1, then
 * renamed to .r1. When fetched it becomes .p1. On success it is deleted, or renamed .d1; on
 * failure it goes back to .r1.
 */
public class ReportStatusSerializer 
{
	/**
	 * <pre>
	 * TEMP_SUFFIX, READY_FOR_CONSUMPTION_SUFFIX, CONSUMED_SUFFIX and CONSUME_PROCESS_SUFFIX 
	 * mark the state of a persisted GSON representation of a group of ReportStatus objects,
	 * so that producers and consumers can work on the files by their names.
	 */
	static final String TEMP_SUFFIX = ".t1";
	static final String READY_FOR_CONSUMPTION_SUFFIX = ".r1";
	static final String CONSUMED_SUFFIX = ".d1"; // 'done' status means never produce again; just delete
	static final String CONSUME_PROCESS_SUFFIX = ".p1";

    /**
     * Despite the prefix, this is per instance. Only .r1 files modified strictly after this time
     * are fetched, and 0 admits all of them.
     */
    private long sLastFileFetchedModifiedTimeStamp = 0;
    /** Name of the file last fetched, which orders files of the same modification time. */
    private String sLastFileFetchedName = "";
	
	/**
	 * Version of the persisted format
	 */
	static final String VERSION = "1";

	private static final Logger log = Logger.forClass(ReportStatusSerializer.class);
	
	/**
	 * Must be set by init before any save, fetch or rename. fetchPersistedWrapper dereferences it
	 * directly.
	 */
	public static File sFilesDir = null;
    public static String sMtsContextId;
    /**
     * A static lock shared by all instances. It guards reads and writes of the fetched timestamp.
     */
    private static ReadWriteLock sLock = new ReentrantReadWriteLock();
	
    
    /**
     * After we consume successfully, we remove the consume process file for a given identifier
     * 
     * @param identifier    identifier of a group of statuses
     */
    public static void finishedSuccessfully(Long identifier) {
    	
        // Expects the file to be in the .p1 state that fetchPersistedWrapper left it in.
        String fileName = "s" + identifier + CONSUME_PROCESS_SUFFIX;
    	
        log.debug("ReportStatusSerializer completed identifier = " + identifier);
		removeReportStatusFile(fileName, identifier);
    }
	
	public static void init(Context context) {

		log.debug("ReportStatusSerializer init");
		
		sFilesDir = context.getFilesDir();
		
		log.debug("ReportStatusSerializer.sFilesDir = " + sFilesDir.toString());
		
		// may be null
		String mtsContextIdString = ContextIdStore.getContextId(context);
		// A null id keeps whatever value an earlier init stored.
		if (mtsContextIdString != null) {
			sMtsContextId = mtsContextIdString;
		}
		
		log.debug("ReportStatusSerializer.sMtsContextId = " + sMtsContextId);
	}	
	
	/**
	 * Can use the PersistWrapper to maintain the serializable state of the information 
	 * related to a group of ReportStatus items, where the identifier is the same, which
	 * represents the common items of state for the pck_id of the ReportStatus
	 * 
	 */
	public class PersistWrapper {
		
		/**
		 * State is a transient attribute of the persisted file -- identified by the file's name,
		 * NOT updated by GSON
		 */
		private transient ReportStatusSerializer.ReportStatusPersistState state = ReportStatusSerializer.ReportStatusPersistState.CREATED;
		
		private final Long mIdentifier;	
		private final Collection<ReportStatus> mStatuses;
		
		private final String mMtsContextId;
		
		/**
		 * Shares the helper's collection rather than copying it.
		 */
		protected PersistWrapper(ReportStatusHelper stateFinishState) {
			this(stateFinishState.getStatuses(), stateFinishState.getIdentifier());
		}
		
		protected PersistWrapper(Collection<ReportStatus> statuses, Long identifier) {
			
			// The context id current at construction is written into the JSON, so a later fetch
			// restores the id stored at write time.
			mMtsContextId = sMtsContextId;
			
			mStatuses = statuses;
			mIdentifier = identifier;
		}

		/**
		 * Format possible set of ReportStatus records to conform to consumption
		 * format preference of the MTS API
		 * 
		 * {"resourceList" : [ ... ] }
		 */
		public String formatRequestBody() {

			Gson gson = new GsonBuilder().serializeNulls().create();

			Type listType = new TypeToken<java.util.ArrayList<ReportStatus>>() { }.getType();			
			String resourceListJsonArray = gson.toJson(getStatuses(), listType);

			// send a missing log text as an empty string
			resourceListJsonArray = resourceListJsonArray.replaceAll("\"logTxt\":null", "\"logTxt\":\"\"");
			
			StringBuilder requestBody = new StringBuilder();
			requestBody.append("{\"resourceList\":");
			requestBody.append(resourceListJsonArray);
			requestBody.append("}");
			
			return requestBody.toString();
		}
		
		public String getFileName() {
			return "s" + mIdentifier + state.getFileSuffix();
		}

		public Long getIdentifier() {
			return mIdentifier;
		}
		
		public String getMtsContextId() {
			return mMtsContextId;
		}
		
		public ReportStatusPersistState getState() {
			return state;
		}

		public Collection<ReportStatus> getStatuses() {
			return mStatuses;
		}

		public void setState(ReportStatusPersistState state) {
			this.state = state;
		}
		
		@Override
		public String toString() {
			return "PersistWrapper [state=" + state + ", identifier="
					+ mIdentifier + ", statuses=" + mStatuses
					+ ", mMtsContextId=" + mMtsContextId + "]";
		}

		public void updateFileName(ReportStatusSerializer.ReportStatusPersistState newState) {

			String oldFileName = getFileName();
			String newFileName = "s" + mIdentifier + newState.getFileSuffix();

			// When the state is unchanged, no rename is attempted.
			if (!oldFileName.equals(newFileName)) {
				
				renameFile(oldFileName, newFileName);
			}
		}
	}
	
	enum ReportStatusPersistState {
		
		CREATED(TEMP_SUFFIX),
		READY_TO_CONSUME(READY_FOR_CONSUMPTION_SUFFIX),
		CONSUMED(CONSUMED_SUFFIX),
		CONSUME_PROCESS(CONSUME_PROCESS_SUFFIX)
		;

		private final String fileSuffix;
		
		ReportStatusPersistState(String fileSuffix) {
			this.fileSuffix = fileSuffix;
		}

		/**
		 * CONSUME_PROCESS (.p1) is not recognised and yields null.
		 */
		public static ReportStatusSerializer.ReportStatusPersistState fromFileNameSuffix(String fileName) {
			return fileName.endsWith(CREATED.getFileSuffix()) ? CREATED :
					fileName.endsWith(READY_TO_CONSUME.getFileSuffix()) ? READY_TO_CONSUME :
						fileName.endsWith(CONSUMED.getFileSuffix()) ? CONSUMED : 
							null;
		}
		
		public String getFileSuffix() {
			return fileSuffix;
		}
	}
	
    /**
     * Moves a .p1 file back to .r1 so it can be fetched again. The marker set by
     * resetFetchedModifiedTimeStamp also decides whether it is picked up.
     */
    public static void processConsumeFailedFile(long connectIdLong) {
    	
        String strConsumeFailedFilename = "s" + String.valueOf(connectIdLong) + ReportStatusSerializer.CONSUME_PROCESS_SUFFIX;                 
        String strWaitConsumeFilename = "s" + String.valueOf(connectIdLong) + ReportStatusSerializer.READY_FOR_CONSUMPTION_SUFFIX;
        
        ReportStatusSerializer.renameFile(strConsumeFailedFilename, strWaitConsumeFilename);
    }
	
	/**
	 * Once the statuses of a file have been consumed successfully,
	 * we no longer want the file on the filesystem, and it
	 * can be deleted.
	 * 
	 */
	protected static void removeReportStatusFile(String filename, Long identifier) {
		
		log.debug("ReportStatusSerializer removeReportStatusFile identifier = " + identifier);
		
		// In debug mode, and whenever delete fails, the file is kept and renamed to .d1.
		boolean rename = true;
		
		// when not debugging, delete the file
		if (!log.isDebugEnabled()) {

			File file = new File(sFilesDir, filename);
			boolean deleteSuccessful = file.delete();
			
			if (deleteSuccessful) {
				
				rename = false;
				log.debug("ReportStatusSerializer removeReportStatusFile deleted identifier = " + identifier);
			}
		}
		
		// else, mark as done so we can see the action was successful
		if (rename) {
	    	
	        String strDoneFilename = "s" + identifier + ReportStatusSerializer.CONSUMED_SUFFIX;                         
	        ReportStatusSerializer.renameFile(filename, strDoneFilename);
	        
	        log.debug("ReportStatusSerializer removeReportStatusFile renamed identifier = " + identifier);			
		}
	}
	
    static void renameFile(String oldFileNameString, String newFileNameString) {
    	
        File oldFile = new File(sFilesDir, oldFileNameString);
        File newFile = new File(sFilesDir, newFileNameString);
        
        // A missing source is silently skipped, and the result of renameTo is not checked.
        if (oldFile.exists()) {
        	
        	oldFile.renameTo(newFile);
        }
    }

    /**
     * Clear out the last fetched time stamp, so that files modified earlier
     * can be fetched again.
     */
    public void resetFetchedModifiedTimeStamp() {
    	
    	setLastFileFetchedModifiedTimeStamp(0);
    }
    
    private void setLastFileFetchedModifiedTimeStamp(long modifiedTimeStamp) {
        
    	ReportStatusSerializer.sLock.writeLock().lock();
        try {
            
        	this.sLastFileFetchedModifiedTimeStamp = modifiedTimeStamp;
        }
        finally {
            
        	ReportStatusSerializer.sLock.writeLock().unlock();
        }
    }
    
    /**
     * Return the ReportStatusSerializer.PersistWrapper read from the oldest ready to consume file
     * not fetched yet
     * 
     * @return
     * @throws IOException
     */
	public synchronized ReportStatusSerializer.PersistWrapper fetchPersistedWrapper() throws IOException {
		
		PersistWrapper outWrapper = null;
		
        File[] files = sFilesDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {

				return filename.endsWith(ReportStatusSerializer.READY_FOR_CONSUMPTION_SUFFIX);
			}
		});

        File fileToDeserialize = null;
        
        // Picks the oldest .r1 file after the marker and before now; files of the same time go in
        // name order. For example, with files at 1000 and 1500 and marker 0, the first call
        // returns 1000 and the next call returns 1500.
        long youngestYetTimeStamp = System.currentTimeMillis(); // since we can't find any files that have a last modified time stamp younger than the moment we start looking.
        
        ReportStatusSerializer.sLock.readLock().lock();
        
        try {
            
            for (File file : files) {
            	
                long modified = file.lastModified();
                if ((modified > sLastFileFetchedModifiedTimeStamp
                		|| modified == sLastFileFetchedModifiedTimeStamp && file.getName().compareTo(sLastFileFetchedName) > 0)
                		&& (modified < youngestYetTimeStamp
                		|| fileToDeserialize != null && modified == youngestYetTimeStamp && file.getName().compareTo(fileToDeserialize.getName()) < 0)) {
                    
                	youngestYetTimeStamp = modified;
                    fileToDeserialize = file;
                }
            }
        }
        finally {
         
        	ReportStatusSerializer.sLock.readLock().unlock();	
        }
        
        if (fileToDeserialize != null) {
        	
        	// The marker advances before reading, so a file that fails to parse is not retried
        	// until the marker is reset.
        	setLastFileFetchedModifiedTimeStamp(fileToDeserialize.lastModified());
        	sLastFileFetchedName = fileToDeserialize.getName();
        	
        	Gson gson = new Gson();
        	Reader reader = null;
			try {
				
				reader = new FileReader(fileToDeserialize);
				outWrapper = gson.fromJson(reader, PersistWrapper.class);
				// Always READY_TO_CONSUME here because of the filter. The rename below uses this
				// state to find the current file name.
				outWrapper.setState(ReportStatusPersistState.fromFileNameSuffix(fileToDeserialize.getName()));
			}
			finally {
				
				if (reader != null) {
					reader.close();
				}
			}
			
			/**
			 * Mark the file as being consumed; on failure it goes back to ready to consume,
			 * on success it is removed.
			 */
			ReportStatusPersistState newState = ReportStatusPersistState.CONSUME_PROCESS;
			outWrapper.updateFileName(newState);
			outWrapper.setState(newState);
        }
        
        return outWrapper;
    }	
	
	private synchronized void persist(PersistWrapper persistWrapper, 
			ReportStatusPersistState newState) {
		
		Gson gson = new GsonBuilder().serializeNulls().create();
		
		try {
			
			// The first write goes to the CREATED (.t1) name.
			File persistedFileStateA = new File(sFilesDir, persistWrapper.getFileName());
			
			Writer writer = new FileWriter(persistedFileStateA);
			boolean written = false;
			try {
				gson.toJson(persistWrapper, writer);
				writer.close();
				written = true;
			}
			finally {
				if (!written) {
					try {
						writer.close();
					}
					catch (IOException ignored) {
					}
					persistedFileStateA.delete();
				}
			}

			/**
			 * Rename only once fully persisted, 
			 * so the file is not consumed before it is complete.
			 */
			persistWrapper.updateFileName(newState);
			persistWrapper.setState(newState);
		} 
		catch (FileNotFoundException e) {
			
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		catch (Exception e){
			
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
    private static long sLastClientUpdateIdentifier = 0;

    private static synchronized long nextClientUpdateIdentifier() {
        long identifier = System.currentTimeMillis();
        if (identifier <= sLastClientUpdateIdentifier) {
            identifier = sLastClientUpdateIdentifier + 1;
        }
        sLastClientUpdateIdentifier = identifier;
        return identifier;
    }

    public Boolean processSuccessfulClientUpdate(String packId, String versionString, String logTxt) {

       	log.debug("ReportStatusSerializer processSuccessfulClientUpdate");
       	
    	Boolean result = true;
    	try {
    	
    		// A throwaway helper used only to build the record. It is not cached. The record goes
    		// out with type "PCK" and code 200.
    		ReportStatusHelper helper = new ReportStatusHelper();
    		ReportStatus statusRecord = helper.createStatusWithCode(
        			packId, null, ReportStatusHelper.CLIENT_UPDATE_SUCCESSFUL, 
        			ReportStatusHelper.Type.PACK,
        			versionString, logTxt);
            
            List<ReportStatus> clientReportStatuses = Collections.singletonList(statusRecord);
            
            /**
             * A time stamp, kept unique, is used as identifier and in the filename.
             */
            long identifier = nextClientUpdateIdentifier();
            
            result = save(clientReportStatuses, identifier, ReportStatusPersistState.READY_TO_CONSUME);
    	} catch (Exception e) {
    		log.error("ReportStatusSerializer processSuccessfulClientUpdate exception: " + e.getMessage());
    		result = false;
    	}
    	
        return result;
    }
    
	/**
	 * ReportStatus elements must be written using a synchronized method!
	 * 
	 * @param statuses
	 * @param identifier
	 * @param newState
	 * 
	 * @return true if saved successfully to file system
	 */
	public boolean save(Collection<ReportStatus> statuses, Long identifier, ReportStatusPersistState newState) {
		
		log.debug("ReportStatusSerializer save");
		
		boolean successful = false;
		
		// A null or empty collection writes no file and returns false.
		if (statuses != null && statuses.size() > 0) {

			ReportStatusSerializer.PersistWrapper persistWrapper = new PersistWrapper(statuses, identifier);
			log.debug("ReportStatusSerializer save wrapper = " + persistWrapper);			
		
			try {
				
				// persist throws if the statuses could not be written.
				persist(persistWrapper, newState);
				successful = true;
			}
			catch(Exception e) {
				
				e.printStackTrace();
			}
		}
		
		return successful;
	}	
	
	/**
	 * ReportStatus elements must be written using a synchronized method!
	 * 
	 * @param helper
	 * 
	 * @return true if saved successfully to file system
	 */
	public boolean save(ReportStatusHelper helper) {

		log.debug("ReportStatusSerializer save");	

		// Always published as ready to consume (.r1).
		return save(helper.getStatuses(), helper.getIdentifier(), ReportStatusPersistState.READY_TO_CONSUME);
	}
}
