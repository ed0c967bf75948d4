/*
 * Application subclass that holds process-wide state, player routing and small persistence
 * helpers. onCreate makes the app directory, reads the debug flag, overrides the static
 * download-limit and peak-hour defaults from the analytics agent's online config, and only then
 * publishes the instance for getInstance. Player calls go through the inner IntentPlayerEngine:
 * when a service-side engine has been registered with setConcretePlayerEngine, most calls are
 * forwarded to it; otherwise play, next, prev, stop and listener binding start PlayerService with
 * an action string. Settings, cached category and media JSON, playing position and daily download
 * counts live in SharedPreferences. Favorites are stored in DBPlayList list 1 and mirrored in a
 * lazily loaded in-memory list guarded by favoriteLocker.
 */
package valmefen.babystory.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.baidu.frontia.FrontiaApplication;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.player.PlayerEngine;
import valmefen.babystory.player.PlayerEngineListener;
import valmefen.babystory.player.StreamProxy;
import valmefen.babystory.sqlite.DBPlayList;
import valmefen.babystory.util.Utility;

//similar to singleton but not all
public class StoryApplication extends FrontiaApplication 
{
	public static final int CATEGORY_HOT			= -1;	
	public static final int CATEGORY_FAVORITE		= -2;	
	public static final int PROXY_PORT				= 8169;
	/**
	 * Assigned as the last step of onCreate, so getInstance returns null until onCreate has
	 * finished.
	 */
	private static StoryApplication instance;
	public static final String APP_DIR				= Utility.APP_DIR;
	/**
	 * Mutable static defaults that onCreate may overwrite from online config; they keep these
	 * values when the config is absent or empty.
	 */
	public static int FreeDownloadOnDay				= 10;	//default free downloads on one day
	/**
	 * Hours of day form a half-open range [begin, end): with 19 and 22, the hours 19, 20 and 21
	 * count as peak.
	 */
	public static int FastigiumRangeBegin			= 19;	//fastigium(高峰) range
	public static int FastigiumRangeEnd				= 22;
	
	/**
	 * Registered through setConcretePlayerEngine; whether it is null decides if IntentPlayerEngine
	 * forwards a call or falls back to starting the service.
	 */
	private PlayerEngine mServicePlayerEngine;
	private PlayerEngine mIntentPlayerEngine;
	/**
	 * Last playlist passed to openPlaylist, kept even without a service engine so playlistCheck
	 * can hand it over later.
	 */
	private Playlist mPlaylist;
	private PlayerEngineListener mPlayerEngineListener;
	private boolean isFromCategory = false;
	private int duration = 0;
	/**
	 * Null means not loaded yet; getFavorites fills it from the database on first use, and every
	 * access goes through favoriteLocker.
	 */
	private List<MediaEntity> favorites = null;
	private Object favoriteLocker	= new Object();
	
	/**
	 * Activity references held by the application until replaced through their setters.
	 */
	private MainTabs mainTabs		= null;
	private Welcome welcome			= null;
	
	public boolean getIsFromCategory() {
		return isFromCategory;
	}

	public void setIsFromCategory(boolean ifc) {
		this.isFromCategory = ifc;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		System.out.println("=======================================\napp is created.");
		Utility.println("=======================================\napp is created.");
		
		File dir = new File(APP_DIR);
		// mkdir creates only the final path component and returns false when the directory already
		// exists, so the message prints only on first creation.
		if(dir.mkdir()) {
			System.out.println("created app root dir:" + APP_DIR);
		}
		Utility.debug = isDebug();
		// 1000 * 60 * 20 = 1,200,000 ms, twenty minutes.
		MobclickAgent.setSessionContinueMillis(1000 * 60 * 20);	//20分钟
		MobclickAgent.updateOnlineConfig(this);
		String tmp = MobclickAgent.getConfigParams(this, "FreeDownloadOnDay");
		Utility.println("FreeDownloadOnDay:" + tmp);
		// The value must be a decimal integer; non-numeric text makes valueOf throw out of
		// onCreate.
		if(tmp != null && tmp.length() > 0) {
			FreeDownloadOnDay 		= Integer.valueOf(tmp);
		}
		tmp = MobclickAgent.getConfigParams(this, "FastigiumRange");
		Utility.println("FastigiumRange:" + tmp);
		if(tmp != null && tmp.length() > 0) {
			// Expects "begin-end", e.g. "18-23" sets begin 18 and end 23; text without a '-'
			// yields a one-element array, and reading hours[1] then throws.
			String[] hours 		= tmp.split("-");
			FastigiumRangeBegin		= Integer.parseInt(hours[0]);
			FastigiumRangeEnd 		= Integer.parseInt(hours[1]);
		}
		instance 				= this;
    }

	public static StoryApplication getInstance() {
		return instance;
	}
	
    /**
     * Once set, the facade forwards calls to this engine; setting null sends it back to the
     * intent-only mode.
     */
    public void setConcretePlayerEngine(PlayerEngine enginer) {
    	mServicePlayerEngine = enginer;
    }
    
	/**
	 * Lazily creates one facade and returns the same object on later calls.
	 */
	public PlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null) {
			mIntentPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}
	
	/** 设置PlayerEngineListener, 一般为播放的activity实现, 方便service通知activity更新信息等. 
	 *	调用会启动service执行bind_listener */
	public void setPlayerEngineListener(PlayerEngineListener l) {
		getPlayerEngineInterface().setListener(l);
	}
	
	/**
	 * Returns the listener stored by the facade's setListener, not one read back from the service.
	 */
	public PlayerEngineListener getPlayerEngineListener() {
		return this.mPlayerEngineListener;
	}
	
	public Playlist getPlaylist() {
		return this.mPlaylist;
	}
	
	public String getVersion()
	{
	  // Returned unchanged when the package lookup fails.
	  String version = "0.0.0";
	  PackageManager packageManager = getPackageManager();
	  try {
		PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		version = packageInfo.versionName;
	  } catch(PackageManager.NameNotFoundException e) {
		Utility.printStackTrace(e);
	  }
	  return version;
	}
	
	public int getVersionCode()
	{
	  // Fallback code returned when the package lookup fails.
	  int version = 1000;
	  PackageManager packageManager = getPackageManager();
	  try {
		PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		version = packageInfo.versionCode;
	  } catch(PackageManager.NameNotFoundException e) {
		Utility.printStackTrace(e);
	  }
	  return version;
	}

	public String getDeviceId_2() 
	{     
	  TelephonyManager sim = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	  String DeviceId = sim.getDeviceId();
	  // Substitutes a fixed string when the telephony service reports no id.
	  if(DeviceId == null) DeviceId = "stone";
	  return DeviceId;
	}
	
	public String getHttpServerHost() 
	{	  
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  // Default host used while no "HttpServerHost" preference is stored; nothing in this class
	  // writes that key.
	  return settings.getString("HttpServerHost", "api.example");
	}
	
	public String getMediaServerHost() 
	{	  
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  return settings.getString("MediaServerHost", "stream.example");
	}

	public void setMediaServerHost(String host)
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  SharedPreferences.Editor editor = settings.edit();
	  editor.putString("MediaServerHost", host);
	  editor.commit();
	}
	
	public boolean isDebug() 
	{	  
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  return settings.getBoolean("Debug", false);
	}

	public void setDebug(boolean debug)
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  SharedPreferences.Editor editor = settings.edit();
	  editor.putBoolean("Debug", debug);
	  editor.commit();
	}
	
	public boolean useProxy() 
	{	  
	  // Proxy use follows the offline setting kept by Utility.
	  return Utility.getEnableOffLine(this);
	}
	
	public void saveCategorys(int parentId, String categorys)
	{
	  SharedPreferences settings = getSharedPreferences("Category", MODE_PRIVATE);
	  SharedPreferences.Editor editor = settings.edit();
	  // Stores the raw JSON per parent id, e.g. parentId 5 goes under "CategorysInParent:5" in the
	  // "Category" file, where getCategorys reads it back.
	  editor.putString("CategorysInParent:" + parentId, categorys);
	  editor.commit();
	}
	
	public List<CategoryEntity> getCategorys(int parentId)
	{
	  List<CategoryEntity> cList = null;
	  SharedPreferences settings = getSharedPreferences("Category", MODE_PRIVATE);
	  String cJson = settings.getString("CategorysInParent:" + parentId, null);
	  // Returns null when nothing or an empty string is stored, so callers must tell "no cache"
	  // (null) apart from an empty list.
	  if(cJson != null && cJson.length() > 0) {
		  cList = new ArrayList<CategoryEntity>();
		  try {
			  // A ParseException is thrown before any element is added, so malformed JSON yields
			  // an empty list rather than null.
			  Object obj=new JSONParser().parse(cJson);
			  JSONArray jsonArray=(JSONArray)obj; 
			  for(int i=0; i < jsonArray.size(); i++) {
				  JSONObject jsonObject = (JSONObject)jsonArray.get(i);
				  CategoryEntity e = new CategoryEntity();
				  // Id, Total, HasChild and Version must be present in each element; a missing key
				  // gives null and toString throws. Numbers are parsed via toString, so both JSON
				  // numbers and numeric strings work, e.g. "Id":3 gives id 3.
				  e.id = Integer.parseInt(jsonObject.get("Id").toString());
				  e.title = (String)jsonObject.get("Title");
				  e.total = Integer.parseInt(jsonObject.get("Total").toString());
				  e.hasChild = Boolean.parseBoolean(jsonObject.get("HasChild").toString());
				  e.IconUrl = (String)jsonObject.get("IconUrl");
				  e.version = Integer.parseInt(jsonObject.get("Version").toString());
				  cList.add(e);
			  }
		  } catch(ParseException e) {
			  Utility.printStackTrace(e);
		  }
	  }
	  return cList;
	}
	
	public void saveMedias(int categoryId, String medias)
	{
	  SharedPreferences settings = getSharedPreferences("Media", MODE_PRIVATE);
	  SharedPreferences.Editor editor = settings.edit();
	  // Same layout as saveCategorys but in the "Media" file, e.g. category 7 under
	  // "MediasInCategory:7".
	  editor.putString("MediasInCategory:" + categoryId, medias);
	  editor.commit();
	}
	
	public List<MediaEntity> getMedias(int categoryId)
	{
	  List<MediaEntity> mList = null;
	  SharedPreferences settings = getSharedPreferences("Media", MODE_PRIVATE);
	  String mJson = settings.getString("MediasInCategory:" + categoryId, null);
	  if(mJson != null && mJson.length() > 0) {
		  mList = new ArrayList<MediaEntity>();
		  try {
			  Object obj=new JSONParser().parse(mJson);
			  JSONArray jsonArray=(JSONArray)obj; 
			  for(int i=0; i < jsonArray.size(); i++) {
				  JSONObject jsonObject = (JSONObject)jsonArray.get(i);
				  MediaEntity e = new MediaEntity();
				  // Id, Size and Duration must be present in every element for the toString
				  // parsing to succeed; Title, Format and Url may be absent and then stay null.
				  e.id 			= Integer.parseInt(jsonObject.get("Id").toString());
				  e.title 		= (String)jsonObject.get("Title");
				  e.format 		= (String)jsonObject.get("Format");
				  e.size = Integer.parseInt(jsonObject.get("Size").toString());
				  e.duration = Integer.parseInt(jsonObject.get("Duration").toString());
				  e.url 		= (String)jsonObject.get("Url");
				  mList.add(e);
			  }
		  } catch(ParseException e) {
			  Utility.printStackTrace(e);
		  }
	  }
	  return mList;
	}
	
	public void setPlayingCategory(int categoryId)
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  SharedPreferences.Editor editor = settings.edit();
	  editor.putInt("PlayingCategory", categoryId);
	  editor.commit();
	}
	
	public int getPlayingCategory()
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  // Returns 0 when no category has been saved.
	  return settings.getInt("PlayingCategory", 0);
	}	
	
	public void setPlayingCategoryName(String categoryName)
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  SharedPreferences.Editor editor = settings.edit();
	  editor.putString("PlayingCategoryName", categoryName);
	  editor.commit();
	}
	
	public String getPlayingCategoryName()
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  // Default name shown before any category name is stored.
	  return settings.getString("PlayingCategoryName", "宝宝故事");
	}
	
	public void setLastPlaying(int pos)
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  SharedPreferences.Editor editor = settings.edit();
	  // Saved under the key "PlayinPosition", which getLastPlaying reads; changing one without the
	  // other loses saved positions.
	  editor.putInt("PlayinPosition", pos);
	  editor.commit();
	}
	
	public int getLastPlaying()
	{
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  return settings.getInt("PlayinPosition", 0);
	}
	
	public void addFavorite(MediaEntity media)
	{
		// The lock is reentrant, so calling getFavorites inside it is allowed; the database write
		// happens before the in-memory list is touched.
		synchronized(favoriteLocker) {
			List<MediaEntity> medias = new ArrayList<MediaEntity>();
			medias.add(media);
			DBPlayList db = new DBPlayList(this);
			db.addtoPlayList(1, medias);
			db.close();
			this.getFavorites().add(media);
		}
		// The analytics event is sent after the lock is released.
		MobclickAgent.onEvent(this, "Favorite");
	}
	
	public void removeFavorite(int mediaId)
	{
		synchronized(favoriteLocker) {
			int[] ids = new int[1];
			ids[0] = mediaId;
			DBPlayList db = new DBPlayList(this);
			db.removeFromList(1, ids);
			db.close();
			List<MediaEntity> medias = this.getFavorites();
			// Walks backwards so removing by index never skips the next element; every entry with
			// this id is removed, duplicates included.
			for(int i = medias.size()-1; i>=0; i--) {
				if(medias.get(i).id == mediaId)
					medias.remove(i);
			}
		}
	}

	public List<MediaEntity> getFavorites()
	{
		synchronized(favoriteLocker) {
			if(this.favorites == null) {
				DBPlayList db = new DBPlayList(this);
				this.favorites = db.getPlayListDetail(1);
				db.close();
			}
			// Returns the cached list object itself, so callers share it and see later additions
			// and removals.
			return this.favorites;
		}
	}
	
	public boolean isFavorite(int mediaId)
	{
		synchronized(favoriteLocker) {
			boolean rtn = false;
			List<MediaEntity> medias = this.getFavorites();
			// Linear scan over the cached list, under the same lock that add and remove use.
			for(int i=0; i<medias.size(); i++) {
				if(medias.get(i).id == mediaId) {
					rtn = true;
					break;
				}
			}
			return rtn;
		}
	}
	
	public void setCategoryVersion(int categoryId, int version)
	{
	  SharedPreferences settings = getSharedPreferences("Category", MODE_PRIVATE);
	  SharedPreferences.Editor editor = settings.edit();
	  editor.putInt("CategoryVersion:" + categoryId, version);
	  editor.commit();
	}
	
	public int getCategoryVersion(int categoryId)
	{
	  SharedPreferences settings = getSharedPreferences("Category", MODE_PRIVATE);
	  // Returns 0 for a category whose version was never set.
	  return settings.getInt("CategoryVersion:" + categoryId, 0);
	}
	
	/**
	 * 
	 * @return	today's downloadCount
	 */
	public int getDownloadCount()
	{
	  // Uses one key per local calendar day ("DownloadCount_" plus yyyyMMdd), so a new day starts
	  // at 0 without any reset step; keys from past days stay in the file.
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	  SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	  return settings.getInt("DownloadCount_"+df.format(new Date()), 0);
	}
	
	public void updateDownloadCount()											
	{
		// Reads today's count and writes count + 1 back under today's key, e.g. 3 becomes 4.
		int downloadCount = getDownloadCount();
		downloadCount++;
		Utility.println("updateDownloadCount:"+downloadCount);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("DownloadCount_"+df.format(new Date()), downloadCount);
		editor.commit();

	}
	
	public boolean isFastigiumRange()
	{
		boolean rtn = false;
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// Does not wrap around midnight: a range such as 22-2 can never match, because no hour is
		// both >= 22 and < 2.
		if(hour >= FastigiumRangeBegin && hour < FastigiumRangeEnd) {
			rtn = true;
		}
		return rtn;
	}

	public MainTabs getMainTabs() {
		return mainTabs;
	}

	public void setMainTabs(MainTabs mainTabs) {
		this.mainTabs = mainTabs;
	}

	public Welcome getWelcome() {
		return welcome;
	}

	public void setWelcome(Welcome welcome) {
		this.welcome = welcome;
	}

	/**
	 * Facade handed out by getPlayerEngineInterface; it holds no state of its own and reads and
	 * writes the enclosing application's fields.
	 */
	private class IntentPlayerEngine implements PlayerEngine {

		@Override
		public Playlist getPlaylist() {
			return mPlaylist;
		}

		@Override
		public boolean isPlaying() {
			// Reports not playing while no service engine is registered.
			return mServicePlayerEngine == null ? false : mServicePlayerEngine.isPlaying();
		}

		@Override
		public void next() {
			if (mServicePlayerEngine != null) {
				// Gives the service engine the stored playlist first if it has none, then
				// advances.
				playlistCheck();
				mServicePlayerEngine.next();
			} else {
				// Without a registered engine, the command is sent to PlayerService as the intent
				// action.
				startAction("next");
			}
		}

		@Override
		public void openPlaylist(Playlist playlist) {
			mPlaylist = playlist;
			
			if (mServicePlayerEngine != null) {
				// Forwarded only when an engine exists; otherwise playlistCheck passes the stored
				// playlist on at the next play, next or prev.
				mServicePlayerEngine.openPlaylist(playlist);
			} 
		}

		@Override
		public void pause() {
			if (mServicePlayerEngine != null) {
				// Ignored without a service engine; no intent is sent.
				mServicePlayerEngine.pause();
			}
		}

		@Override
		public void seekTo(int seconds) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.seekTo(seconds);
			}
		}

		@Override
		public void play() {
			if (mServicePlayerEngine != null) {
				playlistCheck();
				mServicePlayerEngine.play();
			} else {
				startAction("play");
			}
		}

		@Override
		public void prev() {
			if (mServicePlayerEngine != null) {
				playlistCheck();
				mServicePlayerEngine.prev();
			} else {
				startAction("prev");
			}
		}

		@Override
		public void setListener(PlayerEngineListener playerEngineListener) {
			mPlayerEngineListener = playerEngineListener;
			// Starts the service for a non-null listener, or for any listener when an engine is
			// registered; clearing the listener with no engine starts nothing.
			if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
				startAction("bind_listener");
			}
		}

		@Override
		public void skipTo(int index) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.skipTo(index);
			}
		}

		@Override
		public void stop() {
			// Always goes through the service intent, even when an engine is registered.
			startAction("stop");
		}

		private void startAction(String action) {
			// Explicit intent to PlayerService; the action string carries the command, and
			// startService starts the service if it is not running.
			Intent intent = new Intent(StoryApplication.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
		
		private void playlistCheck() {
			// Opens the stored playlist only when the service engine has none, so a playlist it
			// already has is never replaced.
			if (mServicePlayerEngine != null && mServicePlayerEngine.getPlaylist() == null && mPlaylist != null) {
				mServicePlayerEngine.openPlaylist(mPlaylist);
			}
		}

		@Override
		public void setProxyServer(StreamProxy proxySrv) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.setProxyServer(proxySrv);
			}
		}

		@Override
		public StreamProxy getProxyServer() {
			// Each getter returns a fixed default (null, 0 or false) while no service engine is
			// registered.
			return (mServicePlayerEngine != null ? mServicePlayerEngine.getProxyServer() : null);
		}

		@Override
		public int getProxyPort() {
			return (mServicePlayerEngine != null ? mServicePlayerEngine.getProxyPort() : 0);
		}

		@Override
		public boolean useProxy() {
			return (mServicePlayerEngine != null ? mServicePlayerEngine.useProxy() : false);
		}

		@Override
		public boolean isPlayingLocal() {
			return (mServicePlayerEngine != null ? mServicePlayerEngine.isPlayingLocal() : false);
		}

		@Override
		public int getCurrSeconds() {
			return (mServicePlayerEngine != null ? mServicePlayerEngine.getCurrSeconds() : 0);
		}
	}
}
