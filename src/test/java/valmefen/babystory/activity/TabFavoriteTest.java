/*
 * Tests the favorites tab: listing and removing favorites, playing from them, and the download
 * queue behind each row. open() writes favorites to playlist 1 and opens TabFavorite inside
 * MainTabs. deliver() hands every DownloadService intent to one service controller, so queued and
 * running downloads share state across calls. setUp and tearDown reset APP_DIR and the static
 * download limits, which otherwise carry over from one test to the next. The tests depend on the
 * order of clicks, deliveries and waits, because the service acts only on delivered intents.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valmefen.android.babystory.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.sqlite.DBPlayList;
import valmefen.babystory.util.Utility;

public class TabFavoriteTest extends StandIns {
	private StoryApplication app;
	private MainTabs tabs;
	private ListView list;
	private ServiceController<DownloadService> service;

	/**
	 * Empties APP_DIR so file checks see only this test's downloads, and sets the peak range to
	 * 0..0, which one test widens later.
	 */
	@Before
	public void setUp() {
		app = StoryApplication.getInstance();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Utility.APP_DIR);
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		StoryApplication.FastigiumRangeBegin = 0;
		StoryApplication.FastigiumRangeEnd = 0;
	}

	/**
	 * Destroys the service deliver() created, or a fresh one when none was built, and restores the
	 * static limits the tests change.
	 */
	@After
	public void tearDown() {
		(service != null ? service : Robolectric.buildService(DownloadService.class).create()).destroy();
		StoryApplication.FreeDownloadOnDay = 10;
		StoryApplication.FastigiumRangeBegin = 19;
		StoryApplication.FastigiumRangeEnd = 22;
	}

	/**
	 * Each id becomes a favorite titled "s" plus the id with an mp3 URL. Setting the parent lets
	 * TabFavorite switch MainTabs to the playing tab.
	 */
	private void open(int... ids) {
		List<MediaEntity> l = new ArrayList<>();
		for (int id : ids) {
			MediaEntity m = new MediaEntity();
			m.id = id;
			m.title = "s" + id;
			m.format = "mp3";
			m.url = "http://media.host.example/story/" + id + ".mp3";
			l.add(m);
		}
		new DBPlayList(app).addtoPlayList(1, l);
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		TabFavorite f = startChild(tabs, TabFavorite.class, new Intent(tabs, TabFavorite.class));
		shadowOf(f).setParent(tabs);
		list = f.findViewById(R.id.listView1);
	}

	/**
	 * Reads on-screen child views, so pos counts laid-out rows; getChildAt returns null for a
	 * missing row and view() would then throw.
	 */
	private View view(int pos, int id) {
		return list.getChildAt(pos).findViewById(id);
	}

	private boolean shown(int pos, int id) {
		return list.getChildAt(pos) != null && view(pos, id).getVisibility() == View.VISIBLE;
	}

	/** Delivers the intents the app sent to DownloadService to one running service; returns their count. */
	private int deliver() {
		// Idling first lets posted click handlers send their intents before the queue is drained;
		// start ids rise 1, 2, … within one call.
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(DownloadService.class.getName())) {
				service = service != null ? service : Robolectric.buildService(DownloadService.class, i).create();
				service.withIntent(i).startCommand(0, ++n);
			}
		}
		return n;
	}

	/**
	 * Returns "" when no dialog is showing, so asserting "" means no confirmation was asked.
	 */
	private String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : "";
	}

	private File file(int id) {
		return new File(Utility.APP_DIR + id + ".mp3");
	}

	@Test
	public void favoritesAreListedTheHeartRemovesOnePickingOnePlaysTheFavorites() {
		open(101, 102, 103);
		// Rows follow the stored order, so row 1 holds id 102 ("s102").
		assertEquals("s102", ((android.widget.TextView) view(1, R.id.labTitle)).getText().toString());
		view(1, R.id.btnLove).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, new DBPlayList(app).getPlayListDetail(1).size());
		assertFalse(app.isFavorite(102));

		// After 102 is removed, item 1 is 103, and playing it loads the two remaining favorites
		// under CATEGORY_FAVORITE.
		shadowOf(list).performItemClick(1);
		assertEquals("playing", tabs.getTabHost().getCurrentTabTag());
		Playlist pl = app.getPlaylist();
		assertEquals(2, pl.size());
		assertEquals(103, pl.getSelectedTrack().id);
		assertEquals(StoryApplication.CATEGORY_FAVORITE, app.getPlayingCategory());
		Intent i;
		// Skips other service intents until the play one; a missing play intent leaves i null and
		// the next line fails.
		while ((i = shadowOf(app).getNextStartedService()) != null && !"play".equals(i.getAction())) {
		}
		assertEquals(PlayerService.class.getName(), i.getComponent().getClassName());
		view(0, R.id.btnLove).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Removing the last favorite hides the list and shows the empty label.
		view(0, R.id.btnLove).performClick();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.labNothing).getVisibility());
	}

	@Test
	public void aDownloadShowsItsProgressAndEndsInAppDirShownAsDone() throws Exception {
		// The media delay keeps the transfer slow enough to catch a progress value strictly
		// between 0 and max.
		story.setMediaDelay(50);
		open(101, 103);
		view(0, R.id.btnDownload).performClick();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Intent add = started.get(started.size() - 1);
		assertEquals("add", add.getAction());
		// The request URL carries the story server's host, not the host stored with the favorite.
		assertEquals("http://" + story.host() + "/story/101.mp3", add.getStringExtra("Url"));
		view(1, R.id.btnDownload).performClick(); // added before the first has begun: it waits its turn
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.execute(() -> { // another request still holds the AsyncTask thread
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// Both add intents reach the one service before either download can start, because the
		// latch is still closed.
		assertEquals(2, deliver());
		busy.countDown();
		ProgressBar bar = (ProgressBar) view(0, R.id.prsDownload);
		waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < bar.getMax() && bar.isShown());
		waitFor(() -> shown(0, R.id.btnDone) && shown(1, R.id.btnDone));
		assertFalse(shown(0, R.id.prsDownload));
		// The finished file must match the server's bytes exactly and sit under APP_DIR as id.mp3.
		assertArrayEquals(story.storyBytes(101), Files.readAllBytes(file(101).toPath()));
		assertEquals(2, app.getDownloadCount());
	}

	@Test
	public void cancelRemovesAQueuedDownloadAndStopsTheRunningOneAfterAsking() throws Exception {
		story.setMediaDelay(400);
		open(101, 103);
		view(0, R.id.btnDownload).performClick();
		deliver();
		waitFor(() -> ((ProgressBar) view(0, R.id.prsDownload)).getProgress() > 0);
		view(1, R.id.btnDownload).performClick();
		deliver();
		waitFor(() -> shown(1, R.id.btnCancel) && shown(1, R.id.prsDownload));
		// A queued download is cancelled without a confirmation dialog.
		view(1, R.id.btnCancel).performClick();
		assertEquals("", dialogMessage());
		deliver();
		waitFor(() -> shown(1, R.id.btnDownload));

		view(1, R.id.btnDownload).performClick();
		deliver();
		// Cancelling the running download asks first; confirming stops it and leaves only a .dwl
		// file shorter than the story, with no finished mp3.
		view(0, R.id.btnCancel).performClick();
		assertEquals(app.getString(R.string.alert_cancel_download), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		deliver();
		waitFor(() -> shown(0, R.id.btnDownload));
		// the queued story runs once the stopped one has let go of the transfer
		story.setMediaDelay(0);
		waitFor(() -> shown(1, R.id.btnDone));
		assertFalse(file(101).exists());
		assertTrue(new File(Utility.APP_DIR + "101.mp3.dwl").length() < story.storyBytes(101).length);
	}

	@Test
	public void theDayLimitCancelsAllAndRefusesMoreDownloadsAndPeakHoursRefuseAny() {
		// With a daily limit of one, story 103 finishes while 101 has begun. The limit dialog then
		// appears, and one further intent puts 101 and 102 back to their download buttons.
		StoryApplication.FreeDownloadOnDay = 1;
		story.setMediaDelay(200);
		open(103, 101, 102);
		view(0, R.id.btnDownload).performClick();
		deliver();
		waitFor(() -> ((ProgressBar) view(0, R.id.prsDownload)).getProgress() > 0);
		view(1, R.id.btnDownload).performClick();
		view(2, R.id.btnDownload).performClick();
		deliver();
		String limit = app.getString(R.string.alert_download_restricted, 1);
		waitFor(() -> dialogMessage().equals(limit));
		waitFor(() -> ((ProgressBar) view(1, R.id.prsDownload)).getProgress() > 0);
		assertEquals(1, deliver());
		waitFor(() -> shown(1, R.id.btnDownload) && shown(2, R.id.btnDownload));
		assertTrue(file(103).exists());
		assertFalse(file(101).exists());
		assertFalse(file(102).exists());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Once the limit is reached, a new request is refused by the same dialog before any
		// service is started.
		view(1, R.id.btnDownload).performClick();
		assertEquals(limit, dialogMessage());
		// A range of 0 to 24 covers every hour, so the peak-hour message wins and no service
		// intent is sent.
		StoryApplication.FastigiumRangeEnd = 24;
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		view(1, R.id.btnDownload).performClick();
		assertEquals("0点至24点是网络高峰期，暂停下载，请在其他时间下载。", dialogMessage());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
