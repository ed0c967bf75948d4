/*
 * Static helpers and shared app-wide state for the rest of the app. It covers user settings kept
 * in the default SharedPreferences, a single reused Toast, a single tracked ProgressDialog, a set
 * of AlertDialog builders, debug logging to a file under APP_DIR, device and telephony info
 * strings, a string escaper, and download progress notifications. installUpdate ties several of
 * these together: it shows a cancelable wait dialog bound to its AsyncTask, downloads the APK in
 * the background, and then clears its updateing flag and the dialog before launching the package
 * installer. cancelWaitDialog can only close the dialog from the latest showWaitDialog call, so
 * show and cancel calls must be paired in order.
 */
package valmefen.babystory.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valmefen.android.babystory.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import valmefen.babystory.activity.DownloadService;
import valmefen.babystory.activity.PlayerService;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponsePacket;

public class Utility {

	public static final int Notification_RunatBackgroud = 1;
	/**
	 * Resolved once when the class loads, from the external storage root; it ends with "/", and
	 * both logging methods append to debug.log inside it.
	 */
	public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/babystory/"; 
	public static final String PIC_CACHE_DIR = APP_DIR + "/pic/"; 
	/**
	 * While true, every println and printStackTrace call also appends to APP_DIR/debug.log;
	 * console and logcat output happen regardless.
	 */
	public static boolean debug = true;
	/**
	 * showDownloadNotifycation posts every update under this one id, so each call replaces the
	 * previous progress notification instead of adding a new one; cancelNotification with this id
	 * removes it.
	 */
	public static int DOWNLOAD_NOTIFYID = 888889;
	
	/**
	 * Every preference getter and setter here uses the same default SharedPreferences file, so the
	 * key strings in each getter/setter pair must match exactly; this flag reads false until it
	 * has been written.
	 */
	public static boolean getEnableOffLine(Context context){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getBoolean("EnableOffLine", false);
	}
	
	public static void setEnableOffLine(Context context, boolean enableOffLine){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putBoolean("EnableOffLine", enableOffLine);
	    // commit writes synchronously before returning; its boolean success result is ignored here
	    // and in the other setters.
	    ee.commit();
	}
	
	public static boolean getSDCanWrite() {
		// True only when the storage state equals MEDIA_MOUNTED, which is the read-write state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
			!Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());	
	}
	
	public static boolean getLoopPlayMode(Context context){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getBoolean("LoopPlayMode", false);
	}
	
	public static int getIgnoreUpdate(Context context){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 1000 when the key has never been written.
        return lastSet.getInt("IgnoreUpdate", 1000);
	}
	
	public static boolean getAutoPlay(Context context){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getBoolean("AutoPlay", false);
	}
	
	public static void setAutoPlay(Context context, boolean autoPlay){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putBoolean("AutoPlay", autoPlay);
	    ee.commit();
	}
	
	public static boolean getRandPlayMode(Context context){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getBoolean("RandPlayMode", false);
	}
	
	public static void setRandPlayMode(Context context, boolean randPlay){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putBoolean("RandPlayMode", randPlay);
	    ee.commit();
	}
	
	public static int getSleepMinute(Context context){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 15 when unset.
        return lastSet.getInt("SleepMinute", 15);
	}
	
	public static void setSleepMinute(Context context, int minute){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putInt("SleepMinute", minute);
	    ee.commit();
	}
	
	public static boolean getWakeLock(Context context){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other boolean settings here, this one defaults to true.
        return lastSet.getBoolean("WakeLock", true);
	}
	
	public static void cancelNotification(Context context,int msgId){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(ns);
		ntfManager.cancel(msgId);
	}
	
	public static void cancelAllNotificationMessage(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(ns);
		// Clears every notification posted by this app, including the download progress one,
		// before asking the ActivityManager to restart this app's own package.
		ntfManager.cancelAll();
		ActivityManager am= (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(context.getPackageName());
	}
	
	/**
	 * One Toast is shared for the process; reusing it makes a new message replace the one on
	 * screen instead of queuing behind it. It keeps the Context from the first call.
	 */
	private static Toast toast;
	public static void showToast(Context context, CharSequence text , int duration) {
		try {
			if(toast == null) {
				toast = Toast.makeText(context, text, duration);
			} else {
				toast.setText(text);
				toast.setDuration(duration);
			}
			toast.show();
		}catch(RuntimeException e) {
			printStackTrace(e);
		}
	}
	public static void showToast(Context context, int resId , int duration) {
		showToast(context, context.getString(resId) , duration);
	}
	
	/**
	 * Each showWaitDialog call overwrites this field, so only the most recently shown dialog can
	 * later be closed by cancelWaitDialog.
	 */
	private static ProgressDialog progressDialog = null;
	public static void showWaitDialog(Context context, CharSequence message , boolean cancelable) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	public static void showWaitDialog(Context context, int resId , boolean cancelable) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(resId));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	/**
	 * The dialog can be cancelled only when a task is given. On cancel, the task is cancelled with
	 * interruption only while its status is RUNNING, so a PENDING or FINISHED task is left as it
	 * is.
	 */
	public static void showWaitDialog(Context context, int resId , final AsyncTask asyncTask ) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(resId));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(asyncTask != null);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(asyncTask != null && 
						asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					asyncTask.cancel(true);
					println("asyncTask cancel");
				}
			}
		});
		progressDialog.show();
	}
	public static void cancelWaitDialog() {
		// The field is not cleared after dismissing, so a later call dismisses the same dialog
		// again. IllegalArgumentException, which dismiss can throw once the dialog's window is
		// gone, is logged instead.
		if (progressDialog != null){
			try {
				progressDialog.dismiss();
			}catch (IllegalArgumentException e){ printStackTrace(e);}
		}
	}
	
	public static void showMessageDialog(Context context,String message) {

		// A cancelable alert with a single OK button that only dismisses it.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);

		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(
				context.getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		dlgBuilder.create().show();
	}
	public static void showMessageDialog(
			Context context,
			String message, 
			DialogInterface.OnClickListener onOkClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok),onOkClicked);
		// This empty listener still closes the dialog, because AlertDialog buttons dismiss it
		// after running their listener.
		dlgBuilder.setNegativeButton(R.string.btn_cancel, 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
			}});
		dlgBuilder.create().show();
	}
	
	public static void showConfirmDialog(
			Context context,
			String message, 
			DialogInterface.OnClickListener onOkClicked, 
			DialogInterface.OnClickListener onCancelClicked){
		// Both button actions come from the caller; a null listener makes that button simply close
		// the dialog.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok),onOkClicked);
		dlgBuilder.setNegativeButton(context.getString(R.string.btn_cancel),onCancelClicked);
		dlgBuilder.create().show();
	}
	
	public static void showQuestionDialog(
			Context context,
			String message, 
			DialogInterface.OnClickListener onOkClicked, 
			DialogInterface.OnClickListener onCancelClicked){
		// Same layout as showConfirmDialog, but the buttons are labeled yes and no.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_yes),onOkClicked);
		dlgBuilder.setNegativeButton(context.getString(R.string.btn_no),onCancelClicked);
		dlgBuilder.create().show();
	}
	public static final int RESULT_EXIT = -99;
	public static void showMessageDialogExit(
			Context context,
			String message, 
			DialogInterface.OnClickListener onOkClicked,
			DialogInterface.OnClickListener onLittleClicked){
		// Three buttons: the positive "go home" button runs onLittleClicked, the neutral OK button
		// runs onOkClicked, and the negative cancel button only closes the dialog. The parameter
		// order does not follow the button order.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(
				context.getString(R.string.btn_gohome),
				onLittleClicked);
		dlgBuilder.setNeutralButton(
				context.getString(R.string.btn_ok),
				onOkClicked);
		dlgBuilder.setNegativeButton(R.string.btn_cancel, 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
			}});
		dlgBuilder.create().show();
	}
	
	
	public static void confirmQuit(final Activity activity){
		// OK stops both background services through exitClient. The other action sends the user to
		// the home screen, leaving the services running.
		showMessageDialogExit(activity,
				activity.getString(R.string.alert_message_exit), 
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						exitClient(activity);
					}
				},new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						 Intent MyIntent = new Intent(Intent.ACTION_MAIN);//设置程序到后台继续运行
						 MyIntent.addCategory(Intent.CATEGORY_HOME);
						 activity.startActivity(MyIntent);
					}
				});
	}
	public static void exitClient(Context context) {
		// Stops the player and download services only; the calling activity is neither finished
		// nor closed here.
		Intent intent = new Intent(context, PlayerService.class);
		context.stopService(intent);
		Intent intent1 = new Intent(context, DownloadService.class);
		context.stopService(intent1);
	}
	  
	
// *************   Log  ************************************************ 
	public static void println(String msg) {
		// Each message goes to stdout and to logcat under tag "log". When debug is set, a line of
		// the form date, tab, message, CRLF is appended to debug.log through FileUtils with append
		// set to true.
		System.out.println(msg);
		android.util.Log.d("log", msg);
		if (debug) {
			FileUtils.writeTextToFile(APP_DIR + "debug.log", new Date().toString() + "\t" + msg + "\r\n", true);
		}
	}

	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
		if (debug) {
			PrintStream ps = null;
			try {
				// The log file is opened in append mode for every call and closed in finally. If
				// it cannot be opened, for example because APP_DIR does not exist, only the
				// console trace is produced.
				ps = new PrintStream(new FileOutputStream(APP_DIR + "debug.log", true));
				e.printStackTrace(ps);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		}
	}
	
	// *************   Setting  ************************************************ 
	public static void setMenuList(Context context, String json){
		// Stores a JSON string as-is; getMenuList returns "" when nothing has been stored, so
		// callers must handle an empty string before parsing.
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putString("MenuList", json);
	    ee.commit();
	}
	
	public static String getMenuList(Context context) {
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getString("MenuList", "");
	}
	
	public static void setADList(Context context, String json){
		// Stores an opaque JSON string under "ADList"; the getter returns "" when it is absent.
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putString("ADList", json);
	    ee.commit();
	}
	public static String getADList(Context context) {
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getString("ADList", "");
	}
	
	public static void setSmsText(Context context, String text){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putString("SmsText", text);	  
	    ee.commit();
	}
	public static String getSmsTextt(Context context) {
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the "SmsText" key written by setSmsText and returns "" when it is unset.
        return lastSet.getString("SmsText", "");
	}
	
	public static void setAboutAus(Context context, String text){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		// The key is "AboutUS" for both this setter and getAboutAus.
		ee.putString("AboutUS", text);	  
	    ee.commit();
	}
	public static String getAboutAus(Context context) {
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getString("AboutUS", "");
	}
	
	
	
	// *************   Device  ************************************************ 
	
	
	public static boolean onNetwork(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and is both connected and available. With no
		// active network, getActiveNetworkInfo yields null and the result is false. Roaming does
		// not change the result.
		boolean ret =networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
		if (ret && networkInfo.isRoaming()){
		}
		return ret;
	}
	
	/**
	 * Guards against overlapping updates. It is set just before execute and cleared in
	 * onPostExecute or onCancelled; AsyncTask runs both of those on the main thread.
	 */
	private static boolean updateing = false;
	public static void installUpdate(final Activity context, final String url, final boolean necessary){
		if(updateing) {
			// A second call during a running download only shows a toast and starts nothing.
			Utility.showToast(context, R.string.Setting_version_updateing, Toast.LENGTH_LONG);
		} else {
			println(url);
			// A local class that captures context, url and necessary, which is why those
			// parameters are final.
			class AsyncTaskDownload extends AsyncTask<RequestPacket, Void,ResponsePacket>{
				@Override
				protected ResponsePacket doInBackground(RequestPacket... args) {
					ResponsePacket response = new ResponsePacket();
					// The whole APK is downloaded into memory as one byte array; null is reported
					// as a network error.
					byte[] data = WebUtils.Download(url);
					if (data == null){
						response.Error = new ResponseError();
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = context.getString(R.string.error_NetWorkErr);
					} else {
						try {
							// A fixed file at the external storage root, so each update overwrites
							// the previous download.
							String apkFilePath = Environment.getExternalStorageDirectory() + "/BabyStory2.apk";
							File file = new File(apkFilePath);
							// An existing file is deleted here, and the FileOutputStream below
							// then creates it again; either way the stream starts with an empty
							// file.
							if(file.exists()) {
								file.delete();
							} else {
								file.createNewFile();
							}
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(data);
							} finally {
								fos.close();
							}
							// The path string is carried back in Result, and onPostExecute casts
							// it back to String.
							response.Result = apkFilePath;
						} catch (IOException e) {
							printStackTrace(e);
							response.Error = new ResponseError();
							response.Error.Code = R.string.Setting_version_update_fail;
							response.Error.Message = context.getString(R.string.Setting_version_update_fail);
						}
					}
					return response;
				}
				@Override
				protected void onPostExecute(ResponsePacket response) {
					// Clears the flag first so that a later installUpdate call can start another
					// attempt.
					updateing = false;
					if(response.Error != null) {
						showToast(context, response.Error.Message, Toast.LENGTH_LONG);
						// For a mandatory update, a failed download stops both services through
						// exitClient.
						if(necessary) {
							Utility.exitClient(context);
						}
					} else {
						if(response.Result == null) {
							showToast(context, R.string.Setting_version_update_fail, Toast.LENGTH_LONG);
							if(necessary) {
								Utility.exitClient(context);
							}
						} else {
						   File file = new File((String)response.Result);
					   
					       Intent intent = new Intent(Intent.ACTION_VIEW);
					       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					       // The MIME type is looked up from the file's extension, which is taken
					       // from the saved path; NEW_TASK starts the installer in its own task.
					       intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
					       context.startActivity(intent);
						}
					}
					// Closes the wait dialog on success and on failure. onCancelled does not need
					// this call because that path starts from the dialog being cancelled.
					Utility.cancelWaitDialog();
				}
				
				@Override
				protected void onCancelled() {
					// After cancel(true), AsyncTask calls this method instead of onPostExecute, so
					// the flag must also be reset here.
					super.onCancelled();
					updateing = false;
					println("AsyncTaskRequest Canceled");
				}
			};
			
			AsyncTaskDownload download = new AsyncTaskDownload();
			// The dialog must receive the task before execute, so that pressing back cancels the
			// download.
			Utility.showWaitDialog(context,R.string.Setting_version_updateing_wait, download);
			
			RequestPacket request = new RequestPacket();
		    request.action = "Upload";
		    // The flag is set before execute, so a call made while the task is starting is already
		    // rejected.
		    updateing = true;
		    download.execute(request);
		}
	}
	
	public static String getMetaValue(Context context,String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        // Returns null on null input. It also returns null when the app has no meta-data bundle,
        // when the key is missing, or when the package lookup fails.
        if (context == null || metaKey == null) {
                return null;
        }
        try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                                context.getPackageName(), PackageManager.GET_META_DATA);
                if (null != ai) {
                        metaData = ai.metaData;
                }
                if (null != metaData) {
                        // Bundle.getString returns null when the stored value is not a String,
                        // such as meta-data declared as a number.
                        apiKey = metaData.getString(metaKey);
                }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return apiKey;
	}
	
	/**
	 * 读取 meta-data 中的 Setting_Value
	 */
	public static String getSettingValue(Context context) {
		String SettingValue = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);   
			Object settingValue = appInfo.metaData.get("Setting_Value");  
			// String.valueOf accepts non-string meta-data such as integers. A missing key gives
			// get() = null, which becomes the text "null" rather than a null reference.
			SettingValue = String.valueOf(settingValue);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return SettingValue;
	}
	
	public static String getChannelName(Context context) {
		String SettingValue = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);   
			// Same lookup as getSettingValue for the channel key: a missing key yields the text
			// "null", and only a failed package lookup returns a real null.
			Object settingValue = appInfo.metaData.get("UMENG_CHANNEL");  
			SettingValue = String.valueOf(settingValue);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		return SettingValue;
	}
	
	public static String getCombinedDeviceId(Context context) {
		String		m_szAndroidID="";
		String		m_szLongID="";
		String		m_szWLANMAC="";
	 
		TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String m_szImei = TelephonyMgr.getDeviceId();
		// Fifteen characters: "35" followed by 13 digits, one per Build field, each digit being
		// that field's length mod 10. For example, a BRAND of "google" has length 6 and
		// contributes the digit 6.
		String m_szDevIDShort = "35" + 
				(Build.BOARD.length()%10) +"" + 
				(Build.BRAND.length()%10) +"" + 
				(Build.CPU_ABI.length()%10) +"" + 
				    Build.DEVICE.length()%10 +"" +  
				    Build.DISPLAY.length()%10 + "" + 
				    Build.HOST.length()%10 + "" + 
				    Build.ID.length()%10 + "" + 
				    Build.MANUFACTURER.length()%10 + "" + 
				    Build.MODEL.length()%10 + "" + 
				    Build.PRODUCT.length()%10 + "" + 
				    Build.TAGS.length()%10 + "" + 
				    Build.TYPE.length()%10 + "" + 
				    Build.USER.length()%10 ; //13 位   

		 
		    m_szAndroidID = Settings.Secure.getString(context.getContentResolver(),
	                Settings.Secure.ANDROID_ID); 

		WifiManager wm = (WifiManager) context.getSystemService( Context.WIFI_SERVICE ); 
		m_szWLANMAC = wm.getConnectionInfo().getMacAddress(); 

		// IMEI, the pseudo id, ANDROID_ID and the Wi-Fi MAC are joined in this order; any null
		// part is joined as the text "null".
		m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID+ m_szWLANMAC; 
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(),0,m_szLongID.length());
		byte p_md5Data[] = m.digest();
		
		String	m_szUniqueID = new String();
		for (int i=0;i<p_md5Data.length;i++) {
			int b =  (0xFF & p_md5Data[i]);
		
			if (b <= 0xF)
				m_szUniqueID+="0";
			
			m_szUniqueID+=Integer.toHexString(b); 
		}

		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}
	
	
	public static String getTermnalInfo(Context context){
		// Builds a JSON-style object by plain concatenation of 14 fields. Every value is inserted
		// as-is inside quotes, so numeric values such as NetworkType also appear as quoted
		// strings, and null results appear as "null".
		String ret = "{";
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ret +="\"CellLocation\":"+"\""+ tm.getCellLocation() + "\"";
		ret +=",\"SoftwareVersion\":"+"\""+ tm.getDeviceSoftwareVersion() + "\"";
		ret +=",\"Line1Number\":"+"\""+ tm.getLine1Number() + "\"" ;// 当前使用的电话号码
		ret +=",\"NetworkCountryIso\":"+"\""+ tm.getNetworkCountryIso() + "\"" ; 
		ret +=",\"NetworkOperator\":"+"\""+ tm.getNetworkOperator() + "\"" ;
		ret +=",\"NetworkOperatorName\":"+"\""+ tm.getNetworkOperatorName() + "\"" ;
		ret +=",\"NetworkType\":"+"\""+ tm.getNetworkType() + "\"" ;
		ret +=",\"PhoneType\":"+"\""+ tm.getPhoneType() + "\"" ;
		ret +=",\"SimCountryIso\":"+"\""+ tm.getSimCountryIso() + "\"" ;
		ret +=",\"SimOperator\":"+"\""+ tm.getSimOperator() + "\"" ;
		ret +=",\"SimOperatorName\":"+"\""+ tm.getSimOperatorName() + "\"" ;
		ret +=",\"SimSerialNumber\":"+"\""+ tm.getSimSerialNumber() + "\"" ;
		ret +=",\"SimState\":"+"\""+ tm.getSimState() + "\"" ; 
		ret +=",\"SubscriberId\":"+"\""+ tm.getSubscriberId() + "\"" ;
		
		ret +="}";

		return ret;
	}
	
	
	public static String getHandSetInfo(Context context, int width, int height){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Produces twelve quoted values inside braces with no keys, so the receiver must read them
		// by position: model, SDK, release, brand, width, height, device id, line number,
		// operator, SIM serial, SIM state, subscriber id.
		String info = "{";
		info += "\""+android.os.Build.MODEL + "\",";//手机型号
		info += "\""+android.os.Build.VERSION.SDK + "\",";//API 版本
		info += "\""+android.os.Build.VERSION.RELEASE + "\",";
		info += "\""+android.os.Build.BRAND + "\",";
		info += "\""+width + "\",";
		info += "\""+height + "\",";
		
		info += "\""+tm.getDeviceId() + "\",";//imei
		info += "\""+tm.getLine1Number() + "\",";// 当前使用的电话号码
		info += "\""+tm.getNetworkOperator() + "\",";
		info += "\""+tm.getSimSerialNumber() + "\",";
		info += "\""+tm.getSimState() + "\"," ; 
		info += "\""+tm.getSubscriberId() + "\"";
		info += "}";
		return info;
	}
	
	public static void setShowNewsIco(Context context, String id){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putString("ShowNewsIco", id);
	    ee.commit();
	}
	
	public static String getShowNewsIco(Context context) {
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no id has been stored under "ShowNewsIco".
        return lastSet.getString("ShowNewsIco", "");
	}
	
	public static void setUpdated(Context context, String updated){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		ee.putString("Updated", updated);
	    ee.commit();
	}
	
	public static String getUpdated(Context context) {
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the string "false", not a boolean, so callers must compare the text.
        return lastSet.getString("Updated", "false");
	}
	
	public static String escape(String src) {

		StringBuffer tmp = new StringBuffer();
		// Six characters per input character covers the longest output form, "%u" followed by four
		// hex digits.
		tmp.ensureCapacity(src.length() * 6);
		for (int i = 0; i < src.length(); i++) {

			char j = src.charAt(i);

			// Character.isLowerCase and isUpperCase also accept non-ASCII letters, so accented
			// letters are copied through unchanged.
			if (Character.isDigit(j) || Character.isLowerCase(j)

					|| Character.isUpperCase(j))

				tmp.append(j);

			else if (j < 256) {

				// Other characters below 256 become "%" and two lowercase hex digits: a space (32)
				// becomes "%20", and a newline (10) is padded to "%0a".
				tmp.append("%");

				if (j < 16)

					tmp.append("0");

				tmp.append(Integer.toString(j, 16));

			} else {

				// Characters from 256 upward become "%u" and four hex digits: 0x0100 is padded to
				// "%u0100", while the euro sign 0x20AC needs no padding and becomes "%u20ac".
				tmp.append("%u");

				if (j < 4096)

					tmp.append("0");

				tmp.append(Integer.toString(j, 16));

			}

		}

		return tmp.toString();

	}
	
	public static void setUserParam(Context context, String json){
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ee = lastSet.edit();
		// Stores an opaque JSON string under "UserParam"; the getter returns "" when it is unset.
		ee.putString("UserParam", json);
	    ee.commit();
	}
	
	public static String getUserParam(Context context) {
		SharedPreferences lastSet = PreferenceManager.getDefaultSharedPreferences(context);
        return lastSet.getString("UserParam", "");
	}
	
	public static void showDownloadNotifycation(Context context, int max, int progress, String title, File file) {
		
		String tickerText = title;
		int icon = android.R.drawable.stat_sys_download;

		Notification noti = new Notification();
		noti.tickerText = tickerText;
		noti.icon = icon;
		noti.defaults = Notification.DEFAULT_LIGHTS;
		// The notification is ongoing, so the user cannot swipe it away, and auto-cancel removes
		// it once it is tapped.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
	
		PendingIntent contentIntent = null;
		// Computed in floating point, so max 200 and progress 50 gives 25.0. When max is 0,
		// progress 0 gives NaN, which casts to 0, and any positive progress gives Infinity, which
		// casts to Integer.MAX_VALUE and takes the finished branch.
		double percent = progress/Double.valueOf(max) * 100;
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification_download);
		// The cast truncates, so 199 of 200 (99.5) shows 99% and stays in the downloading branch.
		if((int)percent < 100) {
			contentView.setTextViewText(R.id.notificationTitle, context.getString(R.string.notify_download));
		} else {
			contentView.setTextViewText(R.id.notificationTitle, context.getString(R.string.notify_download_finish));
			// On completion with a file, the installer is started at once, and the same intent is
			// also attached so that tapping the notification opens it again.
			if(file != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
				context.startActivity(intent);
			}
		}
		contentView.setTextViewText(R.id.notificationPercent, (int)percent+"%");
		contentView.setProgressBar(R.id.notificationProgress, max, progress, false);
		noti.contentView = contentView;
		noti.contentIntent = contentIntent;
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(ns);
		// Posting under the fixed id replaces the earlier progress notification on each call.
		ntfManager.notify(DOWNLOAD_NOTIFYID ,noti);
	}
}
