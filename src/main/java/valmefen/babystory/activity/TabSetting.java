/*
 * Settings screen that loads stored preferences into its check boxes and radio groups on each
 * resume, then attaches listeners that write every change back to Utility, the application object
 * or the player service. It also shows the size of the offline-file folder and builds an optional
 * menu from stored JSON. It offers clear-cache, share, about and version-check actions. A version
 * check packs device details into a request and runs it on AsyncTaskCheckVersion, which may show
 * an update dialog whose confirm button starts AsyncTaskDownload. The back key and the hidden back
 * button share one press-twice-to-quit rule through exitTime.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.babystory.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.Menu;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.HttpDownloader;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.Wind;

public class TabSetting extends Activity implements View.OnClickListener {
	private Button btnBack;
	private CheckBox chkOffLine;
	private CheckBox chkAutoPlay;
	private RadioGroup rdoPlayModes;
	private RadioGroup rdoServers;
	private LinearLayout pnlClearCache;
	private LinearLayout pnlShare;
	private LinearLayout pnlVersion;
	private TextView labVersion;
	private LinearLayout pnlAbout;
	private StoryApplication app;
	/**
	 * Parallel arrays read from resources in onCreate; indexes 0, 1 and 2 map to rdoMainServer,
	 * rdoChinaNet and rdoUnicom in bindData and in the server listener, so each array needs at
	 * least three entries.
	 */
	private String[] arrMediaServerHostText = null;
	private String[] arrMediaServerHostValue = null;
	/**
	 * Time in milliseconds of the last back press; starting at zero makes the first press always
	 * show the toast, because the current time minus zero is far above 2000.
	 */
	private long exitTime = 0;
	/**
	 * Holds the latest version-check task so checkUpdate can refuse to start another while this
	 * one is RUNNING.
	 */
	AsyncTaskCheckVersion asyncTaskRequest = null;
	private CheckBox chkDebug;
	private LinearLayout LinearLayoutMenu;
	private TextView TextView10;
	private ImageView btnNewIco;// 软件版本最新消息提师图片
	private TextView TextView13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before BindMenu, because BindMenu fills LinearLayoutMenu; the server
		// arrays are first used in bindData, which onResume calls after onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabsetting);
		app = StoryApplication.getInstance();
		initView();
		arrMediaServerHostText = getResources().getStringArray(
				R.array.HttpServerText);
		arrMediaServerHostValue = getResources().getStringArray(
				R.array.HttpServerValue);
		BindMenu();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		// The button is hidden, but onKeyDown routes the back key to onClick(btnBack), so the quit
		// rule still applies.
		btnBack.setVisibility(View.GONE);
		ImageView birdImageAni = (ImageView) findViewById(R.id.btnBird);
		birdImageAni.setOnClickListener(this);
		// The animation resource must be set before getDrawable is cast to AnimationDrawable, and
		// start is needed for the frames to play.
		birdImageAni.setImageResource(R.anim.birdmove); // 设置动画图片
		AnimationDrawable anim = (AnimationDrawable) birdImageAni.getDrawable();
		anim.start();
		rdoServers = (RadioGroup) this.findViewById(R.id.rdoServers);
		chkOffLine = (CheckBox) this.findViewById(R.id.chkOffLine);
		chkAutoPlay = (CheckBox) this.findViewById(R.id.chkAutoPlay);
		rdoPlayModes = (RadioGroup) this.findViewById(R.id.rdoPlayModes);

		pnlClearCache = (LinearLayout) this.findViewById(R.id.pnlClearCache);
		pnlClearCache.setOnClickListener(this);

		pnlShare = (LinearLayout) this.findViewById(R.id.pnlShare);
		pnlShare.setOnClickListener(this);

		pnlVersion = (LinearLayout) this.findViewById(R.id.pnlVersion);
		pnlVersion.setOnClickListener(this);

		labVersion = (TextView) this.findViewById(R.id.labVersion);

		pnlAbout = (LinearLayout) this.findViewById(R.id.pnlAbout);
		pnlAbout.setOnClickListener(this);

		chkDebug = (CheckBox) this.findViewById(R.id.chkDebug);

		LinearLayoutMenu = (LinearLayout) this
				.findViewById(R.id.LinearLayoutMenu);
		TextView10 = (TextView) this.findViewById(R.id.TextView10);
		Utility.getAboutAus(this).length();
		TextView13 = (TextView) this.findViewById(R.id.TextView13);
		// Must follow the lookup of TextView13, which BindFileSize writes into.
		BindFileSize();
		btnNewIco = (ImageView) this.findViewById(R.id.btnNewIco);
		// The flag is a string that AsyncTaskCheckVersion stores as "true" when the server offers
		// an update and as "false" when it answers "updated".
		if (Utility.getUpdated(this).equals("true")) {
			btnNewIco.setVisibility(View.VISIBLE);
		} else {
			btnNewIco.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the folder size in MB to TextView13 with at most two decimals, e.g. 3.14159 becomes
	 * "3.14". A size of zero or below shows "(0MB)". Any exception from the size scan is swallowed
	 * and leaves the label as it was.
	 */
	void BindFileSize() {
		try {
			double filesize = TabSetting.getFolderSize(new File(
					Utility.APP_DIR));
			if (filesize > 0) {
				DecimalFormat df = new DecimalFormat("#.##");
				TextView13.setText("清空离线文件(" + df.format(filesize) + "MB)");
			} else
				TextView13.setText("清空离线文件(0MB)");
		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are detached before bindData sets the checked states, so those calls do not
		// fire handlers that would restart the proxy service or rewrite settings. bindData
		// attaches them again at its end.
		chkOffLine.setOnCheckedChangeListener(null);
		chkAutoPlay.setOnCheckedChangeListener(null);
		rdoPlayModes.setOnCheckedChangeListener(null);
		rdoServers.setOnCheckedChangeListener(null);
		chkDebug.setOnCheckedChangeListener(null);
		this.bindData();
		// Recomputes the size on every return to the screen, not only at creation.
		BindFileSize();
		// Paired with MobclickAgent.onPause in onPause for session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Selects the server radio whose value equals the stored host; if the host matches none of the
	 * first three values, no button in the group is checked.
	 */
	private void bindData() {
		String media = app.getMediaServerHost();
		if (media.equals(arrMediaServerHostValue[0])) {
			rdoServers.check(R.id.rdoMainServer);
		} else if (media.equals(arrMediaServerHostValue[1])) {
			rdoServers.check(R.id.rdoChinaNet);
		} else if (media.equals(arrMediaServerHostValue[2])) {
			rdoServers.check(R.id.rdoUnicom);
		}
		String channel;
		try {
			// The channel comes from the manifest meta-data. If getString gives null, for example
			// because the value was stored as a number, it falls back to getInt, which gives 0 for
			// a missing key, so channel becomes "0". A null metaData throws, and the catch shows
			// the plain version.
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
			if (channel == null || "null".equals(channel)) {
				channel = appInfo.metaData.getInt("UMENG_CHANNEL") + "";
			}
			System.out.println("....channel()=" + channel);
			System.out.println("....getPackageName()()=" + getPackageName());

			// The channel is appended as a suffix unless it reads "null" or the one excluded
			// literal; e.g. version "2.1" with channel "100" shows "当前版本: 2.1_100".
			if (channel == null || "null".equals(channel)
					|| "qiniu".equals(channel)) {
				labVersion.setText("当前版本: " + app.getVersion());
			} else {
				labVersion.setText("当前版本: " + app.getVersion() + "_" + channel);
			}
		} catch (Exception ex) {
			labVersion.setText("当前版本: " + app.getVersion());
			ex.printStackTrace();
		}

		chkOffLine.setChecked(app.useProxy());
		chkAutoPlay.setChecked(Utility.getAutoPlay(this));
		chkDebug.setChecked(Utility.debug);
		if (Utility.getRandPlayMode(this))
			rdoPlayModes.check(R.id.rdoRandom);
		else
			rdoPlayModes.check(R.id.rdoSequence);

		// When the box is checked without a writable SD card, the toast is shown and
		// setChecked(false) runs. Since the listener is attached, that call re-enters it with
		// isChecked false, which saves offline mode as off and sends stop_proxy before the outer
		// call returns.
		chkOffLine
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Intent intentProxy = new Intent(TabSetting.this,
								PlayerService.class);
						if (isChecked) {
							if (!Utility.getSDCanWrite()) {
								Utility.showToast(TabSetting.this,
										"当前SD卡不可用，无法启用离线模式", Toast.LENGTH_LONG);
								buttonView.setChecked(false);
								return;
							}
							intentProxy.setAction("start_proxy");
						} else
							intentProxy.setAction("stop_proxy");
						// The setting is saved first, then the service gets either start_proxy or
						// stop_proxy.
						Utility.setEnableOffLine(TabSetting.this, isChecked);
						TabSetting.this.startService(intentProxy);
					}
				});

		chkAutoPlay
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Utility.setAutoPlay(TabSetting.this, isChecked);
					}
				});

		// The choice is saved, and if a player engine with a playlist exists, the live playlist is
		// switched too, so the current playback follows the new mode at once.
		rdoPlayModes
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup view, int checkId) {
						if (checkId == R.id.rdoRandom) {
							Utility.setRandPlayMode(TabSetting.this, true);
							if (app.getPlayerEngineInterface() != null
									&& app.getPlayerEngineInterface()
											.getPlaylist() != null)
								app.getPlayerEngineInterface().getPlaylist()
										.setRandomPlay(true);
						} else {
							Utility.setRandPlayMode(TabSetting.this, false);
							if (app.getPlayerEngineInterface() != null
									&& app.getPlayerEngineInterface()
											.getPlaylist() != null)
								app.getPlayerEngineInterface().getPlaylist()
										.setRandomPlay(false);
						}
					}
				});
		// Each radio id maps to the same index used in bindData; any other id changes nothing.
		rdoServers
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup view, int checkId) {
						switch (checkId) {
						case R.id.rdoMainServer:
							app.setMediaServerHost(arrMediaServerHostValue[0]);
							break;
						case R.id.rdoChinaNet:
							app.setMediaServerHost(arrMediaServerHostValue[1]);
							break;
						case R.id.rdoUnicom:
							app.setMediaServerHost(arrMediaServerHostValue[2]);
							break;
						}
					}
				});
		// Updates both the static Utility.debug that bindData reads back on resume and the
		// application's debug flag.
		chkDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Utility.debug = isChecked;
				app.setDebug(isChecked);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack: {
			// Example: a press at t=10000 shows the toast and sets exitTime=10000. A second press
			// at 11500 is 1500 ms later, which is within 2000, so confirmQuit runs. A second press
			// at 12500 is 2500 ms later, so the toast shows again and the time is reset.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Utility.showToast(this,
						getString(R.string.alert_message_agan_exit),
						Toast.LENGTH_SHORT);
				exitTime = System.currentTimeMillis();
			} else {
				Utility.confirmQuit(this);
			}
		}
			break;
		case R.id.btnBird:
			MobclickAgent.onEvent(this, "Recommend", "Recommend");
			// When Wind.showBird returns false, the AppsUnion activity opens instead.
			if (!Wind.showBird(this)) {
				Intent i = new Intent(TabSetting.this, AppsUnion.class);
				startActivity(i);
			}
			break;
		case R.id.pnlClearCache: {
			// Files are cleared only from the confirm button; the dialog has no cancel handler.
			Utility.showConfirmDialog(this,
					getString(R.string.alert_clear_files),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearCacheFiles();
						}
					}, null);
		}
			break;
		case R.id.pnlShare: {
			// 进入分享页面
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// An empty share text from Utility falls back to the setting_shareto_msg string
			// resource.
			String msg = Utility.getSmsTextt(TabSetting.this);
			if (msg.length() <= 0)
				msg = this.getString(R.string.setting_shareto_msg);
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(Intent.createChooser(shareIntent, "选择分享"));
			MobclickAgent.onEvent(this, "Share", "Share");
		}
			break;
		case R.id.pnlVersion:
			this.checkUpdate();
			MobclickAgent.onEvent(this, "CheckUpdate", "CheckUpdate");
			break;
		case R.id.pnlAbout:
			MobclickAgent.onEvent(this, "Aboutus", "Aboutus");
			// The about page opens only when a URL is stored; with an empty one the click does
			// nothing beyond the event log.
			if (Utility.getAboutAus(this).length() > 0)
				startActivity(new Intent(this, WebBrower.class).putExtra("url", Utility.getAboutAus(this)).putExtra("Title", getString(R.string.setting_about)));
			break;
		default:
			break;
		}
	}

	/**
	 * After deletion, BindFileSize rereads the folder so the label drops. An IOException shows its
	 * message as a long toast, and the label keeps its old value.
	 */
	private void clearCacheFiles() {
		try {
			FileUtils.clearFiles(Utility.APP_DIR);
			BindFileSize();
			Utility.showToast(this, R.string.alert_clear_files_success,
					Toast.LENGTH_SHORT);
		} catch (IOException e) {
			e.printStackTrace();
			Utility.showToast(this, e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Returning true for the back key consumes it, so the default handling does not finish the
	 * activity; all other keys go to the superclass.
	 */
	@Override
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
	 * A task that is still RUNNING blocks a new check. A finished one is replaced, since an
	 * AsyncTask instance can only be executed once.
	 */
	private void checkUpdate() {
		if (asyncTaskRequest != null
				&& asyncTaskRequest.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.showToast(this, R.string.Setting_version_updateing,
					Toast.LENGTH_LONG);
		} else {
			asyncTaskRequest = new AsyncTaskCheckVersion();
			// The wait dialog is shown before execute; AsyncTaskCheckVersion dismisses it in
			// onPostExecute when the task runs in the foreground.
			Utility.showWaitDialog(this, R.string.alert_wait, asyncTaskRequest);
			DisplayMetrics metric = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metric); // 或getWidth()和getHeight()
			int widthPixels = metric.widthPixels;
			int heightPixels = metric.heightPixels;

			// Builds a JSON-like string by concatenation with keys V, TI, CN, DI and SV; the
			// values are inserted without JSON escaping. Example: version code 12 and version
			// "1.2" give "V":"12,1.2", and TI wraps the handset info in square brackets.
			String userparam = "{" + "\"V\":\""
					+ (app.getVersionCode() + "," + app.getVersion()) + "\", "
					+ "\"TI\":\""
					+ ("[" + Utility.getHandSetInfo(this, widthPixels, heightPixels) + "]") + "\","
					+ "\"CN\":\"" + Utility.getChannelName(this) + "\","
					+ "\"DI\":\"" + Utility.getCombinedDeviceId(this) + "\","
					+ "\"SV\":\"" + Utility.getSettingValue(this) + "\""
					+ "}";

			// only send the device info when it changed since the last check
			String lastuserparam = Utility.getUserParam(this);
			// An unchanged string is sent as empty. A changed one is stored before the request
			// runs, so it counts as sent whatever the outcome, and the next identical check sends
			// nothing.
			if (lastuserparam.equals(userparam))
				userparam = "";
			else {
				Utility.setUserParam(this, userparam);
			}
			// The info value is escaped with Utility.escape because it is passed as a request
			// argument.
			RequestPacket request = new RequestPacket();
			request.action = "CheckVersion";
			request.addArgument("ver=" + app.getVersionCode());
			request.addArgument("arg0=0");
			request.addArgument("deviceid=" + app.getDeviceId_2());
			request.addArgument("info=" + Utility.escape(userparam));
			// The argument order must match the casts in doInBackground: RequestPacket, Activity,
			// Boolean. false marks a foreground check, which shows toasts and closes the wait
			// dialog.
			asyncTaskRequest.execute(request, this, false);
		}
	}

	/**
	 * An empty stored string leaves the container as the layout set it. Otherwise MainTitle and a
	 * SubMenu array of items with Name, Info, Url and Id are read. Only a ParseException is
	 * caught.
	 */
	void BindMenu() {
		String menujson = Utility.getMenuList(this);
		if (menujson.length() > 0) {
			LinearLayoutMenu.setVisibility(View.VISIBLE);

			try {
				JSONObject obj = (JSONObject) new JSONParser().parse(menujson);

				// Rebuilds the seen-id list keeping only ids still in the menu. E.g. a stored
				// "3,7," with menu ids 3 and 5 becomes "3,", so id 7 is dropped.
				String showids = "";
				String MainTitle = obj.get("MainTitle").toString();
				JSONArray SubMenu = (JSONArray) obj.get("SubMenu");
				List<Menu> menulist = new ArrayList<Menu>();
				for (int i = 0; i < SubMenu.size(); i++) {
					JSONObject menu = (JSONObject) SubMenu.get(i);
					Menu m = new Menu();
					m.Name = menu.get("Name").toString();
					m.Info = menu.get("Info").toString();
					m.Url = menu.get("Url").toString();
					m.Id = menu.get("Id").toString();
					menulist.add(m);
					if (Utility.getShowNewsIco(this).indexOf(m.Id + ",") >= 0) {
						showids += m.Id + ",";
					}
				}
				Utility.setShowNewsIco(this, showids);
				AddMenu(MainTitle, menulist);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds a title TextView and then a panel to LinearLayoutMenu, and fills the panel with one row
	 * per item.
	 */
	private void AddMenu(String MainTitle, List<Menu> SubMenu) {
		LinearLayout parent = LinearLayoutMenu;

		TextView textViewTitle = new TextView(this);
		ViewGroup.LayoutParams layoutParamsTitle = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textViewTitle.setLayoutParams(layoutParamsTitle);
		textViewTitle.setTextColor(Color.parseColor("#673401"));
		textViewTitle.setText(MainTitle);
		textViewTitle.setTextSize(20f);

		// These LinearLayout params, with weight 1 and a top margin, replace the generic ones set
		// above, since the parent is a LinearLayout.
		LinearLayout.LayoutParams layoutParamsTitle1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		layoutParamsTitle1.topMargin = 10;
		textViewTitle.setLayoutParams(layoutParamsTitle1);
		textViewTitle.setPadding(5, 5, 5, 5);
		parent.addView(textViewTitle);

		LinearLayout linerSubMenu = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 5;
		linerSubMenu.setOrientation(LinearLayout.VERTICAL);
		linerSubMenu.setBackgroundResource(R.drawable.bg_panel);
		linerSubMenu.setLayoutParams(layoutParams);
		linerSubMenu.setPadding(0, 10, 0, 15);
		parent.addView(linerSubMenu);

		if (SubMenu.size() > 0) {

			// Only the last item is added without a separator; with three items, lines follow the
			// first and second only.
			int i = 0;
			for (Menu s : SubMenu) {
				if (i == SubMenu.size() - 1)
					AddSubMenu(linerSubMenu, s, false);
				else
					AddSubMenu(linerSubMenu, s, true);
				i++;
			}
		}
	}

	/**
	 * Builds one clickable row holding a title line and an info line. A "new" icon is added only
	 * while the item's id is absent from the seen list, and it is tagged with the id so the click
	 * handler can find it.
	 */
	private void AddSubMenu(LinearLayout linearLayout, Menu menu,
			boolean isAddLine) {
		final String URL = menu.Url;

		final LinearLayout linerSubMenu1 = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams1.leftMargin = 5;
		layoutParams1.rightMargin = 5;
		linerSubMenu1.setOrientation(LinearLayout.VERTICAL);
		linerSubMenu1.setBackgroundResource(R.drawable.bg_list_item);
		linerSubMenu1.setClickable(true);
		linerSubMenu1.setFocusable(true);
		linerSubMenu1.setLayoutParams(layoutParams1);
		linerSubMenu1.setPadding(15, 20, 15, 10);
		final String id = menu.Id;
		linerSubMenu1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click on an unseen item appends "id," to the seen list and hides its
				// tagged icon; every click then opens WebBrower with the item's URL.
				if (Utility.getShowNewsIco(TabSetting.this).indexOf(id + ",") < 0) {
					Utility.setShowNewsIco(TabSetting.this,
							Utility.getShowNewsIco(TabSetting.this) + id
									+ ",");
					ImageView btnNewIco = (ImageView) linerSubMenu1
							.findViewWithTag(id);
					btnNewIco.setVisibility(View.GONE);
				}
				Intent intent = new Intent(TabSetting.this, WebBrower.class);
				intent.putExtra("url", URL);
				startActivity(intent);
			}
		});
		linearLayout.addView(linerSubMenu1);

		LinearLayout linerTitle = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linerTitle.setGravity(Gravity.CENTER_VERTICAL);
		linerTitle.setOrientation(LinearLayout.HORIZONTAL);
		linerTitle.setLayoutParams(layoutParams2);
		linerSubMenu1.addView(linerTitle);

		TextView textMenuTitle = new TextView(this);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textMenuTitle.setLayoutParams(layoutParams3);
		textMenuTitle.setText(menu.Name);
		textMenuTitle.setTextAppearance(TabSetting.this,
				android.R.style.TextAppearance_Medium);
		linerTitle.addView(textMenuTitle);
		if (Utility.getShowNewsIco(this).indexOf(menu.Id + ",") < 0) {
			ImageView btnNewIco = new ImageView(this);
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			l.leftMargin = 10;
			btnNewIco.setScaleType(ImageView.ScaleType.CENTER_CROP);
			btnNewIco.setLayoutParams(l);
			btnNewIco.setTag(menu.Id);
			btnNewIco.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.icon_new_b));
			linerTitle.addView(btnNewIco);
		}
		TextView textInfo = new TextView(this);
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		layoutParams4.topMargin = 5;
		textInfo.setLayoutParams(layoutParams4);
		textInfo.setText(menu.Info);
		textInfo.setTextSize(12f);
		textInfo.setTextColor(Color.parseColor("#c2c2c2"));
		linerSubMenu1.addView(textInfo);

		// The 2-pixel separator goes into the outer panel after the row, not inside the row.
		if (isAddLine) {
			LinearLayout line = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParamsLine = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 2);
			layoutParamsLine.leftMargin = 2;
			layoutParamsLine.rightMargin = 2;
			line.setBackgroundColor(Color.parseColor("#E0CCB3"));
			line.setLayoutParams(layoutParamsLine);
			linearLayout.addView(line);
		}
	}

	/**
	 * 取得文件夹大小
	 * 
	 * @param file
	 * @return 大小(MB)
	 * @throws Exception
	 */
	public static double getFolderSize(File file) throws Exception {
		// Subfolder results come back in MB, so they are multiplied by 1048576 to bytes before
		// summing, and the total is divided once. Example: a 524288-byte file plus a subfolder
		// holding 1048576 bytes gives 524288 + 1.0 × 1048576 = 1572864 bytes, which is 1.5 MB.
		double size = 0;
		// If listFiles returns null, the length access below throws, and the exception reaches the
		// caller; BindFileSize catches it.
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			// 如果下面还有文件
			if (fileList[i].isDirectory()) {
				size = size + getFolderSize(fileList[i]) * 1048576;
			} else {
				size = size + fileList[i].length();
			}
		}
		return size / 1048576;
	}

	/**
	 * Checks the server for a new version. context and inBackground are taken from the execute
	 * arguments in doInBackground and read later in onPostExecute. inBackground true suppresses
	 * toasts and leaves the wait dialog alone.
	 */
	public class AsyncTaskCheckVersion extends
			AsyncTask<Object, Void, ResponsePacket> {
		private Activity context = null;
		private Boolean inBackground = false;

		@Override
		protected ResponsePacket doInBackground(Object... args) {
			RequestPacket request = (RequestPacket) args[0];
			context = (Activity) args[1];
			inBackground = (Boolean) args[2];
			final ResponsePacket response = new ResponsePacket();
			// The shared final response is returned after server.request returns, carrying
			// whatever the handler wrote into it.
			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(request, new ResponseHandler() {

				@Override
				public void onReceive(Object source, RequestPacket request,
						String xml) {
					// A non-null result from ResponseError.parseJson means the body describes an
					// error; only when it is null is the raw body kept as ResponseHTML.
					response.Error = ResponseError.parseJson(xml);
					if (response.Error == null)
						response.ResponseHTML = xml;
				}

				@Override
				public void onError(Object source, RequestPacket request,
						Exception ex) {
					response.Error = new ResponseError();
					// Only an exception whose class is exactly ServerException counts as a server
					// error; every other exception, subclasses included, is reported as a network
					// error. The message uses the context set from args[1].
					if (ex.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = context
								.getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = context
								.getString(R.string.error_NetWorkErr);
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket result) {
			if (result.Error != null) {
				if (!inBackground)
					Utility.showToast(context, result.Error.Message,
							Toast.LENGTH_LONG);
			} else {
				final String json = result.ResponseHTML;
				// The literal "updated" means the app is current. Anything else marks an update as
				// available before parsing, so the flag stays "true" even if the parse fails.
				if (!json.equals("updated")) {
					Utility.setUpdated(context, "true");
					try {
						JSONObject obj = (JSONObject) new JSONParser()
								.parse(json);
						final JSONObject update = obj;
						boolean necessary = false;
						// Necessary is optional and defaults to false; Boolean.parseBoolean yields
						// true only for "true" in any letter case.
						if (update.get("Necessary") != null)
							necessary = Boolean.parseBoolean(update.get(
									"Necessary").toString());
						final boolean _necessary = necessary;
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(context)
								.setTitle(context
										.getString(R.string.Setting_version_foundnew))
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											public void onCancel(
													DialogInterface arg0) {
												// Cancelling the dialog of a mandatory update exits
												// the client; for an optional one it just closes.
												if (_necessary) {
													arg0.dismiss();
													Utility.exitClient(context);
												}
											}
										})
								.setMessage(
										StringUtils.format(context
												.getString(R.string.Setting_version_updatelog),
												update.get("VersionName"),
												update.get("UpdateLog")))
								.setPositiveButton(
										context.getString(R.string.btn_updatenow),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The download needs a writable SD card. Without
												// one, a toast is shown, and a mandatory update also
												// exits the client. The event is logged on both
												// paths.
												if (Utility.getSDCanWrite()) {
													dialog.dismiss();
													AsyncTaskDownload task = new AsyncTaskDownload();
													if (task != null)
														task.execute((String) update
																.get("Download"));
												} else {
													Toast.makeText(context,
															R.string.error_SDCardInvalid,
															Toast.LENGTH_LONG)
															.show();
													if (_necessary) {
														dialog.dismiss();
														Utility.exitClient(context);
													}
												}
												MobclickAgent.onEvent(context,
														"Confirmupdate",
														"Confirmupdate");
											}
										});
						// The ignore button exists only for optional updates. It stores
						// VersionCode as an int under IgnoreUpdate in the default shared
						// preferences.
						if (!necessary)
							builder.setNeutralButton(
									context.getString(R.string.btn_ignore),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											SharedPreferences preferences = PreferenceManager
													.getDefaultSharedPreferences(context);
											SharedPreferences.Editor editor = preferences.edit();
											editor.putInt(
													"IgnoreUpdate",
													Integer.parseInt(update
															.get("VersionCode")
															.toString()));
											editor.commit();
											dialog.dismiss();
											Toast.makeText(
													context,
													R.string.Setting_version_waitnext,
													Toast.LENGTH_LONG).show();
										}
									});
						builder.create().show();
					} catch (Exception ex) {
						Utility.printStackTrace(ex);
						if (!inBackground)
							Toast.makeText(context, R.string.error_ActionErr,
									Toast.LENGTH_LONG).show();
					}
				} else {
					if (!inBackground)
						Toast.makeText(context,
								R.string.Setting_version_updated,
								Toast.LENGTH_LONG).show();
					// Resetting the flag to "false" makes initView hide btnNewIco the next time
					// the screen is created.
					Utility.setUpdated(context, "false");
				}
			}
			// The wait dialog is closed on every outcome of a foreground check.
			if (!inBackground)
				Utility.cancelWaitDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Downloads the update package into the app folder. The result code from HttpDownloader lands
	 * in msg.arg1, and onPostExecute treats 1 as success.
	 */
	class AsyncTaskDownload extends AsyncTask<String, Void, Message> {
		@Override
		protected Message doInBackground(String... args) {
			String URL = args[0];
			File dir = new File(Utility.APP_DIR);
			// mkdir creates only the last folder level, so the parent of APP_DIR must already
			// exist.
			if (!dir.exists())
				dir.mkdir();
			Utility.cancelWaitDialog();
			Message msg = new Message();
			HttpDownloader downloader = new HttpDownloader();
			msg.arg2 = 200;
			// If downLoadfile throws an IOException, arg1 keeps the Message default of 0, which
			// onPostExecute reports as a failure.
			try {
				int result = downloader.downLoadfile(TabSetting.this, URL,
						"babystory/", getResources().getString(R.string.app_name)
								+ ".apk", getResources().getString(
								R.string.app_name));
				msg.arg1 = result;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			// A cancelled task returns early without closing the dialog or showing any toast.
			if (isCancelled()) {
				Utility.println(toString() + " had call cancel.");
				return;
			}
			final int resultCode = result.arg1;
			Utility.cancelWaitDialog();
			if (resultCode != 1)
				Utility.showToast(TabSetting.this, R.string.Setting_version_update_fail, Toast.LENGTH_LONG);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
