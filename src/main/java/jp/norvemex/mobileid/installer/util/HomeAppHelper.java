/*
 * Stores one home-screen component name per pack, as a single flattened line in a file named
 * homeapp_<packId>.txt inside a "homeapp" folder under the application's files directory.
 * savePackHomeAppInfo writes that file, creating the folder first if needed.
 * retrievePackHomeAppInfo reads the first line back into a ComponentName, and packHasHomeAppInfo
 * only checks that the file exists. removeHomeAppInfoByPackage ignores file names: it scans every
 * file in the folder and deletes those whose stored component belongs to a given package. The
 * methods share only this folder layout and naming, and callers reach them through the instance()
 * singleton.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.ComponentName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import jp.norvemex.mobileid.logging.Logger;

public class HomeAppHelper
{
	private final Logger log = Logger.forClass(HomeAppHelper.class);
	
	/**
	 * The three constants build each pack's file name, e.g. packId "abc" gives "homeapp_abc.txt"
	 * in the "homeapp" folder.
	 */
	private static final String		HOME_APP_PREFIX	=	"homeapp_";
	private static final String		HOME_APP_DIR	=	"homeapp";
	private static final String		HOME_APP_EXT	=	".txt";
	
	private static HomeAppHelper sSingleton = null;
	private static final Object sLock = new Object();
	
	private static void init()
	{
		if (null == sSingleton)
		{
			sSingleton = new HomeAppHelper();
		}
	}
	
	/**
	 * The first null test skips locking once the instance exists; init() repeats the test inside
	 * the lock, so a thread that waited on sLock does not replace an instance another thread
	 * created meanwhile.
	 */
	public static HomeAppHelper instance()
	{
		if (null == sSingleton)
		{
			synchronized (sLock)
			{
				init();
			}
		}
		return sSingleton;
	}
	
	protected HomeAppHelper()
	{
		
	}
	
	/**
	 * Only existence is tested, so an empty or unreadable file still gives true here while
	 * retrievePackHomeAppInfo would return null for it.
	 */
	public boolean packHasHomeAppInfo(String packId)
	{
		boolean result = false;
		String filename = HOME_APP_PREFIX + packId + HOME_APP_EXT;

		File parentFolder = new File(Util.getApplication().getFilesDir(),
				HOME_APP_DIR);
		
		File homeAppFile = new File(parentFolder, filename);
		
		if (homeAppFile.exists())
		{
			result = true;
		}
		
		return result;
		
		
	}

	
	/**
	 * Returns true if at least one matching file was deleted; false when the folder is missing
	 * (listFiles() gives null), nothing matches, or every delete fails.
	 */
	public boolean removeHomeAppInfoByPackage(String packId)
	{
		boolean result = false;
		
		FileInputStream fis = null;
		BufferedReader br = null;
		
		if (log.isDebugEnabled())
		{
			log.debug("removeHomeAppInfoByPackage(); packageName = " + packId);
		}
		/* list the "homeapp" folder */
		File[] files = new File(Util.getApplication().getFilesDir(),
				HOME_APP_DIR).listFiles();
		
		if (null != files)
		{
			for (File f : files)
			{
				/* for each file, read the first line.  this is a flattened componet name */
				try
				{
					// fis and br are reassigned for each file and closed in the finally block
					// below, so only one file is open at a time.
					fis = new FileInputStream(f.getAbsolutePath());
					br = new BufferedReader(new InputStreamReader(fis));
					
					String line = br.readLine();
					// An empty file gives a null first line, and unflattenFromString gives null
					// for text without a '/', so such files never match.
					ComponentName cp = (null == line) ? null
							: ComponentName.unflattenFromString(line);
					
					if (log.isDebugEnabled())
					{
						log.debug("removeHomeAppInfoByPackage(); " +
								"Checking file = " + f.getName() +
								" - homeApp = " + cp);
					}
					if (null != cp && cp.getPackageName().equals(packId))
					{
						/* file is a match.  delete it */
						result = f.delete() || result;
						if (log.isDebugEnabled())
						{
							log.debug("removeHomeAppInfoByPackage(); " +
									"File delete attempted-packages match; result = " + result);
						}
						// Every matching file is deleted, since several packs may store a home
						// app from the same package.
					}
					
				}
				catch (FileNotFoundException e)
				{
					log.warnWithThrowable("removeHomeAppInfoByPackage(); ", e);
				}
				catch (IOException e)
				{
					log.warnWithThrowable("removeHomeAppInfoByPackage(); ", e);
				}
				finally
				{
					try
					{
						if (null != fis)
						{
							fis.close();
						}
					}
					catch (IOException e)
					{
						log.debug("removeHomeAppInfoByPackage(); finally block - "
								+ e.toString());
					}
					try
					{
						if (null != br)
						{
							br.close();
						}
					}
					catch (IOException e)
					{
						log.debug("removeHomeAppInfoByPackage(); finally block - "
								+ e.toString());
					}
				}
			}
			
			if (log.isVerboseEnabled())
			{
				log.verbose("removeHomeAppInfoByPackage(); Result = " + result);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the file is absent, empty, or holds an unparsable line; read errors are
	 * logged, not thrown.
	 */
	public ComponentName retrievePackHomeAppInfo(String packId)
	{
		FileInputStream fis = null;
		BufferedReader br = null;
		
		ComponentName result = null;
		String filename = HOME_APP_PREFIX + packId + HOME_APP_EXT;

		File parentFolder = new File(Util.getApplication().getFilesDir(),
				HOME_APP_DIR);
		
		File homeApp = new File(parentFolder, filename);
		
		if (homeApp.exists())
		{
			try
			{
				fis = new FileInputStream(homeApp.getAbsolutePath());
				br = new BufferedReader(new InputStreamReader(fis));
				
				String line = br.readLine();
				if (null != line)
				{
					result = ComponentName.unflattenFromString(line);
				}
			}
			catch (FileNotFoundException e)
			{
				log.warnWithThrowable("retrievePackHomeAppInfo(): ", e);
			}
			catch (IOException e)
			{
				log.warnWithThrowable("retrievePackHomeAppInfo(): ", e);
			}
			finally
			{
				try
				{
					if (null != fis)
					{
						fis.close();
					}
				}
				catch (IOException e)
				{
					log.debug("retrievePackHomeAppInfo(): " + e.toString());
				}
				try
				{
					if (null != br)
					{
						br.close();
					}
				}
				catch (IOException e)
				{
					log.debug("retrievePackHomeAppInfo(): " + e.toString());
				}
			}
		}
		
		if (log.isVerboseEnabled())
		{
			log.verbose("retrievePackHomeAppInfo(): Returning = "
					+ (null == result ? "NULL" : result.toString()));
		}
		
		return result;
	}
	
	/**
	 * mkdir() returns false when the folder already exists, so isDirectory() covers that case; if
	 * the path is an ordinary file both fail and nothing is written.
	 */
	public boolean savePackHomeAppInfo(String packId, ComponentName homeApp)
	{
		boolean result = false;
		
		String filename = HOME_APP_PREFIX + packId + HOME_APP_EXT;
		
		File parentFolder = new File(Util.getApplication().getFilesDir(),
				HOME_APP_DIR);
		if (parentFolder.mkdir() || parentFolder.isDirectory())
		{
			PrintStream output = null;
			
			try
			{
				File outputFile = new File(parentFolder, filename);
				// Opening the PrintStream truncates any existing file, so a pack's earlier home
				// app is replaced rather than appended.
				output = new PrintStream(outputFile);
				
				// flattenToString gives "package/class"; println ends the line so retrieval's
				// readLine() returns exactly that text.
				output.println(homeApp.flattenToString());
				
				output.flush();
				
				// PrintStream does not throw on write errors, so checkError() reports whether
				// the line was written.
				result = !output.checkError();
				if (result && log.isVerboseEnabled())
				{
					log.verbose("savePackHomeAppInfo(): homeApp, "
							+ homeApp.toShortString() + ", saved to " + outputFile.getAbsolutePath());
				}
			}
			catch (FileNotFoundException e)
			{
				log.errorWithThrowable("savePackHomeAppInfo(): ", e);
			}
			finally
			{
				if (null != output)
				{
					output.close();
				}
			}
		}
		return result;
	}
	
}
