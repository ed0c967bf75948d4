/*
 * Tests TabSetting, with each test building a fresh activity through setting() and tapping views
 * by id. The screen reads state the app stores elsewhere: the server menu and SMS text, play
 * preferences, offline mode, files in APP_DIR and the version check. Side effects are checked
 * through started activities and services, preferences and files on disk. PlayerService is created
 * and fed by hand where playback or the proxy must react. nextService() and versionDialog()
 * consume queued intents and wait for dialogs, so their order matters.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmefen.android.babystory.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.util.Utility;

public class TabSettingTest extends StandIns {
	private StoryApplication app() {
		return StoryApplication.getInstance();
	}

	private TabSetting setting() {
		return Robolectric.buildActivity(TabSetting.class).setup().get();
	}

	private void tap(TabSetting s, int id) {
		s.findViewById(id).performClick();
	}

	/**
	 * Intents skipped on the way are consumed; returns null when no queued service has the action.
	 */
	private Intent nextService(String action) {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null && !action.equals(i.getAction())) {
		}
		return i;
	}

	/**
	 * Checking the title makes the wait ignore older dialogs that are still the latest.
	 */
	private AlertDialog versionDialog(TabSetting s) {
		tap(s, R.id.pnlVersion);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(s.getString(R.string.Setting_version_foundnew)));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void serverMenuShowsNewMarksOpensWebBrowerAndShareSendsTheSmsText() {
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		// Opening MainTabs with TabPlaying leads to the menu list and SMS text being stored;
		// TabSetting is built only after both are non-empty.
		waitFor(() -> Utility.getMenuList(app()).length() > 0 && Utility.getSmsTextt(app()).length() > 0);
		TabSetting s = setting();
		ViewGroup menu = s.findViewById(R.id.LinearLayoutMenu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The tag sits on an entry's new mark. The mark's parent holds the label at index 0, and
		// its grandparent is the clickable row.
		View mark = menu.findViewWithTag("m1");
		assertEquals("育儿百科", ((TextView) ((ViewGroup) mark.getParent()).getChildAt(0)).getText());
		((View) mark.getParent().getParent()).performClick();
		Intent web = shadowOf(s).getNextStartedActivity();
		assertEquals(WebBrower.class.getName(), web.getComponent().getClassName());
		assertEquals("http://" + story.host() + "/page/baike.html", web.getStringExtra("url"));
		// Opening an entry hides its mark at once; the rebuilt screen shows m1 stays gone while
		// the unopened m2 keeps its mark.
		assertEquals(View.GONE, mark.getVisibility());
		s = setting();
		menu = s.findViewById(R.id.LinearLayoutMenu);
		assertNull(menu.findViewWithTag("m1"));
		assertNotNull(menu.findViewWithTag("m2"));
		tap(s, R.id.pnlShare);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我在用宝宝故事，给孩子听故事真方便！", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playSettingsAreKeptAndThePlaylistAndStreamFollowThem() {
		Playlist pl = new Playlist();
		for (int id = 101; id <= 103; id++) {
			MediaEntity m = new MediaEntity();
			m.id = id;
			m.url = "http://media.host.example/story/" + id + ".mp3";
			pl.addPlayMedia(m);
		}
		pl.select(2);
		app().getPlayerEngineInterface().openPlaylist(pl);
		TabSetting s = setting();
		tap(s, R.id.chkAutoPlay);
		assertTrue(Utility.getAutoPlay(app()));
		tap(s, R.id.rdoRandom);
		assertTrue(Utility.getRandPlayMode(app()));
		// Index 2 is the last of three tracks. In random mode selectNext still succeeds there, but
		// in sequence mode it fails.
		assertTrue(pl.selectNext());
		pl.select(2);
		tap(s, R.id.rdoSequence);
		assertFalse(Utility.getRandPlayMode(app()) || pl.selectNext());
		// Deleting the log before each print means its existence shows whether that print wrote,
		// and debug mode decides that.
		File log = new File(Utility.APP_DIR + "debug.log");
		log.getParentFile().mkdirs();
		tap(s, R.id.chkDebug);
		assertTrue(app().isDebug());
		log.delete();
		Utility.println("on");
		assertTrue(log.exists());
		tap(s, R.id.chkDebug);
		log.delete();
		Utility.println("off");
		assertFalse(app().isDebug() || log.exists());

		// The selected track is id 103, stored with another host; after choosing this line, the
		// player's data source uses ct.stream.example.
		tap(s, R.id.rdoChinaNet);
		assertEquals("ct.stream.example", app().getMediaServerHost());
		String url = "http://ct.stream.example/story/103.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		PlayerService svc = Robolectric.buildService(PlayerService.class).create().get();
		app().getPlayerEngineInterface().play();
		MediaPlayer mp = ReflectionHelpers.getField(ReflectionHelpers.getField(svc, "mPlayerEngine"), "mMediaPlayer");
		assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
		svc.onDestroy();
	}

	@Test
	public void offlineModeStartsAndStopsTheProxyOnlyWithTheSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlayerService svc = Robolectric.buildService(PlayerService.class).create().get();
		TabSetting s = setting();
		tap(s, R.id.chkOffLine);
		// The checkbox only queues start_proxy; the test delivers it to the service it built by
		// hand.
		svc.onStartCommand(nextService("start_proxy"), 0, 1);
		assertTrue(app().getPlayerEngineInterface().useProxy());
		tap(s, R.id.chkOffLine);
		svc.onStartCommand(nextService("stop_proxy"), 0, 1);
		assertFalse(app().getPlayerEngineInterface().useProxy() || Utility.getEnableOffLine(app()));
		// With the card removed, enabling offline mode is refused with a toast, the setting stays
		// off and no start_proxy is queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(s, R.id.chkOffLine);
		assertEquals("当前SD卡不可用，无法启用离线模式", ShadowToast.getTextOfLatestToast());
		assertFalse(Utility.getEnableOffLine(app()) || nextService("start_proxy") != null);
		svc.onDestroy();
	}

	@Test
	public void clearOfflineFilesIsConfirmedFirstAndShareFallsBackToTheDefaultText() throws Exception {
		File dir = new File(Utility.APP_DIR);
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		File mp3 = new File(dir, "101.mp3");
		// 1048576 * 3 / 2 bytes is 1.5 MB, which the label shows as "1.5MB"; after clearing it
		// reads "0MB".
		Files.write(mp3.toPath(), new byte[1048576 * 3 / 2]);
		TabSetting s = setting();
		TextView label = s.findViewById(R.id.TextView13);
		assertEquals("清空离线文件(1.5MB)", label.getText().toString());
		tap(s, R.id.pnlClearCache);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.alert_clear_files), shadowOf(confirm).getMessage());
		// The file must survive until the dialog is confirmed.
		assertTrue(mp3.exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !mp3.exists());
		assertEquals(s.getString(R.string.alert_clear_files_success), ShadowToast.getTextOfLatestToast());
		assertEquals("清空离线文件(0MB)", label.getText().toString());
		tap(s, R.id.pnlShare);
		// The share text falls back to setting_shareto_msg here, unlike the server text in the
		// menu test.
		Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(s.getString(R.string.setting_shareto_msg), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ignoredVersionIsNotOfferedByMainTabsAgain() {
		// Clears any ignored version so the version dialog is offered and the new icon starts
		// hidden.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("IgnoreUpdate").commit();
		TabSetting s = setting();
		assertEquals(View.GONE, s.findViewById(R.id.btnNewIco).getVisibility());
		AlertDialog dialog = versionDialog(s);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.1"));
		// The neutral button ignores this version. TabSetting then shows the new icon, and a later
		// MainTabs checks again (its CheckVersion request carries ver "1011") without offering a
		// new dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> s.getString(R.string.Setting_version_waitnext).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, setting().findViewById(R.id.btnNewIco).getVisibility());
		Robolectric.buildActivity(MainTabs.class).setup();
		waitFor(() -> Utility.getUpdated(app()).equals("false"));
		Map<String, String> last = story.requests("CheckVersion").get(1);
		assertEquals("1011", last.get("ver"));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateDownloadsTheApkWithItsProgressNotification() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabSetting s = setting();
		versionDialog(s).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda hand the install intent out of the wait.
		waitFor(() -> (install[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "babystory/" + s.getString(R.string.app_name) + ".apk");
		// The finished apk lands under babystory/ on external storage, named after app_name, with
		// 65536 bytes.
		assertEquals(65536, apk.length());
		NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(Utility.DOWNLOAD_NOTIFYID));
	}

	@Test
	public void withoutANewerVersionTheLatestToastShowsAndAboutOpensTheAboutPage() {
		// With versionCode 1011 installed, the check finds nothing newer and shows the up-to-date
		// toast.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 1011;
		TabSetting s = setting();
		tap(s, R.id.pnlVersion);
		waitFor(() -> s.getString(R.string.Setting_version_updated).equals(ShadowToast.getTextOfLatestToast()));
		// setAboutAus stores the page that the About panel then opens in WebBrower.
		Utility.setAboutAus(s, "http://" + story.host() + "/page/about.html");
		tap(s, R.id.pnlAbout);
		assertEquals("http://" + story.host() + "/page/about.html", shadowOf(s).getNextStartedActivity().getStringExtra("url"));
	}
}
