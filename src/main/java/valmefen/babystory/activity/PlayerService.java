/*
 * Runs story audio playback in a background service. onCreate builds the inner MediaPlayer-based
 * engine, hands it to the application and, in offline mode, starts the local stream proxy. Start
 * intents then pass actions to the engine or start and stop the proxy. The engine opens a fresh
 * MediaPlayer per track and prepares it asynchronously. It tracks the preparing state so play and
 * pause requests during preparation are deferred, reports progress once a second through a
 * Handler, and moves through the Playlist when a track ends. A partial wake lock is taken while a
 * track prepares or plays, when the setting allows it.
 */
package valmefen.babystory.activity;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.valmefen.android.babystory.R;

import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.player.PlayerEngine;
import valmefen.babystory.player.PlayerEngineListener;
import valmefen.babystory.player.StreamProxy;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Log;
import valmefen.babystory.util.Utility;

/**
 * 后台播放服务: 持有具体的播放引擎(MediaPlayer)和离线模式的本地代理
 */
public class PlayerService extends Service {
	/**
	 * onStart matches intent actions against these strings with equals.
	 */
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_PREV = "prev";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_BIND_LISTENER = "bind_listener";
	public static final String ACTION_START_PROXY = "start_proxy";
	public static final String ACTION_STOP_PROXY = "stop_proxy";

	private StoryApplication app;
	private PlayerEngine mPlayerEngine;
	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("APP", "Player Service onCreate");
		app = (StoryApplication) getApplication();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "babystory:player");
		// Not reference counted, so one release frees the lock however many acquire calls came
		// before it.
		mWakeLock.setReferenceCounted(false);

		mPlayerEngine = new PlayerEngineImpl();
		mPlayerEngine.setListener(app.getPlayerEngineListener());
		// The application keeps the engine so other code can control playback without going
		// through intents.
		app.setConcretePlayerEngine(mPlayerEngine);
		// 离线模式已开启时启动本地代理
		if (app.useProxy()) {
			startProxy();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Intents without an action are ignored.
		if (intent == null || intent.getAction() == null) {
			return;
		}

		String action = intent.getAction();
		Log.i("APP", "Player Service onStart, action:" + action);

		if (action.equals(ACTION_STOP)) {
			mPlayerEngine.stop();
		} else if (action.equals(ACTION_BIND_LISTENER)) {
			mPlayerEngine.setListener(app.getPlayerEngineListener());
		} else if (action.equals(ACTION_START_PROXY)) {
			startProxy();
		} else if (action.equals(ACTION_STOP_PROXY)) {
			stopProxy();
		} else {
			// Playback actions give the engine the application's playlist the first time. A
			// playlist the engine already has is not replaced here.
			if (mPlayerEngine.getPlaylist() == null && app.getPlaylist() != null) {
				mPlayerEngine.openPlaylist(app.getPlaylist());
			}
			if (action.equals(ACTION_PLAY)) {
				mPlayerEngine.play();
			} else if (action.equals(ACTION_NEXT)) {
				mPlayerEngine.next();
			} else if (action.equals(ACTION_PREV)) {
				mPlayerEngine.prev();
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.i("APP", "Player Service onDestroy");
		mPlayerEngine.stop();
		stopProxy();
		app.setConcretePlayerEngine(null);
		super.onDestroy();
	}

	private void startProxy() {
		// Skipped when a proxy exists, so repeated start actions do not open a second server. The
		// new proxy is kept only if it actually came up.
		if (mPlayerEngine.getProxyServer() == null) {
			StreamProxy proxy = new StreamProxy(StoryApplication.PROXY_PORT);
			proxy.start();
			if (proxy.isRunning()) {
				mPlayerEngine.setProxyServer(proxy);
			}
		}
	}

	private void stopProxy() {
		StreamProxy proxy = mPlayerEngine.getProxyServer();
		if (proxy != null) {
			// Cleared from the engine before stopping, so useProxy() is already false while the
			// server shuts down.
			mPlayerEngine.setProxyServer(null);
			proxy.stop();
		}
	}

	/**
	 * 基于MediaPlayer的具体播放引擎
	 */
	private class PlayerEngineImpl implements PlayerEngine, MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnBufferingUpdateListener {
		private Playlist mPlaylist;
		private PlayerEngineListener mListener;
		private StreamProxy mProxy;
		private MediaPlayer mMediaPlayer;
		/** mMediaPlayer正在播放的故事 */
		private MediaEntity mTrack;
		private boolean mPreparing = false;
		/**
		 * Decides in onPrepared whether playback starts: play sets it, and pause during
		 * preparation clears it.
		 */
		private boolean mPlayAfterPrepare = true;
		/**
		 * True when the current track plays from a downloaded file.
		 */
		private boolean mPlayingLocal = false;
		/**
		 * Created while the service is created, so it posts to that thread's looper.
		 */
		private Handler mHandler = new Handler();

		/** 播放时每秒通知一次进度 */
		private Runnable mProgressTask = new Runnable() {
			@Override
			public void run() {
				if (isPlaying()) {
					if (mListener != null) {
						// getDuration is in milliseconds, e.g. 185000 gives 185. A value of 0 or
						// less falls back to the track's stored duration.
						int duration = mMediaPlayer.getDuration() / 1000;
						mListener.onTrackProgress(getCurrSeconds(), duration > 0 ? duration : mTrack.duration);
					}
					// Reschedules itself only while playing, so pausing or stopping ends the loop.
					mHandler.postDelayed(this, 1000);
				}
			}
		};

		@Override
		public void openPlaylist(Playlist playlist) {
			// Only a different playlist object releases the current player; reopening the same one
			// keeps playback going.
			if (playlist != mPlaylist) {
				cleanUp();
			}
			mPlaylist = playlist;
		}

		@Override
		public Playlist getPlaylist() {
			return mPlaylist;
		}

		@Override
		public void play() {
			if (mPlaylist == null || mPlaylist.getSelectedTrack() == null) {
				return;
			}
			MediaEntity track = mPlaylist.getSelectedTrack();
			// Compared by identity: only the very track object that was opened counts as the same
			// story.
			if (mMediaPlayer != null && mTrack == track) {
				// 同一个故事: 准备中则准备好后播放, 暂停中则继续
				if (mPreparing) {
					mPlayAfterPrepare = true;
					acquireWakeLock();
				} else if (!mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
					acquireWakeLock();
					startProgress();
				}
				return;
			}
			// For a different track, or when no player exists, the track is opened from scratch.
			openTrack(track);
		}

		@Override
		public boolean isPlaying() {
			// False during preparation, when the MediaPlayer cannot be asked yet.
			return mMediaPlayer != null && !mPreparing && mMediaPlayer.isPlaying();
		}

		@Override
		public void stop() {
			// Unlike cleanUp, stop tells the listener that playback stopped.
			cleanUp();
			if (mListener != null) {
				mListener.onTrackStop();
			}
		}

		@Override
		public void pause() {
			if (mMediaPlayer == null) {
				return;
			}
			if (mPreparing) {
				// During preparation the pending start is cancelled; onPrepared then releases the
				// wake lock instead of playing.
				mPlayAfterPrepare = false;
			} else if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			mHandler.removeCallbacks(mProgressTask);
			releaseWakeLock();
			if (mListener != null) {
				mListener.onTrackPause();
			}
		}

		@Override
		public void next() {
			if (mPlaylist == null || mPlaylist.size() == 0) {
				return;
			}
			// The random mode is read again on each skip, so a changed setting applies at once.
			mPlaylist.setRandomPlay(Utility.getRandPlayMode(PlayerService.this));
			if (!mPlaylist.selectNext()) {
				// Wraps to the first track when there is no next one.
				mPlaylist.select(0);
			}
			openTrack(mPlaylist.getSelectedTrack());
		}

		@Override
		public void prev() {
			if (mPlaylist == null || mPlaylist.size() == 0) {
				return;
			}
			mPlaylist.setRandomPlay(Utility.getRandPlayMode(PlayerService.this));
			if (!mPlaylist.selectPrev()) {
				// Wraps to the last track, e.g. index 4 of 5, when there is no previous one.
				mPlaylist.select(mPlaylist.size() - 1);
			}
			openTrack(mPlaylist.getSelectedTrack());
		}

		@Override
		public void skipTo(int index) {
			if (mPlaylist == null) {
				return;
			}
			mPlaylist.select(index);
			// play() reopens the track unless the selected track is the one already loaded.
			play();
		}

		@Override
		public void seekTo(int seconds) {
			if (mMediaPlayer != null && !mPreparing) {
				// Seconds are turned into milliseconds; the call is ignored while preparing.
				mMediaPlayer.seekTo(seconds * 1000);
			}
		}

		@Override
		public void setListener(PlayerEngineListener playerEngineListener) {
			mListener = playerEngineListener;
		}

		@Override
		public void setProxyServer(StreamProxy proxySrv) {
			mProxy = proxySrv;
		}

		@Override
		public StreamProxy getProxyServer() {
			return mProxy;
		}

		@Override
		public int getProxyPort() {
			// 0 when no proxy is running.
			return mProxy != null ? mProxy.getPort() : 0;
		}

		@Override
		public boolean useProxy() {
			// Needs both a running proxy and offline mode turned on in the application.
			return mProxy != null && app.useProxy();
		}

		@Override
		public boolean isPlayingLocal() {
			return mPlayingLocal;
		}

		@Override
		public int getCurrSeconds() {
			return (mMediaPlayer != null && !mPreparing) ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
		}

		/** 打开并准备播放一个故事: 有本地文件放本地的, 否则换成所选的媒体服务器, 离线模式经本地代理 */
		private void openTrack(MediaEntity track) {
			// Releases the previous player first, so at most one MediaPlayer exists.
			cleanUp();
			if (track == null) {
				return;
			}
			mTrack = track;
			if (mListener != null) {
				mListener.onTrackChanged(track);
			}
			String path = Utility.APP_DIR + FileUtils.getFileName(track.url);
			// A downloaded copy is found by the URL's file name in the app folder. When it exists,
			// it plays directly, with no host change and no proxy.
			mPlayingLocal = FileUtils.isFileExist(path);
			if (!mPlayingLocal) {
				path = track.url;
				if (path.toLowerCase().indexOf("http://media.host.example") >= 0) {
					// URLs on the default media host are pointed at the host the application
					// returns from getMediaServerHost().
					path = path.replace("media.host.example", app.getMediaServerHost());
				}
				if (useProxy()) {
					// The proxy wraps the final URL after the host change.
					path = mProxy.getProxyUrl(path);
				}
			}
			Utility.println("play:" + path);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			try {
				mMediaPlayer.setDataSource(path);
				// Both flags are set before prepareAsync, so onPrepared sees them.
				mPreparing = true;
				mPlayAfterPrepare = true;
				mMediaPlayer.prepareAsync();
				acquireWakeLock();
			} catch (Exception e) {
				Utility.printStackTrace(e);
				playFailed();
			}
		}

		/** 释放MediaPlayer(不通知侦听器) */
		private void cleanUp() {
			mHandler.removeCallbacks(mProgressTask);
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			// Clearing the track makes a later play() of the same track open it again.
			mTrack = null;
			mPreparing = false;
			mPlayingLocal = false;
			releaseWakeLock();
		}

		private void playFailed() {
			cleanUp();
			if (mListener != null) {
				mListener.onTrackStreamError(R.string.error_play_fail);
			}
		}

		private void startProgress() {
			// Removing first keeps a single progress loop running.
			mHandler.removeCallbacks(mProgressTask);
			mHandler.post(mProgressTask);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Callbacks from a player that has since been released are ignored.
			if (mp != mMediaPlayer) {
				return;
			}
			mPreparing = false;
			// The listener can veto the start by returning false. The player stays prepared, and a
			// later play() of the same track starts it.
			if (mPlayAfterPrepare && (mListener == null || mListener.onTrackStart())) {
				mp.start();
				startProgress();
			} else {
				releaseWakeLock();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != mMediaPlayer) {
				return;
			}
			// 播完: 按随机/顺序选下一个, 顺序播放到列表末尾时按循环模式重头开始或停止
			mPlaylist.setRandomPlay(Utility.getRandPlayMode(PlayerService.this));
			if (mPlaylist.selectNext()) {
				openTrack(mPlaylist.getSelectedTrack());
			} else if (Utility.getLoopPlayMode(PlayerService.this)) {
				mPlaylist.select(0);
				openTrack(mPlaylist.getSelectedTrack());
			} else {
				stop();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.w("APP", "MediaPlayer error what:" + what + " extra:" + extra);
			if (mp == mMediaPlayer) {
				playFailed();
			}
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion.
			return true;
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mp == mMediaPlayer && mListener != null) {
				mListener.onTrackBuffering(percent);
			}
		}
	}

	private void acquireWakeLock() {
		// The lock is taken only when Utility.getWakeLock returns true.
		if (Utility.getWakeLock(this)) {
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// Release runs only while the lock is held, so the many release paths can call this at any
		// time.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
