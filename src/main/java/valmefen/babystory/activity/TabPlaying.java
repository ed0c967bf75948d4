/*
 * Shows the story playlist with play, pause, previous, next, sleep and seek controls, plus an ad
 * banner that slides through entries. onCreate builds a playlist from the application's cached
 * list for the current category and hands it to the shared PlayerEngine. If that list is empty, it
 * fetches hot stories from the server instead. Player events reach mPlayerEngineListener, which
 * onResume registers and onPause clears, and onResume first brings every control back in line with
 * the engine. AsyncTasks fetch hot stories, the ad list and the menu, and report play results;
 * their UI work happens only in onPostExecute. The play button's tag holds its state: null means
 * the pause image is shown, true means the play image is shown.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.babystory.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.ADEntity;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.player.PlayerEngine;
import valmefen.babystory.player.PlayerEngineListener;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Log;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.Wind;

public class TabPlaying extends Activity implements View.OnClickListener {

	private Button btnBack;
	private TextView labTitle;
	/**
	 * Category id read from the app in onCreate. CATEGORY_FAVORITE selects the favorites list; any
	 * other value is passed to getMedias.
	 */
	private int playingCategory = 0;
	private ListView list;
	/**
	 * The Playlist most recently built by loadPlaylist. Before opening it, it is compared by
	 * reference with the engine's current playlist.
	 */
	private Playlist mPlaylist;

	/**
	 * Its tag tracks what the button shows: null while the pause image is up (playing), true while
	 * the play image is up. onTrackProgress reads the tag to decide whether it must flip the
	 * image.
	 */
	private Button btnPlayAndPause;
	private Button btnPrev;
	private Button btnNext;
	private TextView labPlayedTime;
	private TextView labDurable;
	private SeekBar skbProgress;
	private ProgressBar proWaitBuffer;
	private Button btnSleep;

	/**
	 * Rotating spinner that Loading() starts while a track is being prepared. Start, progress,
	 * stop, error and playlist loading all clear and hide it.
	 */
	private ImageView imageLoading;

	/**
	 * 上拉把手
	 */
	private View refresh_header;
	/**
	 * 等待动画
	 */
	private ProgressBar progress_refresh;
	/**
	 * 整个上拉刷新的界面
	 */
	private LinearLayout pnlItem_refresh;
	/**
	 * 状态文本和直线
	 */
	private LinearLayout pnlItem_head;
	/**
	 * 状态文本
	 */
	private TextView loading_msg_refresh;

	/**
	 * Assigned in onCreate before getAD and the hot-story request, which both read its version
	 * code.
	 */
	private StoryApplication app;
	/**
	 * 请求热门故事
	 */
	AsyncTaskRequest asyncTaskRequest = null;

	/**
	 * 上次按返回键的时间,用于两次返回退出
	 */
	private long exitTime = 0;

	/**
	 * 显示广告
	 */
	private LinearLayout linearBanner;
	/**
	 * Assigned by BindAD once ads arrive; null until then.
	 */
	private ViewFlow viewFlow;

	/**
	 * The order matters: views must exist before getAD and the playlist setup touch them, and app
	 * must be set before any request is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabplaying);
		initView();
		app = StoryApplication.getInstance();

		getAD();

		Log.d("xt-debug", "tabplay-onCreate");
		// A playlist is built only when the engine has none. When the activity is recreated while
		// playback continues, the engine's list is kept and onResume draws it instead.
		if (getPlayerEngine() == null || getPlayerEngine().getPlaylist() == null) {
			playingCategory = app.getPlayingCategory();
			List<MediaEntity> medias = null;
			if (playingCategory == StoryApplication.CATEGORY_FAVORITE) {
				medias = app.getFavorites();
			} else {
				medias = app.getMedias(playingCategory);
			}
			// A null or empty cached list falls back to the network. When that request succeeds,
			// it replaces the playing category with the hot list.
			if (medias != null && medias.size() > 0) {
				loadPlaylist(medias, false);
			} else {
				requestHotMedias();
			}
			labTitle.setText(app.getPlayingCategoryName());
		}
		// Refreshes the stored menu on every creation; see checkMenu.
		checkMenu();
	}

	/**
	 * Listener callbacks are not delivered while the activity is paused, so this rebuilds the
	 * button state, list highlight and seek bar from the engine before the listener is registered
	 * again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Wind.Loaddata(this);
		Log.d("xt-debug", "tabplay-onResume");
		if (getPlayerEngine() != null) {
			if (getPlayerEngine().isPlaying()) {
				btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
				// A null tag marks the pause image; onTrackProgress tests it.
				btnPlayAndPause.setTag(null);
				Log.d("xt-debug", "btn_pause1");
			} else {
				btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
				btnPlayAndPause.setTag(true);
			}
			// 播放列表为空
			if (getPlayerEngine().getPlaylist() == null) {
				// 初始化播放列表(主要是刷新listview)
				bindData(new ArrayList<MediaEntity>());
			} else {
				// The first resume after onCreate finds no adapter when the playlist came from the
				// engine, so one is built from the engine's tracks.
				if (list.getAdapter() == null) {
					List<MediaEntity> medias = getPlayerEngine().getPlaylist()
							.getAllTracks();
					bindData(medias);
				} else {
					// initView added a header view before any adapter was set, so ListView wraps
					// the MediaAdapter in a HeaderViewListAdapter. Unwrapping it is required to
					// reach the real adapter.
					HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) list
							.getAdapter();
					MediaAdapter adapter = (MediaAdapter) listAdapter
							.getWrappedAdapter();
					// Compares by reference. The adapter is only repointed when the engine now
					// holds a different list object, such as after a playlist is opened from
					// another screen.
					if (adapter.getAllItem() != getPlayerEngine().getPlaylist()
							.getAllTracks()) {
						adapter.reload(getPlayerEngine().getPlaylist()
								.getAllTracks());
					}
					adapter.setCurrentPosition(getPlayerEngine().getPlaylist()
							.getSelectedIndex());
					adapter.notifyDataSetChanged();
					refreshListView(getPlayerEngine().getPlaylist()
							.getSelectedIndex());
				}
			}

			// Controls stay disabled from initView until a non-empty playlist exists.
			if (getPlayerEngine().getPlaylist() != null
					&& getPlayerEngine().getPlaylist().size() > 0) {
				btnPrev.setEnabled(true);
				btnNext.setEnabled(true);
				btnPlayAndPause.setEnabled(true);
				imageLoading.clearAnimation();
				imageLoading.setVisibility(View.GONE);
			}

			// Restores the time labels and seek bar for the selected track. The seek bar's range
			// is the track's duration in seconds, and progress is the engine's current second.
			if (getPlayerEngine().getPlaylist() != null) {
				MediaEntity media = getPlayerEngine().getPlaylist().getSelectedTrack();
				if (media != null) {
					labDurable
							.setText(StringUtils.secondsToString(media.duration));
					skbProgress.setMax(media.duration);
					labPlayedTime.setText(StringUtils
							.secondsToString(getPlayerEngine().getCurrSeconds()));
					skbProgress.setProgress(getPlayerEngine().getCurrSeconds());
					Log.d("xt-debug",
							"getPlayerEngine().getCurrSeconds():"
									+ getPlayerEngine().getCurrSeconds());
				}
			}
		}

		// The flag asks for a fresh start after another screen picked a new category. Calling
		// onTrackStop directly zeroes the readouts, then the spinner shows until the track starts.
		// Clearing the flag makes this run once.
		if (app.getIsFromCategory()) {
			mPlayerEngineListener.onTrackStop();
			app.setIsFromCategory(false);
			Loading();
			labPlayedTime.setVisibility(View.VISIBLE);
			labDurable.setText(StringUtils.secondsToString(app.getDuration()));
		}

		// Registered last so that callbacks only arrive after the views above match the engine.
		StoryApplication.getInstance().setPlayerEngineListener(
				mPlayerEngineListener);

		// Set on every resume because another screen may have changed the playing category name.
		labTitle.setText(app.getPlayingCategoryName());

		// 友盟统计
		MobclickAgent.onResume(this);
	}

	/**
	 * Binds views and listeners. The previous, play and next buttons start disabled, and the back
	 * button is hidden but still gets the back key through onKeyDown.
	 */
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.GONE);
		ImageView btnBird = (ImageView) findViewById(R.id.btnBird);
		// 设置帧动画
		btnBird.setImageResource(R.anim.birdmove);
		// The drawable is only an AnimationDrawable after setImageResource has loaded the birdmove
		// frame animation, so start() must come after it.
		AnimationDrawable ad = (AnimationDrawable) btnBird.getDrawable();
		ad.start();
		btnBird.setOnClickListener(this);

		list = (ListView) findViewById(R.id.listView1);// 显示故事列表
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions count the header row, so the header count is subtracted. With one
				// header, tapping row 3 skips to playlist index 2.
				getPlayerEngine().skipTo(position - list.getHeaderViewsCount());
				Wind.ProcessPlayAd(TabPlaying.this);
			}
		});

		labPlayedTime = (TextView) findViewById(R.id.labPlayedTime);
		labDurable = (TextView) findViewById(R.id.labDurable);

		skbProgress = (SeekBar) findViewById(R.id.SeekBar01);
		skbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);
		btnSleep = (Button) findViewById(R.id.btnSleep);
		btnSleep.setOnClickListener(this);

		btnPlayAndPause = (Button) findViewById(R.id.btnPlayAndPause);
		btnPlayAndPause.setOnClickListener(this);
		btnPlayAndPause.setEnabled(false);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		btnNext.setEnabled(false);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		btnPrev.setEnabled(false);
		proWaitBuffer = (ProgressBar) findViewById(R.id.proWaitBuffer);
		proWaitBuffer.setVisibility(View.GONE);

		imageLoading = (ImageView) findViewById(R.id.imageLoading);
		imageLoading.clearAnimation();
		imageLoading.setVisibility(View.GONE);

		// 上拉加载刷新(HeaderView)
		refresh_header = getLayoutInflater().inflate(R.layout.refresh_header,
				null);
		progress_refresh = (ProgressBar) refresh_header
				.findViewById(R.id.progress_refresh);
		pnlItem_refresh = (LinearLayout) refresh_header
				.findViewById(R.id.pnlItem_refresh);
		pnlItem_head = (LinearLayout) refresh_header
				.findViewById(R.id.pnlItem_head);
		loading_msg_refresh = (TextView) refresh_header
				.findViewById(R.id.loading_msg_refresh);
		// Passing false makes the header unselectable. It is added before any adapter, which
		// causes the later HeaderViewListAdapter wrapping that onResume and refreshListView cast
		// to.
		list.addHeaderView(refresh_header, 0, false);

		// After a failed load, the header shows a refresh prompt, and tapping it retries the
		// hot-story request.
		refresh_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestHotMedias();
			}
		});

		linearBanner = (LinearLayout) findViewById(R.id.linearBanner);
		// Stays hidden until AsyncTaskGetAD has bound at least one ad list.
		linearBanner.setVisibility(View.GONE);
	}

	/**
	 * The back key is consumed and routed to the btnBack branch of onClick. The activity is then
	 * only closed through the double-press confirm, never by the default back handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onClick(btnBack);
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Installs a new MediaAdapter and highlights the engine's selected index, or 0 when the engine
	 * has no playlist. The list scrolls only when that row is off screen.
	 */
	private void bindData(List<MediaEntity> medias) {
		MediaAdapter adapter = new MediaAdapter(medias);
		int position = 0;
		if (getPlayerEngine() != null && getPlayerEngine().getPlaylist() != null) {
			position = getPlayerEngine().getPlaylist().getSelectedIndex();
		}
		adapter.setCurrentPosition(position);
		list.setAdapter(adapter);
		// The index may be -1 or beyond the given list, for example when onResume binds an empty
		// list. No scrolling happens then.
		if (position >= 0 && position < adapter.getCount()) {
			if (position > list.getLastVisiblePosition()
					|| position < list.getFirstVisiblePosition()) {
				list.setSelection(adapter.currentPosition);
			}
		}
		// A count above 1 means at least one track besides the header row, so the loading header
		// is collapsed.
		if (list.getCount() > 1) {
			pnlItem_refresh.setVisibility(View.GONE);
			pnlItem_head.setMinimumHeight(0);
		}
	}

	/**
	 * Builds a Playlist and restores the last played index when it fits. With lastPlaying 5 and 3
	 * tracks, the Playlist keeps its own default selection. It then opens the playlist in the
	 * engine and enables the controls.
	 */
	private void loadPlaylist(List<MediaEntity> medias, boolean playnow) {
		Log.i("APP", "PlayerActivity.loadPlaylist");
		Playlist playlist = new Playlist(medias);
		int position = app.getLastPlaying();
		Utility.println("LastPlaying:" + position);
		if (position < playlist.size()) {
			playlist.select(position);
			// Highlights the row only if an adapter is already set. The hot-story path calls
			// bindData first so that this finds the new adapter.
			refreshListView(position);
		}
		mPlaylist = playlist;
		if (mPlaylist != getPlayerEngine().getPlaylist()) {
			getPlayerEngine().openPlaylist(mPlaylist);
			// Playback starts immediately only when the caller asks for it or the auto-play
			// setting is on; otherwise the list just loads.
			if (playnow || Utility.getAutoPlay(this)) {
				getPlayerEngine().play();
			}
		}
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		btnPlayAndPause.setEnabled(true);
		imageLoading.clearAnimation();
		imageLoading.setVisibility(View.GONE);

		// Collapses the pull header whatever happened above, since a playlist is now present.
		pnlItem_refresh.setVisibility(View.GONE);
		pnlItem_head.setMinimumHeight(0);
	}

	/**
	 * Starts a fresh hot-story request and puts the list header into its loading state (message,
	 * spinner, 52 px minimum height). The request asks for 20 stories starting at 0.
	 */
	private void requestHotMedias() {
		if (asyncTaskRequest != null
				&& asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the older
			// request cannot overwrite the list after the newer one starts.
			asyncTaskRequest.cancel(true);
		}

		asyncTaskRequest = new AsyncTaskRequest();

		pnlItem_refresh.setVisibility(View.VISIBLE);
		loading_msg_refresh.setText(getString(R.string.alert_loading));
		pnlItem_head.setMinimumHeight(52);
		progress_refresh.setVisibility(View.VISIBLE);

		RequestPacket request = new RequestPacket();
		request.action = "GetHotStorys";
		request.addArgument("ver=" + app.getVersionCode());
		request.addArgument("start=0");
		request.addArgument("num=20");
		asyncTaskRequest.execute(request);
	}

	/**
	 * Runs the request on a worker thread and turns the outcome into a ResponsePacket.
	 * onPostExecute then parses the stories on the UI thread.
	 */
	class AsyncTaskRequest extends AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];

			// The handler fills this object inside server.request, and it is returned as soon as
			// request returns. Only what the handler has set by then reaches onPostExecute.
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(final Object source, RequestPacket request,
						final Exception e) {
					response.Error = new ResponseError();
					// Compares the exact class, so only ServerException itself maps to the server
					// error text. Subclasses and every other exception get the network error text.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(final Object source, RequestPacket request,
						final String responseHtml) {
					// parseJson yields null when the body carries no error. Only then is the raw
					// JSON kept and cached under CATEGORY_HOT, which a later onCreate can load
					// with getMedias.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						app.saveMedias(StoryApplication.CATEGORY_HOT, responseHtml);
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// 停止刷新
			pnlItem_refresh.setVisibility(View.GONE);
			pnlItem_head.setMinimumHeight(0);
			if (response.Error != null) {
				// A count of 1 or less means only the header row is present. The header is then
				// left open as a tap-to-retry prompt with its spinner hidden.
				if (list.getCount() <= 1) {
					progress_refresh.setVisibility(View.GONE);
					pnlItem_refresh.setVisibility(View.VISIBLE);
					loading_msg_refresh.setText(R.string.alert_refresh);
					pnlItem_head.setMinimumHeight(52);
				}
				Utility.showToast(TabPlaying.this, response.Error.Message,
						Toast.LENGTH_LONG);
			} else {
				String result = response.ResponseHTML;
				try {
					JSONParser parser = new JSONParser();
					Object obj = parser.parse(result);
					// The body must be a JSON array of objects with Id, Title, Format, Size,
					// Duration and Url. Numeric fields go through toString, so JSON numbers and
					// numeric strings both parse: Duration 185 becomes 185 seconds.
					JSONArray array = (JSONArray) obj;
					List<MediaEntity> storys = new ArrayList<MediaEntity>();
					int size = array.size();
					for (int i = 0; i < size; i++) {
						JSONObject storyObj = (JSONObject) array.get(i);
						MediaEntity story = new MediaEntity();
						story.id = Integer.parseInt(storyObj.get("Id").toString());
						story.title = (String) storyObj.get("Title");
						story.format = (String) storyObj.get("Format");
						story.size = Integer
								.parseInt(storyObj.get("Size").toString());
						story.duration = Integer.parseInt(storyObj.get("Duration")
								.toString());
						story.url = (String) storyObj.get("Url");
						storys.add(story);
					}
					// Makes hot stories the playing category and resets the last played index to
					// 0, so loadPlaylist starts at the first story.
					app.setPlayingCategory(StoryApplication.CATEGORY_HOT);
					app.setPlayingCategoryName(labTitle.getText().toString());
					app.setLastPlaying(0);
					// Binds the adapter before loadPlaylist so that its refreshListView call finds
					// the new list. An empty result still clears the old rows.
					bindData(storys);
					if (storys.size() > 0) {
						// playnow is true here, so a successful fetch always starts playback
						// regardless of the auto-play setting.
						loadPlaylist(storys, true);
					} else {
						Utility.showToast(TabPlaying.this, "没有可播放的内容",
								Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.printStackTrace(e);
					Utility.showToast(TabPlaying.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Shared handler for the activity's buttons and the back key. Transport buttons go straight to
	 * the engine, and its callbacks update the UI.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnBack:
			// Two presses within 2000 ms ask to quit. A press at 10000 ms shows the toast and
			// records the time; a press at 11500 ms gives a difference of 1500, which is not over
			// 2000, so confirmQuit runs.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Utility.showToast(TabPlaying.this,
						getString(R.string.alert_message_agan_exit),
						Toast.LENGTH_SHORT);
				exitTime = System.currentTimeMillis();
			} else {
				Utility.confirmQuit(TabPlaying.this);
			}
			break;
		case R.id.btnBird:
			MobclickAgent.onEvent(this, "Recommend", "Recommend");
			// Opens AppsUnion only when Wind.showBird returns false.
			if (!Wind.showBird(TabPlaying.this))
			{
				Intent tagIntent = new Intent(TabPlaying.this, AppsUnion.class);
				startActivity(tagIntent);
			}
			break;
		case R.id.btnSleep: {
			SleepDialog dlg = new SleepDialog(this);
			dlg.show();
			break;
		}

		case R.id.btnPrev:
			getPlayerEngine().prev();
			break;

		case R.id.btnPlayAndPause:
			// The button image is not changed here; onTrackPause and onTrackProgress switch it
			// once the engine reacts.
			if (getPlayerEngine().isPlaying()) {
				getPlayerEngine().pause();
			} else {
				getPlayerEngine().play();
			}
			break;

		case R.id.btnNext:
			getPlayerEngine().next();
			break;
		}
	}

	/**
	 * While a drag is in progress, trackingTouch stops engine progress ticks from moving the
	 * thumb. The seek is sent once, when the finger lifts.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			trackingTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int seconds = seekBar.getProgress();
			// When streaming through the proxy, the seek is capped just below the buffered point,
			// which is the secondary progress. With 120 seconds buffered, a drag to 200 seeks to
			// 119; with nothing buffered, max(0, -1) gives 0.
			if (getPlayerEngine().useProxy() && !getPlayerEngine().isPlayingLocal()) {
				if (seconds >= seekBar.getSecondaryProgress()) {
					seconds = Math.max(0, seekBar.getSecondaryProgress() - 1);
				}
			}
			getPlayerEngine().seekTo(seconds);
			trackingTouch = false;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Shows imageLoading with the rotate animation and a linear interpolator. The animation is
	 * cleared first so that repeated calls restart it.
	 */
	private void Loading() {
		imageLoading.clearAnimation();
		imageLoading.setVisibility(View.VISIBLE);
		// 加载动画
		Animation mImgAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_blue_0);
		LinearInterpolator lir = new LinearInterpolator();
		mImgAnimation.setInterpolator(lir);
		imageLoading.setAnimation(mImgAnimation);
		// Keeps the image at the animation's end state once the animation finishes.
		mImgAnimation.setFillAfter(true);
	}

	/**
	 * Receives engine events while the activity is resumed and mirrors them on the controls, list
	 * highlight and spinner.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
		@Override
		public void onTrackBuffering(int percent) {
			// Converts buffer percent into seconds on the seek bar's scale: 40 percent of a
			// 300-second maximum gives 120. The float division avoids an integer result of 0.
			int secondaryProgress = (int) (((float) percent / 100) * skbProgress
					.getMax());
			skbProgress.setSecondaryProgress(secondaryProgress);
		}

		@Override
		public void onTrackProgress(int seconds, int duration) {
			// A non-null tag means the play image is still up. The first tick after loading or
			// resuming switches it to pause and hides the spinner.
			if (btnPlayAndPause.getTag() != null) {
				btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
				btnPlayAndPause.setTag(null);
				imageLoading.clearAnimation();
				imageLoading.setVisibility(View.GONE);
			}
			// During seconds 0 to 2, the engine's duration replaces the one taken from the
			// playlist entry in onTrackChanged.
			if (seconds <= 2) {
				labDurable.setText(StringUtils.secondsToString(duration));
				skbProgress.setMax(duration);
			}
			labPlayedTime.setText(StringUtils.secondsToString(seconds));
			// Ticks do not move the thumb while the user holds it.
			if (!trackingTouch) {
				skbProgress.setProgress(seconds);
			}
		}

		@Override
		public void onTrackStreamError(int error) {
			proWaitBuffer.setVisibility(View.GONE);
			imageLoading.clearAnimation();
			imageLoading.setVisibility(View.GONE);
			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(true);
			btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
			btnPlayAndPause.setTag(true);
			Toast.makeText(TabPlaying.this, getString(error), Toast.LENGTH_LONG)
					.show();
			MobclickAgent.onEvent(TabPlaying.this, "Play", "Error");
			if (getPlayerEngine().getPlaylist() != null) {
				reportResult(getPlayerEngine().getPlaylist().getSelectedTrack(), false);
			}
		}

		@Override
		public void onTrackPause() {
			btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
			btnPlayAndPause.setTag(true);
		}

		@Override
		public void onTrackStop() {
			labPlayedTime.setText(StringUtils.secondsToString(0));
			labDurable.setText(StringUtils.secondsToString(0));
			skbProgress.setMax(0);
			skbProgress.setProgress(0);
			skbProgress.setSecondaryProgress(0);
			proWaitBuffer.setVisibility(View.GONE);
			imageLoading.clearAnimation();
			imageLoading.setVisibility(View.GONE);
			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(true);
		}

		@Override
		public boolean onTrackStart() {
			btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
			btnPlayAndPause.setTag(null);
			proWaitBuffer.setVisibility(View.GONE);
			imageLoading.clearAnimation();
			imageLoading.setVisibility(View.GONE);
			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(true);
			if (getPlayerEngine().getPlaylist() != null) {
				int position = getPlayerEngine().getPlaylist().getSelectedIndex();
				app.setLastPlaying(position);
				reportResult(getPlayerEngine().getPlaylist().getSelectedTrack(), true);
			}
			return true;
		}

		@Override
		public void onTrackChanged(MediaEntity entity) {
			labPlayedTime.setText(StringUtils.secondsToString(0));
			labDurable.setText(StringUtils.secondsToString(entity.duration));
			skbProgress.setMax(entity.duration);
			skbProgress.setProgress(0);
			skbProgress.setSecondaryProgress(0);
			Loading();
			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(false);
			if (getPlayerEngine() != null) {
				if (getPlayerEngine().isPlaying()) {
					btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
					btnPlayAndPause.setTag(null);
					Log.d("xt-debug", "btn_pause2");
				} else {
					btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
					btnPlayAndPause.setTag(true);
				}
			}
			// Dereferences the engine and its playlist without the null checks used above.
			int position = getPlayerEngine().getPlaylist().getSelectedIndex();
			refreshListView(position);
			MobclickAgent.onEvent(TabPlaying.this, "Play", "Play");
		}
	};
	/**
	 * Set by the seek bar listener and read by onTrackProgress, so all access happens on the UI
	 * thread.
	 */
	private boolean trackingTouch = false;

	@Override
	public void onPause() {
		super.onPause();
		Log.i("APP", "PlayerActivity.onPause");
		StoryApplication.getInstance().setPlayerEngineListener(null);
		MobclickAgent.onPause(this);
	}

	/**
	 * Highlights the given row and scrolls it into view when it is off screen. The adapter cast
	 * relies on the header wrapper from initView, and before any bindData the adapter is null.
	 */
	private void refreshListView(int position) {
		HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) list
				.getAdapter();
		if (listAdapter != null) {
			MediaAdapter adapter = (MediaAdapter) listAdapter.getWrappedAdapter();
			if (adapter != null) {
				adapter.setCurrentPosition(position);
				adapter.notifyDataSetChanged();
				if (position >= 0 && position < adapter.getCount()) {
					// 滚动到可视
					if (position > list.getLastVisiblePosition()
							|| position < list.getFirstVisiblePosition()) {
						// 跳转并滚动到第一行
						list.setSelection(position);
					}
				}
			}
		}
		// The loading header is collapsed even when no adapter exists yet.
		pnlItem_refresh.setVisibility(View.GONE);
		pnlItem_head.setMinimumHeight(0);
	}

	/**
	 * Adapter over the playlist's own list object; reload only swaps the reference. onResume
	 * compares getAllItem with the engine's track list by identity. currentPosition is the
	 * highlighted index, counted without the header row.
	 */
	protected class MediaAdapter extends BaseAdapter {

		BitmapDrawable iconUnlove = null;
		BitmapDrawable iconLove = null;
		private int currentPosition = 0;
		private LayoutInflater inflater = getLayoutInflater();
		private List<MediaEntity> list;

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int position) {
			currentPosition = position;
		}

		public MediaAdapter(List<MediaEntity> list) {
			this.list = list;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			// An index past the end yields null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public void reload(List<MediaEntity> list) {
			this.list = list;
		}

		public void addItem(MediaEntity item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public List<MediaEntity> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		/**
		 * Reuses recycled rows through ViewHolder. The love button's tag is reset to the row's
		 * entity on every bind, so the one shared click listener always acts on the entity shown.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			MediaEntity item = list.get(position);
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.pnlLayout = (LinearLayout) view
						.findViewById(R.id.pnlLayout);
				holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
				holder.imgMusic = (ImageView) view.findViewById(R.id.imgMusic);
				holder.labDurable = (TextView) view
						.findViewById(R.id.labdurable);
				holder.btnLove = (Button) view.findViewById(R.id.btnLove);
				holder.btnLove.setOnClickListener(onClickListener);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.btnLove.setTag(item);

			// Favorite state is read from the app on every bind, so the heart follows changes made
			// on other screens.
			if (app.isFavorite(item.id)) {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			} else {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}
			holder.labTitle.setText(item.title);
			holder.labDurable.setText(StringUtils.secondsToString(item.duration));
			if (currentPosition == position) {
				holder.imgMusic.setVisibility(View.VISIBLE);
				holder.labTitle
						.setTextColor(getResources().getColor(
								R.color.list_item_title_light));
			} else {
				holder.imgMusic.setVisibility(View.GONE);
				holder.labTitle.setTextColor(getResources().getColor(
						R.color.list_item_title_general));
			}

			// The duration is highlighted when a local copy exists under APP_DIR, named after the
			// file name in the URL, or when the row is current.
			if (FileUtils.isFileExist( Utility.APP_DIR + FileUtils.getFileName(item.url))
					|| currentPosition == position) {
				holder.labDurable
						.setTextColor(getResources().getColor(
								R.color.list_item_durable_light));
			} else {
				holder.labDurable
						.setTextColor(getResources().getColor(
								R.color.list_item_durable_general));
			}

			return view;
		}

		/**
		 * Toggles the favorite for the tagged entity and updates the heart image in place, without
		 * rebinding the list.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnLove: {
					MediaEntity media = (MediaEntity) v.getTag();
					if (app.isFavorite(media.id)) {
						app.removeFavorite(media.id);
						v.setBackgroundResource(R.drawable.btn_love_0);
					} else {
						// Wind.ProcessFavoriteAd runs only when a favorite is added, not when one
						// is removed.
						Wind.ProcessFavoriteAd(TabPlaying.this);
						app.addFavorite(media);
						v.setBackgroundResource(R.drawable.btn_love_1);
						Utility.showToast(TabPlaying.this, "收藏 " + media.title + " 成功",
								Toast.LENGTH_SHORT);
					}
					break;
				}
				}
			}
		};

		private class ViewHolder {
			LinearLayout pnlLayout;
			TextView labTitle;
			ImageView imgMusic;
			TextView labDurable;
			Button btnLove;
		}
	}

	private void reportResult(MediaEntity item, boolean success) {
		if (item == null) {
			return;
		}
		if (item.url != null && item.url.startsWith("http://")) {
			RequestPacket request = new RequestPacket();
			request.action = "Report";
			request.addArgument("url=" + item.url);
			request.addArgument("id=" + item.id);
			request.addArgument("success=" + (success ? "1" : "0"));
			AsyncTaskReport task = new AsyncTaskReport();
			task.execute(request);
		}
	}

	/**
	 * The handler ignores both outcomes, and onPostExecute does nothing, so a failed report has no
	 * visible effect.
	 */
	class AsyncTaskReport extends AsyncTask<RequestPacket, Void, Void> {

		@Override
		protected Void doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(final Object source, RequestPacket request,
						final Exception e) {
				}

				@Override
				public void onReceive(final Object source, RequestPacket request,
						final String responseHtml) {
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void response) {

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Looked up from the application on every call instead of being kept in a field. onCreate
	 * checks it for null before building a playlist.
	 */
	private PlayerEngine getPlayerEngine() {
		return StoryApplication.getInstance().getPlayerEngineInterface();
	}

	/*
	 * 打开广告
	 */
	// 广告存放的List
	public List<ADEntity> listADEntity = new ArrayList<ADEntity>();

	// 异步请求广告
	AsyncTaskGetAD taskAsyncTaskGetAD = null;

	/**
	 * Binds the ad entries to the ViewFlow and its circle indicator, then starts automatic paging.
	 * The side buffer equals the number of ads.
	 */
	void BindAD(List<ADEntity> List) {
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setAdapter(new ImageAdapter(List));
		viewFlow.setmSideBuffer(List.size()); // 设置循环界面数量为广告数量
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		viewFlow.setTimeSpan(5000); // 设置循环时间
		viewFlow.setSelection(3000); // 设置初始位置
		viewFlow.startAutoFlowTimer(); // 启动自动播放
	}

	/**
	 * Starts an ad request unless one is already running. The Object arguments are passed as the
	 * request, this activity and false, in the order AsyncTaskGetAD reads them.
	 */
	private void getAD() {
		if (taskAsyncTaskGetAD == null
				|| !taskAsyncTaskGetAD.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAsyncTaskGetAD = new AsyncTaskGetAD();
			RequestPacket requestAD = new RequestPacket();
			requestAD.action = "GetAdList";
			requestAD.addArgument("ver=" + app.getVersionCode());
			taskAsyncTaskGetAD.execute(requestAD, this, false);
		}
	}

	/**
	 * Fetches the ad list, SMS text, about-us address and OpenAD switch. On failure it falls back
	 * to the ad list saved from the last good response. Ads are filtered by FinishDate and shown
	 * in the banner.
	 */
	public class AsyncTaskGetAD extends
			AsyncTask<Object, Void, ResponsePacket> {
		private Activity context;
		private Boolean inBackground = false;

		@Override
		protected ResponsePacket doInBackground(Object... args) {
			RequestPacket request = (RequestPacket) args[0];
			// context is set here on the worker thread and later read by onError and
			// onPostExecute.
			context = (Activity) args[1];
			inBackground = (Boolean) args[2];

			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(final Object source, RequestPacket request,
						final Exception e) {
					response.Error = new ResponseError();
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = context
								.getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = context
								.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(final Object source, RequestPacket request,
						final String responseHtml) {
					// 报错检测
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// On a failed request, the SMS text and about-us values are cleared. Ads are rebuilt
			// from the cached ADList JSON, which only the success branch writes.
			if (response.Error != null) {
				try {
					Utility.setSmsText(TabPlaying.this, "");
					Utility.setAboutAus(TabPlaying.this, "");
					// An empty cached string means no earlier response carried an ADList array, so
					// the cache is simply reset.
					if (Utility.getADList(TabPlaying.this).toString().length() > 0) {
						JSONParser parser = new JSONParser();
						Object obj = parser.parse(Utility.getADList(TabPlaying.this)
								.toString());
						JSONObject advList = (JSONObject) obj;
						JSONArray array = (JSONArray) advList.get("ADList");
						if (array != null) {
							for (int i = 0; i < array.size(); i++) {
								JSONObject submenu = (JSONObject) array.get(i);
								// 在列表中不显示过期广告位
								Date nowdate = new Date();
								String myString = submenu.get("FinishDate")
										.toString(); // 取得最后日期
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.CHINA);
								Date d = sdf.parse(myString);
								boolean flag = d.before(nowdate);
								if (!flag) {
									ADEntity m = new ADEntity();
									m.Pic = submenu.get("Pic").toString();
									m.Url = submenu.get("Url").toString();
									m.Tag = submenu.get("Tag").toString();
									m.Title = submenu.get("Title").toString();
									m.InZoom = Boolean.parseBoolean(submenu.get(
											"InZoom").toString());
									// listADEntity is a field, and entries are added to it, never
									// cleared.
									listADEntity.add(m);
								}
							}
							// 绑定广告
							BindAD(listADEntity);
							linearBanner.setVisibility(View.VISIBLE); // 显示广告
						} else {
							Utility.setADList(context, "");
						}
					} else {
						Utility.setADList(context, "");
					}
				} catch (ParseException e) {
					Utility.printStackTrace(e);
					// Returning here skips the cancelWaitDialog call at the end of the method.
					return;
				} catch (Exception e) {
					Utility.printStackTrace(e);
					return;
				}
			} else {
				String result = response.ResponseHTML;
				// An empty body takes the else branch, which clears the SMS text, about-us address
				// and cached ad list.
				if (!result.equals("")) {
					try {
						JSONParser parser = new JSONParser();
						JSONObject advList = (JSONObject) parser.parse(result);
						// 动态获取短信文本
						if (advList.get("SmsText") != null) {
							Utility.setSmsText(TabPlaying.this, advList.get("SmsText")
									.toString());
						} else {
							Utility.setSmsText(TabPlaying.this, "");
						}
						// 动态获取是否开启广告
						try {
							// OpenAD is parsed into Wind.isshow, and a value above 0 triggers
							// Wind.Loaddata. The inner catch means a non-numeric value leaves
							// isshow unchanged without skipping the rest.
							if (advList.get("OpenAD") != null) {
								System.out.println("a.........is:"
										+ advList.get("OpenAD").toString());
								Wind.isshow = Integer.parseInt(advList.get("OpenAD")
										.toString());
								if (Wind.isshow > 0) {
									Wind.Loaddata(TabPlaying.this);
								}
							}
						} catch (Exception e) {
						}
						// 获取aboutus地址
						if (advList.get("AboutUS") != null) {
							Utility.setAboutAus(TabPlaying.this, advList.get("AboutUS")
									.toString());
						} else {
							Utility.setAboutAus(TabPlaying.this, "");
						}
						JSONArray array = (JSONArray) advList.get("ADList");
						if (array != null) {
							// The whole response is cached only when it contains an ADList array;
							// the error branch reads this cache when a later request fails.
							Utility.setADList(TabPlaying.this, result);
							for (int i = 0; i < array.size(); i++) {
								JSONObject submenu = (JSONObject) array.get(i);
								// 在列表中不显示过期广告位
								Date nowdate = new Date();
								String myString = submenu.get("FinishDate")
										.toString(); // 取得最后日期
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.CHINA);
								Date d = sdf.parse(myString);
								boolean flag = d.before(nowdate);
								if (!flag) {
									ADEntity m = new ADEntity();
									m.Pic = submenu.get("Pic").toString();
									m.Url = submenu.get("Url").toString();
									m.Tag = submenu.get("Tag").toString();
									m.Title = submenu.get("Title").toString();
									m.InZoom = Boolean.parseBoolean(submenu.get(
											"InZoom").toString());
									listADEntity.add(m);
								}
							}
							// 绑定广告
							BindAD(listADEntity);
							linearBanner.setVisibility(View.VISIBLE); // 显示广告
							MobclickAgent.onEvent(TabPlaying.this, "Bannershow",
									"Bannershow");
						} else {
							Utility.setADList(TabPlaying.this, "");
						}
					} catch (ParseException e) {
						Utility.printStackTrace(e);
						return;
					} catch (Exception e) {
						Utility.printStackTrace(e);
						return;
					}
				} else {
					// 结果为空时，清空对应的内容
					Utility.setSmsText(TabPlaying.this, "");
					Utility.setAboutAus(TabPlaying.this, "");
					Utility.setADList(context, "");
				}
			}
			// Reached only when no exception returned early above.
			Utility.cancelWaitDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	// 广告适配器
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Holds the caller's list; BindAD passes listADEntity itself.
		 */
		private List<ADEntity> list;
		private LayoutInflater inflater = TabPlaying.this.getLayoutInflater();

		public ImageAdapter(List<ADEntity> list) {
			this.list = list;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public void reload(List<ADEntity> list) {
			this.list = list;
		}

		public void addItem(ADEntity item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public List<ADEntity> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ADEntity item = list.get(position);
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.image_item, null); // 广告控件根布局(即展示对象)
				holder = new ViewHolder();
				holder.gallery_image = (AutoImageView) view
						.findViewById(R.id.gallery_image_iv);
				/**
				 * 触发后置事件,表示下载后更改了显示图片
				 */
				if (holder.gallery_image.getOnImageDownloadedListener() == null) {
					// Installed once per new view. When a download finishes without the image
					// being shown, notifyDataSetChanged makes the ViewFlow bind the view again.
					holder.gallery_image
							.setOnImageDownloadedListener(new OnImageDownloadedListener() {

								@Override
								public void OnImageDownloaded(String url,
										String cacheFilePath, boolean showedImage) {
									if (!showedImage) {
										ImageAdapter.this.notifyDataSetChanged();
									}
								}
							});
				}
				// Gallery.LayoutParams with wrap-content is set on each newly inflated view before
				// its holder is stored.
				Gallery.LayoutParams params = new Gallery.LayoutParams(
						Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Only http URLs are downloaded; anything else, including null, shows the
			// icon_category1 placeholder.
			if (item.Pic != null && item.Pic.startsWith("http://")) {
				holder.gallery_image.setUrl(item.Pic);
				holder.gallery_image.autoDownload();
			} else {
				holder.gallery_image.setImageResource(R.drawable.icon_category1);
			}
			holder.gallery_image.setScaleType(ImageView.ScaleType.FIT_XY);
			// 点击事件
			final String url = item.Url;
			final String tag = item.Tag;
			final boolean inzoom = item.InZoom;
			final String title = item.Title;
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (tag.equals("vote")) {
						MobclickAgent.onEvent(TabPlaying.this, "Vote2013",
								"Vote2013");
					} else {
						MobclickAgent.onEvent(TabPlaying.this, "Bannerclick",
								"Bannerclick");
					}
					Intent intent = new Intent(TabPlaying.this, WebBrower.class);
					intent.putExtra("url", url);
					intent.putExtra("InZoom", inzoom);
					intent.putExtra("Title", title);
					startActivity(intent);
				}
			});
			return view;
		}

		private class ViewHolder {
			AutoImageView gallery_image;
		}

		/**
		 * A message with what 0 refreshes the adapter; any exception during handling is swallowed.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 0:
						ImageAdapter.this.notifyDataSetChanged();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				} catch (Exception e) {
				}
			}
		};
	}

	/*
	 * 获取各类别菜单
	 */
	private AsyncTaskGetMenu taskAsyncTaskGetMenu = null;

	/**
	 * Starts a GetMenu request unless one is still running, in which case it only shows a wait
	 * toast. On success, the result is stored through Utility.setMenuList.
	 */
	private void checkMenu() {
		if (taskAsyncTaskGetMenu != null
				&& taskAsyncTaskGetMenu.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.showToast(this, R.string.alert_wait, Toast.LENGTH_LONG);
		} else {
			taskAsyncTaskGetMenu = new AsyncTaskGetMenu();
			RequestPacket requestMenu = new RequestPacket();
			requestMenu.action = "GetMenu";
			requestMenu.addArgument("ver=" + app.getVersionCode());
			// The Object arguments are passed in the order AsyncTaskGetMenu reads them: request,
			// activity, flag.
			taskAsyncTaskGetMenu.execute(requestMenu, this, false);
		}
	}

	public class AsyncTaskGetMenu extends
			AsyncTask<Object, Void, ResponsePacket> {
		private Activity context;
		private Boolean inBackground = false;

		@Override
		protected ResponsePacket doInBackground(Object... args) {
			RequestPacket request = (RequestPacket) args[0];
			// context is assigned here, before server.request, because onError reads it to build
			// error messages.
			context = (Activity) args[1];
			inBackground = (Boolean) args[2];

			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(final Object source, RequestPacket request,
						final Exception e) {
					response.Error = new ResponseError();
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = context
								.getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = context
								.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(final Object source, RequestPacket request,
						final String responseHtml) {
					// 报错检测
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// On error, the stored menu is left as it was. On success, a non-empty body is stored
			// and an empty body stores an empty string, so both branches write the same value.
			if (response.Error == null) {
				String result = response.ResponseHTML;
				if (!result.equals("")) {
					Utility.setMenuList(TabPlaying.this, result);
				} else {
					Utility.setMenuList(TabPlaying.this, "");
				}
			}
			// 关闭等待对话框
			Utility.cancelWaitDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}
}
