package jp.norvemex.mobileid.logging;

import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/**
 * All settings are static and shared. Each instance only carries its tagSuffix. init or
 * initWithLevel must run first, because every logging call goes through isLoggable, which throws
 * until then.
 */
public class Logger implements Serializable {
	private static boolean initialized = false;
	
	/**
	 * -1 lets every level pass the minLevel check until initWithLevel sets a level.
	 */
	private static int minLevel = -1; 
	
	private static boolean infoEnabled = true;
	
	private static boolean debugMode = false;

	/**
	 * The Tag for Android logger.
	 */
	private static String tag;

	String tagSuffix;
	
	/**
	 * Returns a Logger for use with the specified class. This logger will automatically 
	 * include the class name when writing any log output.
	 * @param clazz The class to get a logger for.
	 * @return An instance of logger for use with the specified class.
	 */
	public static Logger forClass(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}
	
	/**
	 * Turns off all info level logging. 
	 */
	public static void disableInfoLogging() {
		infoEnabled = false;
	}
	
	/**
	 * init to the Logger. seting tag limitation 23character.
	 * @param context
	 * @param tag
	 */
	public static void init(final Context context, final String tag) {
		// Only the first call takes effect. Later calls, with any tag, are ignored.
		if(!initialized) {
			Logger.tag = tag;
			try {
				//limitation TAG 23character.
				byte[] getbyte = Logger.tag.getBytes("UTF8");
				// A tag over 23 UTF-8 bytes is cut to its first 21 bytes, not 23. For example, a
				// 30-character ASCII tag keeps 21 characters.
				if(getbyte.length > 23){
					byte[] tmp = new byte[21];
					for(int i = 0; i < 21; i++){
						tmp[i] = getbyte[i];
					}
					Logger.tag = new String(tmp,"UTF8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// This is set even when the encoding step fails, and in that case the untrimmed tag
			// stays in place.
			initialized = true;
		}
	}
	
	public static void initWithLevel(final Context context, final String tag, final int levelLogLevel) {
		if(!initialized) {
			// minLevel is set before calling init, while initialized is still false, so init's own
			// guard still lets it through. After any earlier init, the level is ignored.
			minLevel = levelLogLevel;
			init(context, tag);
		}
	}
	
	/**
	 * Gets the global tag for logging purposes.
	 * @return The global tag to use for logging purposes.
	 * @throws RuntimeException If we're trying to get the tag before the Logger has been 
	 * initialized using {@link #init init}.
	 */
	public static String getTag() {
		if(!initialized) throw new RuntimeException("Tried to get the TAG without initializing the Logger.");
		return tag;
	}
	
	/**
	 * Returns the Log Tag to use for this class, which is always the global tag.
	 * @return
	 */
	private String getLogTag() {
		if(tagSuffix.trim().length() == 0) {
	    	// The tag suffix does not change the tag.
	    }
	    
		return tag;
	}
	
	/**
	 * Returns the log message in uniform format: [tag suffix][thread name]message.
	 */
	private String formatMessage(String message) {
		// Example: suffix "DefaultConfig" on thread "main" gives "[DefaultConfig][main]message".
		StringBuilder builder = new StringBuilder();
	    builder.append("["); builder.append(tagSuffix); builder.append("]");
	    builder.append("["); builder.append(Thread.currentThread().getName()); builder.append("]");
		builder.append(message);
		
		return builder.toString();
	}
	
	/**
	 * Don't allow external classes to construct this directly.
	 */
	private Logger(final String tagSuffix) {
		// Rejecting null here lets getLogTag and formatMessage use tagSuffix without checks.
		if(tagSuffix == null)
			throw new IllegalArgumentException("The tag suffix cannot be null");
		
		this.tagSuffix = tagSuffix;
	}
	
	/**
	 * Output message at verbose level.
	 * Use for setting the verbose level of the Android log output.
	 * @param message The message to output.
	 */
	public void verbose(final String message) {
		if(isLoggable(android.util.Log.VERBOSE)) Log.v(getLogTag(), formatMessage(message));
	}
	
	/**
	 * output the Intent dump to logcat.
	 * Use for outout the target intent dump information.
	 * @param dumpLabel  Output the dump label.
	 * @param intent  intent object to dump information.
	 */
	public void dumpIntent(final String dumpLabel, final Intent intent) {
		if(isLoggable(android.util.Log.VERBOSE)) 
		{
			StringBuilder b = new StringBuilder();
			b.append(dumpLabel); b.append(" Intent Dump[");
			// A null intent still produces a line, "no intent.]".
			if(intent == null)
			{
				b.append("no intent.]");
				Log.v(getLogTag(), formatMessage(b.toString()));
			}
			else
			{
		        Bundle extras = intent.getExtras();
		        
			    if (intent.getAction() != null)
			    {
			    	b.append("{Action : ");
			    	b.append(intent.getAction());
			    	b.append("}");
			    }
			    if (intent.getCategories() != null)
			    {
			    	b.append("{Category : ");
			    	b.append(intent.getCategories());
			    	b.append("}");
			    }
			    if (intent.getDataString() != null)
			    {
			    	b.append("{Data : ");
			    	b.append(intent.getDataString());
			    	b.append("}");
			    }
			    if (intent.getComponent() != null)
			    {
			    	b.append("{Component : ");
			    	b.append(intent.getComponent().getPackageName());
			    	b.append("/");
			    	b.append(intent.getComponent().getShortClassName());
			    	b.append("}");
			    }
			    if (intent.getFlags() != 0)
			    {
			    	b.append("{flags : ");
			    	b.append(intent.getFlags());
			    	b.append("}");
			    }
			    if ((extras != null) && (!extras.isEmpty()))
			    {
			    	b.append("{Extras : ");
			        for (String key : extras.keySet()) 
			        {
			        	// Each key is read on its own, so one extra that fails to unmarshal does
			        	// not stop the dump of the rest.
			        	try
			        	{
				        	b.append("{key=[");
				        	b.append(key);
				        	b.append("] :value=[");
				        	b.append(String.valueOf(extras.get(key)));
				        	b.append("]}");
			        	}
			        	catch(BadParcelableException e)
			        	{
			        		//Reading an extra may fail with BadParcelableException when it cannot be unmarshalled.
			        		b.append("{Extra contains unmarshalling class [");
				        	b.append(key);
				        	b.append("] :");
				        	b.append(e.toString());
				        	b.append("}");
			        	}
			        }
			    	b.append("}");
			    }
			    b.append("]");
				Log.v(getLogTag(), formatMessage(b.toString()));
			}
		}
	}
	
	/**
	 * output the Bundle dump to logcat.
	 * Use for outout the target Bundle dump information.
	 * @param dumpLabel  Output the dump label.
	 * @param bundle  Bundle object to dump information.
	 */
	public void dumpBundle(final String dumpLabel, final Bundle bundle) {
		if(isLoggable(android.util.Log.VERBOSE)) 
		{
			StringBuilder b = new StringBuilder();
			b.append(dumpLabel); b.append(" Bundle Dump[");
			if((bundle == null) || (bundle.isEmpty()))
			{
				b.append("no bundle.");
			}
			else
			{
				b.append("{Bundle : ");
				for (String key : bundle.keySet()) 
		        {
					try
		        	{
			        	b.append("{key=[");
			        	b.append(key);
			        	b.append("] :value=[");
			        	b.append(String.valueOf(bundle.get(key)));
			        	b.append("]}");
		        	}
		        	catch(BadParcelableException e)
		        	{
		        		//Reading a value may fail with BadParcelableException when it cannot be unmarshalled.
			        	b.append("{Bundle contains unmarshalling class [");
			        	b.append(key);
			        	b.append("] :");
			        	b.append(e.toString());
			        	b.append("}");
		        	}
		        }
				b.append("}");
			}
			b.append("]");
			Log.v(getLogTag(), formatMessage(b.toString()));
		}
	}
	
	/**
	 * Output message at verbose level.
	 * Use for setting the verbose level of the Android log output.
	 * @param message The message to output.
	 * @param t The throwable Object for information.
	 */
	public void verboseWithThrowable(final String message, Throwable t) {
		if(isLoggable(android.util.Log.VERBOSE)) Log.v(getLogTag(), formatMessage(message), t);
	}
	
	public boolean isVerboseEnabled() {
		return isLoggable(android.util.Log.VERBOSE);
	}
	
	/**
	 * Output message at debug level.
	 * Use for setting the debug level of the Android log output.
	 * @param message The message to output.
	 */
	public void debug(final String message) {
		if(isLoggable(android.util.Log.DEBUG)) Log.d(getLogTag(), formatMessage(message));
	}
	
	/**
	 * Output message at debug level.
	 * Use for setting the debug level of the Android log output.
	 * @param message The message to output.
	 * @param t The throwable Object for information.
	 */
	public void debugWithThrowable(final String message, Throwable t) {
		if(isLoggable(android.util.Log.DEBUG)) Log.d(getLogTag(), formatMessage(message), t);
	}
	
	public boolean isDebugEnabled() {
		return isLoggable(android.util.Log.DEBUG);
	}
	
	/**
	 * Output message at info level, unless info logging has been disabled.
	 * @param message The message to output.
	 */
	public void info(final String message) {
		// infoEnabled is consulted only here, so disableInfoLogging affects info() and nothing
		// else.
		if(isLoggable(android.util.Log.INFO) && infoEnabled) Log.i(getLogTag(), formatMessage(message));
	}
	
	public boolean isInfoEnabled() {
		return isLoggable(android.util.Log.INFO);
	}
	
	/**
	 * Output the message at warning level.
	 * @param message The message to output.
	 */
	public void warn(final String message) {
		if(isLoggable(android.util.Log.WARN)) Log.w(getLogTag(), formatMessage(message));
	}
	
	/**
	 * Output the message at warning level.
	 * @param message The message to output.
	 * @param t The throwable Object for information.
	 */
	public void warnWithThrowable(final String message, Throwable t) {
		if(isLoggable(android.util.Log.WARN)) Log.w(getLogTag(), formatMessage(message), t);
	}
	
	public void error(final String message) {
		if(isLoggable(android.util.Log.ERROR)) {
			Log.e(getLogTag(), formatMessage(message));
		}
	}
	
	public void errorWithThrowable(final String message, Throwable throwable) {
		if(isLoggable(android.util.Log.ERROR)) {
			// An empty trace string means Log produced none. The trace is then printed by hand and
			// appended after a newline.
			if (Log.getStackTraceString(throwable).length() < 1 ) { 
				
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter(sw);
				throwable.printStackTrace(pw);
				
				final String formattedMessage = formatMessage(message) + "\n" + sw.toString();
			    Log.e(getLogTag(), formattedMessage, throwable);
			}
			else {
				Log.e(getLogTag(), formatMessage(message), throwable);
			}
		}
	}
	
	/**
	 * Method for determining if the specified log level is enabled.
	 * @param level The log level to check.
	 * @return True if the specified log level is currently enabled.
	 */
	public boolean isLoggable(final int level) { 
		//Sanity check
		if(!initialized) {
			// This throws instead of returning false, so any logging call before init fails
			// loudly.
			throw new RuntimeException("Tried to log without initializing the Logger.");
		}

		// minLevel is checked first, so lower levels are dropped whatever the system log settings
		// allow.
		if (level < minLevel) {
			return false;
		}
		
		// The final decision is left to Android's per-tag setting, keyed by the shared tag.
		return Log.isLoggable(tag, level); 
	}
}
