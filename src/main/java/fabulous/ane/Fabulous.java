/*
 * Bridges calls from an AIR native extension to Android services. getAPIMap binds each exported
 * name to an FREFunction that unpacks FREObject arguments, calls a static helper and wraps its
 * result; the wrappers print exceptions and return null. The "init" call has to come first,
 * because it stores the FREContext and Activity in static fields that helpers such as
 * getStoreType, vibrate, share and signalLoadFileError read. Files load either synchronously from
 * assets or through an AsyncTask chosen by URL prefix. Async results wait in a shared map: a
 * status event tells ActionScript to copy them out with getLoadedFile and free them with
 * disposeLoadedFile.
 */
package fabulous.ane;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.OpenUDID.OpenUDID_manager;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Fabulous {

	private static String TAG = "Fabulous";
	/**
	 * Set only by the "init" function; signalLoadFileError dispatches its error events through
	 * this context, so errors before init cannot reach ActionScript.
	 */
	public static FREContext _context;
	public static final String LOAD_FILE_COMPLETED = "loadFileCompleted";
	public static final String LOAD_FILE_ERROR = "loadFileError";
	public static final String GOOGLE_INSTALLER_PACKAGE_NAME = "com.android.vending";
	public static final String GOOGLE_PLAY_STORE_TYPE = "GooglePlay";
	public static final String AMAZON_INSTALLER_PACKAGE_NAME = "com.amazon.venezia";
	public static final String AMAZON_STORE_TYPE = "AmazonStore";

	/**
	 * Activity taken from the context at init; system services, the package manager, storage
	 * directories and dialogs are all reached through it.
	 */
	public static Activity _activity;

	/**
	 * Finished async loads keyed by the exact url string ActionScript passed, so getLoadedFile and
	 * disposeLoadedFile must use the same string. All access goes through methods locked on
	 * Fabulous.class, because writes happen in onPostExecute while reads come from extension
	 * calls.
	 */
	private static Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	
	/**
	 * Returns a Map of API methods exposed by this class.
	 */
	public static Map<String, FREFunction> getAPIMap() {
		// Each key is the function name ActionScript uses; a call to a name not put here never
		// reaches this class.
		Map<String, FREFunction> myMap = new HashMap<String, FREFunction>();

		myMap.put("init", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				// Stored before init() runs, since OpenUDID_manager.sync and every later helper
				// need the Activity.
				_context = context;
				_activity = context.getActivity();

				init();
				return null;
			}

		});

		myMap.put("getUDID", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				FREObject result = null;

				try {
					result = FREObject.newObject(getUDID());
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
				
				return result;
			}

		});

		myMap.put("getDeviceModel", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				FREObject result = null;

				try {
					result = FREObject.newObject(getDeviceModel());
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
				
				return result;
			}

		});
		
		myMap.put("getDeviceMemory", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				FREObject result = null;

				try {
					result = FREObject.newObject(getDeviceMemory());
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
			
				return result;
			}

		});
		
		myMap.put("getPreferredLanguage", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					result = FREObject.newObject(getPreferredLanguage());
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
				
				return result;
			}

		});
		
		myMap.put("sendMail", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					// sendMail returns true once the chooser has been started; any exception on
					// the way leaves result null, so ActionScript can read null as failure.
					result = FREObject.newObject(sendMail(args));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return result;
			}

		});
		
		myMap.put("vibrate", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				vibrate();
				return null;
			}

		});
		
		myMap.put("cancelNotification", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				
				try {
					// The id must be the title used when scheduling, because both the alarm
					// request code and the notification id are derived from its hashCode.
					String id = args[0].getAsString();
					cancelNotification(id);
					
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return null;
			}

		});
		
		myMap.put("scheduleNotification", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				
				try {
					String title = args[0].getAsString();
					String info = args[1].getAsString();	
					// Frequency is in seconds; scheduleNotification turns it into milliseconds.
					int frequency = args[2].getAsInt();	
					
					scheduleNotification(title, info, frequency);
					
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return null;
			}

		});
		
		myMap.put("share", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				
				String title = null;
				String message = null;
				String fileName = null;
				String mimeType = null;
				FREByteArray byteArray = null;
				
				try {
					title = args[0].getAsString();
					message = args[1].getAsString();
					fileName = args[2].getAsString();
					mimeType = args[3].getAsString();
					// A null FREObject in slot 4 casts to null, and share then sends text only.
					byteArray = (FREByteArray)args[4];
					share(title, message, fileName, mimeType, byteArray);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}
		});
		
		myMap.put("showNativeAlert", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		

				try {
					showNativeAlert(context, args);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			
				return null;
			}
		});
		
		myMap.put("getUserEmail", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					result = FREObject.newObject(getUserEmail());
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return result;
			}

		});
		
		myMap.put("getAppExternalStorageDir", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					// The passed Activity is ignored by the helper, which reads _activity instead.
					result = FREObject.newObject(getAppExternalStorageDir(context.getActivity()));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return result;
			}

		});
		
		myMap.put("getStoreType", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					result = FREObject.newObject(getStoreType());
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return result;
			}
		});	
		
		myMap.put("getDeviceManufacturer", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					result = FREObject.newObject(android.os.Build.MANUFACTURER);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return result;
			}
		});
		
		myMap.put("systemSdkVersion", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					// Handed over as an int, so ActionScript receives the API level as a number
					// such as 19 or 21.
					result = FREObject.newObject(Build.VERSION.SDK_INT);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return result;
			}
		});
		
		myMap.put("appKeyHash", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREObject result = null;

				try {
					result = FREObject.newObject(getAppKeyHash());
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return result;
			}
		});
		
		myMap.put("loadFileSync", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREByteArray result = null;
				
				try {
					String fileName = args[0].getAsString();
					// Reads from the APK assets only; a missing asset gives a null result with no
					// event.
					result = loadFileSync(context.getActivity(), fileName);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return result;
			}

		});
		

		myMap.put("loadFileAsync", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				String fileName = null;
						
				try {
					fileName = args[0].getAsString();					
					// Returns at once; the outcome arrives later as a loadFileCompleted or
					// loadFileError status event.
					loadFileAsync(context, fileName);
					
				} catch (Throwable e) {
					e.printStackTrace();
					// fileName stays null here if reading args[0] itself failed, and the error
					// JSON then carries a null url.
					signalLoadFileError(fileName, e.toString());
				}

				return null;
			}
		});
		
		myMap.put("getLoadedFile", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {		
				FREByteArray result = null;
				
				try {					
					String fileName = args[0].getAsString();
					// The caller supplies the target byte array; it is resized and filled in place
					// and also returned.
					FREByteArray byteArray = (FREByteArray)args[1];
					
					result = getLoadedFile(fileName, byteArray);
				} catch (Throwable e) {
					e.printStackTrace();
				}
		
				return result;
			}
		});
		
		myMap.put("disposeLoadedFile", new FREFunction() {

			@Override
			public FREObject call(FREContext context, FREObject[] args) {										
				try {
					String fileName = args[0].getAsString();					
					disposeLoadedFile(fileName);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			
				return null;
			}
		});

		return myMap;
	}
	
	
	public static String getAppExternalStorageDir(Context context)
	{
		// Appending an empty child name leaves the path unchanged; this only converts the
		// directory to an absolute path string.
		return new File(_activity.getExternalFilesDir(null), "").getAbsolutePath();
	}
	
    public static String getAppKeyHash() {
    	
		// Base64 SHA hash of the signing certificate; with several signatures the last one wins
		String keyHash = null;
		try {
		    PackageInfo info = _activity.getPackageManager().getPackageInfo(
					_activity.getApplicationContext().getPackageName(), 
		            PackageManager.GET_SIGNATURES);
		    
		    for (Signature signature : info.signatures) {
		        // "SHA" selects SHA-1 in the Java security providers. A fresh digest per signature
		        // keeps each hash independent.
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        // Base64.DEFAULT ends the string with a line break, so callers comparing against a
		        // key hash may need to trim it.
		        keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
		    }
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {
		    Log.e("No such an algorithm", e.toString());
		} catch (Exception e) {
		    Log.e("Exception", e.toString());
		}		
		
		return keyHash;
	}
	
	public static double getDeviceMemory() {
		ActivityManager actManager = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		
		// totalMem is a long in bytes; widening to double lets FREObject.newObject pass it as an
		// ActionScript Number.
		return memInfo.totalMem;
	}
	
	public static String getDeviceModel() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		// Gives a comma-separated string, for example "android,<manufacturer>,<model>", which a
		// caller can split on commas.
		return "android," + manufacturer + "," + model;
	}

	

	
	/**
	 * static synchronized locks on Fabulous.class, the same lock as onLoadFileAsyncCompleted and
	 * disposeLoadedFile, so the map is never read during a write.
	 */
	public static synchronized FREByteArray getLoadedFile(String url, FREByteArray target)
	{
		FREByteArray result = null;
		
		try			
		{			
			// The entry stays in the map after copying, so the same url can be fetched again until
			// disposeLoadedFile. An unknown url yields null here, the length access throws, and
			// null is returned.
			byte[] file = mFiles.get(url);
		
			// The length has to be set before acquire(), since the acquired buffer has the array's
			// current size and put() needs room for every byte.
			target.setProperty("length", FREObject.newObject(file.length));
			target.acquire();
			target.getBytes().put( file );
			target.release();					
			
			result = target;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}	
		
		return result;
	}
	
	public static String getPreferredLanguage()
	{
		// Yields a two-letter lower-case code, such as "en" for an English default locale.
		return Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();
	}
	
	public static String getStoreType()
	{
		String packageName = _activity.getPackageName();
		PackageManager pMgr = _activity.getPackageManager();
		// Google Play is the default; it is kept both for a null installer (for example an app
		// installed over adb) and for any installer not matched below.
		String result = GOOGLE_PLAY_STORE_TYPE;
		
		String installer = pMgr.getInstallerPackageName(packageName);
		
		if(installer != null)
		{
			// Only this exact installer package name switches the result.
			if(installer.equals(AMAZON_INSTALLER_PACKAGE_NAME))
			{
				result = AMAZON_STORE_TYPE;
			}
		}
		
		return result;
	}

	
	public static String getUDID() {
		return OpenUDID_manager.getOpenUDID();
	}
	

	
	public static String getUserEmail() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Reads the Activity through Initializer.context rather than _activity.
		Account[] accounts = AccountManager.get(Initializer.context.getActivity()).getAccounts();
		for (Account account : accounts) {
		    // The first account whose name is an email address is returned; when none match, the
		    // empty string is returned rather than null.
		    if (emailPattern.matcher(account.name).matches()) {
		        return account.name;
		    }
		}
		
		return "";
	}
	
	public static void init () {		
		OpenUDID_manager.sync(_activity);

	}
	
	/**
	 * Runs on the main thread from onPostExecute; a second load of the same url replaces the
	 * earlier bytes.
	 */
	private static synchronized void onLoadFileAsyncCompleted(String url, byte[] data)
	{
		mFiles.put(url, data);
	}
	
	public static void loadFileAsync( final FREContext freCtx, String url ) {
		AsyncTask<Void, Void, byte[]> loadFileTask = LoadFileTask.createFromUrl( freCtx, url );

			// From Honeycomb on, execute() runs tasks one at a time; the thread pool lets several
			// file loads proceed in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadFileTask.execute();
			}
	}	
	
	/**
	 * Each subclass reads bytes in doInBackground on a worker thread and returns null on failure.
	 * The shared onPostExecute then runs on the main thread and publishes only non-null results.
	 */
	private static abstract class LoadFileTask extends AsyncTask<Void, Void, byte[]> {

		protected String mUrl;
		protected FREContext mFREContext;
		protected Context mContext;
		
		public LoadFileTask(FREContext freContext, String url) {
			mFREContext = freContext;
			// The application context is taken on the calling thread, so doInBackground does not
			// touch the FREContext.
			mContext = mFREContext.getActivity().getApplicationContext();
			mUrl = url;
		}
		
		public static LoadFileTask createFromUrl( FREContext freContext, String url ) {

			if(url.startsWith("http"))
			{
				return new LoadFileTask.LoadUrlFileTask(freContext, url);	
			}
			
			if(url.startsWith("file:"))
			{
				return new LoadFileTask.LoadDiskFileTask(freContext, url);
			}
			
			return new LoadFileTask.LoadAssetFileTask(freContext, url);
		
		}
		
		@Override
		protected void onPostExecute(byte[] data) {
			// Null means doInBackground failed and already sent loadFileError, so nothing is
			// stored or sent again.
			if( data != null ) {
				try			
				{								
					// Bytes are stored before the completed event, so ActionScript reacting to the
					// event finds them with getLoadedFile.
					Fabulous.onLoadFileAsyncCompleted(mUrl, data);	
				
					// The url is the event level, which the listener passes back to getLoadedFile.
					mFREContext.dispatchStatusEventAsync(LOAD_FILE_COMPLETED, mUrl);
					
				} catch (Throwable e) {

					signalLoadFileError(mUrl, e.toString());
					e.printStackTrace();
				}					
			}
		}
		
		private static class LoadAssetFileTask extends LoadFileTask {

			public LoadAssetFileTask(FREContext freContext, String url) {
				super(freContext, url);
				
			}

			@Override
			protected byte[] doInBackground(Void... params) {
			
				byte[] result = null;
				InputStream stream = null;
				try {
					
					// ACCESS_BUFFER opens the asset for reading it all at once; the asset path is
					// the url as given, relative to the assets root.
					stream = mContext.getAssets().open(mUrl, AssetManager.ACCESS_BUFFER);			
		
				    byte[] buffer = new byte[stream.available()];
				    stream.read(buffer);
				    	    
					result = buffer;				  
				    
				    // The finally block still closes the stream after this return.
				    return result;
					
				} catch (Throwable e) {
					// Sent from the worker thread; dispatchStatusEventAsync queues the event
					// rather than calling ActionScript directly.
					Fabulous.signalLoadFileError(mUrl, e.toString());
					e.printStackTrace();		
				} finally {
					
					if(stream != null){
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				return result;
			}
			
		}
		
	    private static class LoadUrlFileTask extends LoadFileTask {

			public LoadUrlFileTask(FREContext freContext, String url) {
				super(freContext, url);			
			}

			@Override
			protected byte[] doInBackground(Void... arg0) {	
				
				byte[] result = null;
				InputStream stream = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
					// Gives up after 5 seconds if no connection is made, and after 30 seconds
					// without data while reading.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(30000);
					stream = conn.getInputStream();
					
					// IOUtils reads until end of stream, so the body size need not be known in
					// advance.
					result = IOUtils.toByteArray(stream);
				    
				} catch (Throwable e) {
					Fabulous.signalLoadFileError(mUrl, e.toString());
					e.printStackTrace();		
				} finally {
					try {
						if(stream != null)
						{
							stream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				return result;
			}
			
		}
	    
	    private static class LoadDiskFileTask extends LoadFileTask {

			public LoadDiskFileTask(FREContext freContext, String url) {
				super(freContext, url);
				
			}
			
			@Override
			protected byte[] doInBackground(Void... arg0) {	
				
				byte[] result = null;
				InputStream stream = null;
			
				try {
				
					Uri uri = Uri.parse(mUrl);
					stream = new FileInputStream(uri.getPath());

					result = IOUtils.toByteArray(stream);

			
				} catch (Throwable e) {
					Fabulous.signalLoadFileError(mUrl, e.toString());
					e.printStackTrace();		
				} finally {
					try {
						if(stream != null)
						{
							stream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				return result;
			}

	    }
	}
	
	/**
	 * The synchronous twin of LoadAssetFileTask: same asset read, but the bytes are returned as a
	 * new ActionScript byte array instead of going through mFiles and events.
	 */
	public static FREByteArray loadFileSync(Context context, String fileName)
	{
		FREByteArray result = null;
		InputStream stream = null;
		
		try {
				
			stream = context.getAssets().open(fileName, AssetManager.ACCESS_BUFFER);			

		    byte[] buffer = new byte[stream.available()];
		    stream.read(buffer);
		    
		    FREByteArray target = FREByteArray.newByteArray();
		    // Sized before acquire() so the acquired buffer can hold all the asset bytes.
		    target.setProperty("length", FREObject.newObject(buffer.length));
		    target.acquire();
		    target.getBytes().put( buffer );
		    target.release();
		    
		    result = target;
		    
		} catch (Throwable e) {
	
			e.printStackTrace();		
		} finally {
			
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	public static void disposeLoadedFile(String url)
	{
		// Locks Fabulous.class, matching the static synchronized methods that read and write
		// mFiles; removing an absent url does nothing.
		synchronized (Fabulous.class) {
			mFiles.remove(url);
		}
	}
	
	public static void cancelNotification(String id) {
		AlarmManager alarmManager = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
		// notificationIntent(id, null) gives the same request code and intent class as when
		// scheduling; extras do not count when Android matches PendingIntents, so this matches and
		// cancels the repeating alarm.
		alarmManager.cancel(notificationIntent(id, null));
		NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes a notification already on screen whose id is the title's hashCode.
		notificationManager.cancel(id.hashCode());
	}
	
	/**
	 * Shows the notification after frequency seconds, then every frequency seconds. Scheduling
	 * the same title again replaces the earlier alarm.
	 */
	public static void scheduleNotification(String title, String info, int frequency) {
		// Multiplying by a long literal keeps large values from overflowing int: 3,000,000 seconds
		// gives 3,000,000,000 ms, more than the int maximum.
		long interval = frequency * 1000L;
		AlarmManager alarmManager = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP counts wall-clock time and wakes the device when the alarm is due.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, notificationIntent(title, info));
	}
	
	private static PendingIntent notificationIntent(String title, String info) {
		Intent intent = new Intent(_activity, NotificationReceiver.class);
		intent.putExtra(NotificationReceiver.TITLE, title);
		intent.putExtra(NotificationReceiver.INFO, info);
		// The request code comes from the title, so one title stands for one alarm.
		return PendingIntent.getBroadcast(_activity, title.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	public static Boolean sendMail(FREObject[] args) throws FREWrongThreadException, FREInvalidObjectException, FRETypeMismatchException, FileNotFoundException, IOException, ActivityNotFoundException

	{
		
		String subject = args[0].getAsString();
		String msg = args[1].getAsString();
		String emailAddress = args[2].getAsString();
		// Unlike share, there is no null or permission check here: the attachment is always
		// written, and a failure ends the call with an exception.
		FREByteArray attachment = (FREByteArray)args[3];
		String mimeType = args[4].getAsString();
		String fileName = args[5].getAsString();
			
		Intent email = new Intent(android.content.Intent.ACTION_SEND);

		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress});
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		// The file is written to the external cache before the chooser opens, so the receiving app
		// can read it.
		Uri url = saveByteArray(attachment, fileName);
		
		email.putExtra(android.content.Intent.EXTRA_STREAM, url);
		
		email.setType( mimeType );

		_activity.startActivity(Intent.createChooser( email, "Send mail"));
		
		return true;
	}
	
	private static boolean canSaveAttachment(){
		// From KitKat on, the app's own external cache directory is writable without
		// WRITE_EXTERNAL_STORAGE; earlier versions need the permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return true;
		}
		return doesUserHavePermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

	}
	
	public static void share(String title, String message, String fileName, String mimeType, FREByteArray data) throws IllegalStateException, FREInvalidObjectException, FREWrongThreadException, IOException {
	
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		
		// When no MIME type is given, the share defaults to plain text.
		if (mimeType != null) {
			share.setType(mimeType);
		} else {
			share.setType("text/plain");
		}
		
		// With no data, or no permission to write the cache file, the share goes ahead with
		// subject and text only.
		if (data != null && canSaveAttachment()) {
			Uri url = saveByteArray(data, fileName);
			share.putExtra(android.content.Intent.EXTRA_STREAM, url);
		}
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        share.putExtra(android.content.Intent.EXTRA_TEXT, message);

        _activity.startActivity(Intent.createChooser(share, "Share via"));
	}
	
	public static void vibrate() {
		
	    Vibrator vibrator = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
	    // Vibrate for 400 milliseconds
	    vibrator.vibrate(400);

	}
	
	private static boolean doesUserHavePermission(String permission){
		// Checks both the calling process and this app, which here are the same app.
		int hasPerm = _activity.checkCallingOrSelfPermission(permission);

		if (hasPerm == PackageManager.PERMISSION_GRANTED){
			return true;
		}
		return false;
	}
	
	@SuppressLint("NewApi") public static void showNativeAlert(final FREContext freCtx, FREObject[] args) throws FREWrongThreadException, FRETypeMismatchException, FREInvalidObjectException{
		
		final String title = args[0].getAsString();
		String message = args[1].getAsString();
		String cancelLabel = args[2].getAsString();
		FREArray buttonLabels = (FREArray)args[3];
		
		AlertDialog.Builder builder = null;
					
		// Picks the newest dark theme the running version offers, and falls back to the default
		// builder below Honeycomb.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new AlertDialog.Builder(_activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK);
		} else  {
			builder = new AlertDialog.Builder(_activity);
		}
		
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel always reports "0"; the first label reports "1" and the second "2", so
				// ActionScript learns which button was pressed from the level.
				freCtx.dispatchStatusEventAsync("nativeAlertButtonClicked", "0");
			}
		});
		
		// With labels ["OK", "Later", "Never"], OK becomes positive (1), Later neutral (2), and
		// Never is dropped with the warning below.
		if (buttonLabels.getLength() > 0 ) {
			
			builder.setPositiveButton(buttonLabels.getObjectAt(0).getAsString(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					freCtx.dispatchStatusEventAsync("nativeAlertButtonClicked", "1");				
				}
			});
			
		}
		
		if (buttonLabels.getLength() > 1 ) {
			
			builder.setNeutralButton(buttonLabels.getObjectAt(1).getAsString(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					freCtx.dispatchStatusEventAsync("nativeAlertButtonClicked", "2");					
				}
			});
		}
		
		if (buttonLabels.getLength() > 2 ) {
			Log.w(TAG, "android native alert show only 3 buttons");
		}
		
		// Shows the dialog without blocking; the result comes later through the click listeners.
		builder.show();
	}
	
	private static void signalLoadFileError(String fileName, String error)
	{
		try
		{
			// The level is a JSON string such as
			// {"url":"a.png","message":"java.io.FileNotFoundException: a.png"}.
			_context.dispatchStatusEventAsync(LOAD_FILE_ERROR, new JSONObject().put("url", fileName).put("message",error).toString());
		} catch (Throwable e1) {
			e1.printStackTrace();	
		}	
	}
	
	private static Uri saveByteArray(FREByteArray byteArray, String fileName) throws IllegalStateException, FREInvalidObjectException, FREWrongThreadException, IOException 
	{
		byteArray.acquire();
		ByteBuffer buffer = byteArray.getBytes();
		
		// fileName may contain subfolders, which is why the parent directories are created next.
		File file = new File(_activity.getExternalCacheDir(), fileName);
		file.getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(file);
		// capacity() is the whole byte array length, so every byte is copied while the array is
		// acquired.
		byte[] bytes = new byte[buffer.capacity()];
		buffer.get(bytes, 0, buffer.capacity());
		// Released before the disk write, so the ActionScript array is held only for the copy.
		byteArray.release();
		try {
			output.write(bytes);
			output.flush();
		} finally {
			output.close();
		}
		return Uri.parse("file://" + file.getAbsolutePath());
	}
}
