/*
 * Shows the user's favourite stories in a list and lets each row be played, removed from
 * favourites, downloaded, or have its download cancelled. Row buttons send intents to
 * DownloadService, and a Handler registered with that service receives queue and progress
 * messages. Those messages replace the shared downloadList map or update one row's progress bar,
 * then refresh the adapter. getView reads that map and the files on disk to pick which row
 * controls to show. Tapping a row builds a Playlist from the adapter's list, starts playback and
 * switches to the playing tab.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.babystory.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmefen.babystory.entity.Download;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.Wind;

/**
 * Creation sets up the views and reads remote limits; each resume rebinds the favourites, and
 * destruction unregisters from the download service.
 */
public class TabFavorite extends Activity implements OnClickListener {

	private Button btnBack;
	private TextView labTitle;
	private ListView list;
	private TextView labNothing;

	/**
	 * Time of the last back press, used to require a second press within 2000 ms before quitting.
	 */
	private long exitTime = 0;
	private StoryApplication app;
	private String mediaServer;

	/**
	 * Resolves the img names used in the empty-list help text to drawables. Any other name,
	 * including btn_download, falls through to the download icon. Bounds are set from the
	 * intrinsic size so the image gets a size inside the text.
	 */
	private ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable;
			if (source.equals("btn_love_0")) {
				drawable = getResources().getDrawable(R.drawable.btn_love_0);
			} else if (source.equals("btn_love_1")) {
				drawable = getResources().getDrawable(R.drawable.btn_love_1);
			} else {
				drawable = getResources().getDrawable(R.drawable.btn_addto_dl_0);
			}

			drawable.setDither(true);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	};
	/**
	 * Latest download queue from DownloadService, keyed by the rewritten URL. getView and the
	 * cancel button look entries up by that same rewritten URL.
	 */
	private Map<String, Download> downloadList = new HashMap<String, Download>();

	/**
	 * Keeps the over-limit cancel-all and its dialog to at most once for this activity instance.
	 */
	boolean hadAlertDownloadMaxLimit = false;

	/**
	 * Receives DownloadService callbacks; the event kind is carried in arg1 and any payload in
	 * obj.
	 */
	private Handler downloadListener = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case DownloadService.ON_START: // download started
				MobclickAgent.onEvent(TabFavorite.this, "Download", "Download");
				break;
			case DownloadService.ON_DONWLOAD_STATUS_CHANGED: // download progress
				Download d = (Download) msg.obj;
				// Only rows whose file is not yet saved carry their URL as the progress bar's tag,
				// so this finds nothing for other rows or for rows scrolled out of view.
				ProgressBar prsDownload = (ProgressBar) list.findViewWithTag(d.url);
				if (prsDownload != null) {
					// Hidden bars are skipped so a row that is not showing a download is not given
					// progress.
					if (prsDownload.getVisibility() == View.VISIBLE) {
						prsDownload.setMax(d.totalBytes);
						prsDownload.setProgress(d.downloadBytes);
					}
				}
				break;
			case DownloadService.ON_DONWLOAD_SUCCESSED: // download succeeded
				// The day's download count is updated before the rows are redrawn.
				app.updateDownloadCount();
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}

				MobclickAgent.onEvent(TabFavorite.this, "Download", "Success");
				break;
			case DownloadService.ON_DONWLOAD_FAILED: // download failed
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				MobclickAgent.onEvent(TabFavorite.this, "Download", "Faild");
				break;
			case DownloadService.ON_QUEUE_CHANGED: // download list changed
				// The map is replaced as a whole rather than merged, so rows always reflect the
				// service's latest queue.
				downloadList = (Map<String, Download>) msg.obj;
				Utility.println("downloadList changed, size:" + downloadList.size());
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				break;
			case DownloadService.ON_DONWLOAD_CANCELED:
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				break;
			// Example: with FreeDownloadOnDay 5 and a count of 5, every queued download is
			// cancelled and the dialog appears once.
			case DownloadService.ON_DONWLOAD_NEXT: // daily download limit check
				if (!hadAlertDownloadMaxLimit) {
					int count = app.getDownloadCount();
					if (count >= StoryApplication.FreeDownloadOnDay) {
						Utility.println("cancel all Download");
						Intent intent = new Intent(TabFavorite.this, DownloadService.class);
						intent.setAction(DownloadService.ACTION_CANCEL_ALL);
						startService(intent);
						hadAlertDownloadMaxLimit = true;
						Utility.showMessageDialog(
								TabFavorite.this,
								getString(R.string.alert_download_restricted, StoryApplication.FreeDownloadOnDay));
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tabfavorite);

		app = StoryApplication.getInstance();
		// Registered here and removed in onDestroy, so the handler gets service messages for this
		// activity's whole lifetime.
		DownloadService.addListener(downloadListener);
		initView();
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		// The back button is hidden, yet the back key still reaches its click logic through
		// onKeyDown.
		btnBack.setVisibility(View.GONE);

		ImageView btnBird = (ImageView) findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);
		btnBird.setImageResource(R.anim.birdmove);
		AnimationDrawable animationDrawable = (AnimationDrawable) btnBird.getDrawable();
		animationDrawable.start();

		MobclickAgent.updateOnlineConfig(this);
		// Remote config may override the daily limit. It is read before the help text is built so
		// that text shows the overriding value.
		String freeDownloadOnDay = MobclickAgent.getConfigParams(this, "FreeDownloadOnDay");
		Utility.println("FreeDownloadOnDay1:" + freeDownloadOnDay);
		if (freeDownloadOnDay != null && freeDownloadOnDay.length() > 0) {
			StoryApplication.FreeDownloadOnDay = Integer.valueOf(freeDownloadOnDay);
		}

		String fastigiumRange = MobclickAgent.getConfigParams(this, "FastigiumRange");
		Utility.println("FastigiumRange1:" + fastigiumRange);
		if (fastigiumRange != null && fastigiumRange.length() > 0) {
			// Expects "begin-end" hours; for example "18-22" sets begin 18 and end 22.
			String[] fastigiumRangeHours = fastigiumRange.split("-");
			StoryApplication.FastigiumRangeBegin = Integer.parseInt(fastigiumRangeHours[0]);
			StoryApplication.FastigiumRangeEnd = Integer.parseInt(fastigiumRangeHours[1]);
		}

		labNothing = (TextView) this.findViewById(R.id.labNothing);
		// The img src names here must match the names handled by imgGetter.
		labNothing.setText(Html.fromHtml("你还没有收藏喜欢的故事"
				+ "<br/><br/><img src=\"btn_love_0\"/>点击它收藏喜欢的故事。"
				+ "<br/><img src=\"btn_love_1\"/>点击它取消收藏。" + "<br/><img src=\"btn_download\"/>点击它下载故事，每天限下载"
				+ +StoryApplication.FreeDownloadOnDay + "个故事!", imgGetter, null));
		list = (ListView) this.findViewById(R.id.listView1);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// The playing category, its name and the position are stored before the playlist
				// is opened and played.
				app.setPlayingCategory(StoryApplication.CATEGORY_FAVORITE);
				app.setPlayingCategoryName(labTitle.getText().toString());
				app.setLastPlaying(position);

				// The playlist is built over the adapter's own list object, with the tapped
				// position selected.
				Playlist pl = new Playlist(((MediaAdapter) parent.getAdapter()).getAllItem());
				pl.select(position);
				app.getPlayerEngineInterface().openPlaylist(pl);
				// After play starts, the parent activity is cast to MainTabs to switch to the
				// playing tab.
				app.getPlayerEngineInterface().play();
				((MainTabs) getParent()).switchTab(R.id.radio_playing);
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume because the adapter's URL rewriting reads this field.
		mediaServer = StoryApplication.getInstance().getMediaServerHost();

		bindData();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The adapter is created only on the first non-empty bind. Later binds pass no new list and
	 * only notify, so the adapter keeps the list object it first received.
	 */
	private void bindData() {
		List<MediaEntity> medias = app.getFavorites();
		if (medias != null && medias.size() > 0) {
			if (list.getAdapter() == null) {
				MediaAdapter adapter = new MediaAdapter(medias);
				list.setAdapter(adapter);
			} else {
				MediaAdapter adapter = (MediaAdapter) list.getAdapter();
				adapter.notifyDataSetChanged();
			}
			list.setVisibility(View.VISIBLE);
			labNothing.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.GONE);
			labNothing.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			// Example: a press at 10000 ms shows the toast, and a press at 11500 ms is within 2000
			// ms and asks to quit.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Utility.showToast(this, getString(R.string.alert_message_agan_exit), Toast.LENGTH_SHORT);
				exitTime = System.currentTimeMillis();
			} else {
				Utility.confirmQuit(this);
			}
			break;
		case R.id.btnBird:
			MobclickAgent.onEvent(TabFavorite.this, "Recommend", "Recommend");
			// AppsUnion opens only when Wind.showBird returns false.
			if (!Wind.showBird(this)) {
				Intent intent = new Intent(this, AppsUnion.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is routed through the same double-press logic and is always consumed.
			this.onClick(btnBack);
			handled = true;
			break;
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregistering before the superclass teardown stops messages from reaching this destroyed
		// activity.
		DownloadService.removeListener(downloadListener);
		super.onDestroy();
	}

	/**
	 * Binds favourite MediaEntity rows. Each row's buttons carry the item as their tag, and its
	 * download state comes from downloadList and the files on disk.
	 */
	protected class MediaAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		private List<MediaEntity> list;
		private int currentPosition = 0;

		public MediaAdapter(List<MediaEntity> list) {
			this.list = list;
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			// Returns null for a position past the end of the list.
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
		 * One shared listener serves the love, download, cancel and done buttons of every row;
		 * each button's tag supplies the row's MediaEntity.
		 */
		private OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaEntity media = (MediaEntity) v.getTag();
				// Point the default media host at the configured media server
				final String url;
				// Example: a URL on the default media host has that host replaced by mediaServer,
				// and any other URL is kept as is.
				if (media.url.toLowerCase().indexOf("http://media.host.example") >= 0) {
					url = media.url.replace("media.host.example", mediaServer);
				} else {
					url = media.url;
				}

				switch (v.getId()) {
				case R.id.btnLove:
					media = (MediaEntity) v.getTag();
					// After removal, bindData hides the list and shows the help text once no
					// favourites remain.
					app.removeFavorite(media.id);
					bindData();
					break;
				case R.id.btnDownload:
					// Peak hours block downloads before the daily limit is checked.
					if (app.isFastigiumRange()) {
						Utility.showMessageDialog(
								TabFavorite.this,
								getString(R.string.alert_fastigium_nodownload)
										.replace("{0}", String.valueOf(StoryApplication.FastigiumRangeBegin))
										.replace("{1}", String.valueOf(StoryApplication.FastigiumRangeEnd)));
					} else {
						Wind.ProcessHappyNow(TabFavorite.this);
						int count = app.getDownloadCount();
						Utility.println("getDownloadCount=" + count);
						// Example: with a limit of 5, a count of 4 still allows a download and a
						// count of 5 shows the restriction dialog.
						if (count >= StoryApplication.FreeDownloadOnDay) {
							Utility.showMessageDialog(TabFavorite.this,
									getString(R.string.alert_download_restricted, StoryApplication.FreeDownloadOnDay));
						} else {
							// The local name is the item id plus the URL's extension from its last
							// dot; for example, id 42 with a URL ending ".mp3" gives "42.mp3".
							String fileName = media.id + url.substring(url.lastIndexOf("."), url.length());
							File file = new File(Utility.APP_DIR + fileName);
							// A leftover file is removed so the download starts from an empty
							// file.
							if (file.exists()) {
								file.delete();
							}

							Intent intent = new Intent(TabFavorite.this, DownloadService.class);
							intent.setAction(DownloadService.ACTION_ADD);
							intent.putExtra("Url", url);
							intent.putExtra("SaveAs", Utility.APP_DIR + fileName);
							intent.putExtra("Title", media.title);
							startService(intent);
						}
					}

					break;
				case R.id.btnCancel:
					// Only status 1, downloading, asks for confirmation; queued or unknown URLs
					// are cancelled right away.
					if (downloadList.containsKey(url)) {
						Download d = downloadList.get(url);
						// ask before cancelling a download that is already running
						if (d.status == 1) {
							Utility.showQuestionDialog(TabFavorite.this, getString(R.string.alert_cancel_download),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											cancelDownload(url);
										}
									}, null);
						} else {
							cancelDownload(url);
						}
					} else {
						cancelDownload(url);
					}
					break;
				case R.id.btnDone:
					Utility.showToast(TabFavorite.this, "该故事文件已下载到本地", Toast.LENGTH_SHORT);
					break;
				}
			}
		};

		/**
		 * Row views are reused, but the child views are looked up again on every call and no
		 * holder is stored on the view.
		 */
		public View getView(int position, View convertView, ViewGroup arg2) {
			View view = convertView;
			MediaEntity item = list.get(position);
			if (view == null) {
				view = inflater.inflate(R.layout.item_favorite, null);
			}
			ViewHolder holder = new ViewHolder();
			holder.labTitle = ((TextView) view.findViewById(R.id.labTitle));
			holder.labDurable = ((TextView) view.findViewById(R.id.labdurable));
			holder.btnLove = (Button) view.findViewById(R.id.btnLove);
			holder.btnLove.setOnClickListener(onClickListener);
			holder.btnDownload = (Button) view.findViewById(R.id.btnDownload);
			holder.btnDownload.setOnClickListener(onClickListener);
			holder.btnCancel = (Button) view.findViewById(R.id.btnCancel);
			holder.btnCancel.setOnClickListener(onClickListener);
			holder.btnDone = (Button) view.findViewById(R.id.btnDone);
			holder.btnDone.setOnClickListener(onClickListener);
			holder.prsDownload = (ProgressBar) view.findViewById(R.id.prsDownload);

			holder.btnLove.setTag(item);
			holder.btnDownload.setTag(item);
			holder.btnCancel.setTag(item);
			holder.btnDone.setTag(item);
			if (app.isFavorite(item.id)) {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			} else {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}

			holder.labTitle.setText(item.title);
			holder.labDurable.setText(StringUtils.secondsToString(item.duration));

			// Every state control is hidden first so a reused row keeps nothing from its previous
			// item.
			holder.btnDownload.setVisibility(View.GONE);
			holder.btnCancel.setVisibility(View.GONE);
			holder.btnDone.setVisibility(View.GONE);
			holder.prsDownload.setVisibility(View.GONE);

			// The tag is cleared so progress messages cannot find a reused row whose file is
			// already saved.
			holder.prsDownload.setTag(null);
			String filename = item.id + item.url.substring(item.url.lastIndexOf("."), item.url.length());
			// A file already on disk wins over any queue state and shows the done button.
			if (FileUtils.isFileExist(Utility.APP_DIR + filename)) {
				holder.btnDone.setVisibility(View.VISIBLE);
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_light));
			} else {
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_general));
				final String url;
				if (item.url.toLowerCase().indexOf("http://media.host.example") >= 0) {
					url = item.url.replace("media.host.example", mediaServer);
				} else {
					url = item.url;
				}
				holder.prsDownload.setTag(url);
				if (downloadList.containsKey(url)) {
					Download d = downloadList.get(url);
					switch (d.status) {
					case 0: // queued
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.prsDownload.setVisibility(View.VISIBLE);
						// A queued item has no size yet, so the bar is shown at 0 of 0.
						holder.prsDownload.setMax(0);
						holder.prsDownload.setProgress(0);
						break;
					case 1: // downloading
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.prsDownload.setVisibility(View.VISIBLE);
						holder.prsDownload.setMax(d.totalBytes);
						holder.prsDownload.setProgress(d.downloadBytes);
						break;
					case 2: // finished
						holder.btnDone.setVisibility(View.VISIBLE);
						break;
					case 3: // not finished
						holder.btnDownload.setVisibility(View.VISIBLE);
						break;
					}
				} else {
					holder.btnDownload.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

		/**
		 * Asks DownloadService to cancel the download with this URL; the row refreshes when the
		 * service reports back.
		 */
		private void cancelDownload(final String cancelUrl) {
			Utility.println("cancelDownload:" + cancelUrl);
			Intent intent = new Intent(TabFavorite.this, DownloadService.class);
			intent.setAction(DownloadService.ACTION_CANCEL);
			intent.putExtra("Url", cancelUrl);
			startService(intent);
		}

		/**
		 * Holds one row's child views for a single getView call.
		 */
		private class ViewHolder {
			TextView labTitle;
			TextView labDurable;
			Button btnLove;
			Button btnDownload;
			Button btnCancel;
			Button btnDone;
			ProgressBar prsDownload;
		}
	}
}
