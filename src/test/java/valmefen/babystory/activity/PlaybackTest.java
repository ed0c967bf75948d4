/*
 * Robolectric tests that drive TabPlaying and check the PlayerService behind it, against the local
 * story server. deliver builds the service on the first started intent and passes later intents to
 * its onStartCommand. The MediaPlayer is read reflectively from the service's engine, and its
 * shadow reports data source and state. Every id in HOT is registered as five-second media, so
 * advancing the main looper plays a track to its end.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmefen.android.babystory.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import valmefen.babystory.StandIns;
import valmefen.babystory.player.StreamProxy;
import valmefen.babystory.util.Utility;

public class PlaybackTest extends StandIns {
	/**
	 * Story ids in playlist order; a playlist index is also an index into this array, which the
	 * random-play check relies on.
	 */
	static final int[] HOT = { 102, 201, 103, 203, 301, 101, 104, 202, 302 };
	PlayerService service;
	TabPlaying tab;

	@After
	public void stopService() {
		if (service != null) {
			service.onDestroy();
		}
		// Removes the file saved by the offline test, so later tests stream story 201 again.
		new File(Utility.APP_DIR + "201.mp3").delete();
	}

	String url(int id) {
		// Only story 302 is served as .wma; every other id is an .mp3 under /story/.
		return "http://" + story.host() + "/story/" + id + (id == 302 ? ".wma" : ".mp3");
	}

	void media(String path) {
		// MediaInfo(5000, 0) gives a 5000 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	void deliver() {
		Intent i;
		while ((i = shadowOf(tab.getApplication()).getNextStartedService()) != null) {
			if (service == null) {
				// The service is created once; later intents go to the same instance, as with a
				// running service.
				service = Robolectric.buildService(PlayerService.class, i).create().startCommand(0, 1).get();
			} else {
				service.onStartCommand(i, 0, 1);
			}
		}
	}

	MediaPlayer player() {
		// Null once the engine has released its player, which the stop checks depend on.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mPlayerEngine"), "mMediaPlayer");
	}

	/** Idles the player's time, then checks that the story id is the one playing. */
	void playing(long ms, Object source) {
		// Advances playback time first, then delivers any service intents the track end produced,
		// before reading the player.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		deliver();
		assertEquals(DataSource.toDataSource(source instanceof Integer ? url((Integer) source) : (String) source),
				shadowOf(player()).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
	}

	void open() {
		story.setOpenAD(0);
		for (int id : HOT) {
			media(url(id));
		}
		tab = Robolectric.buildActivity(TabPlaying.class).setup().get();
		// The tab starts the service itself; this loops until the engine has a player.
		waitFor(() -> { deliver(); return service != null && player() != null; });
		playing(0, 102);
	}

	void click(int id) {
		tab.findViewById(id).performClick();
	}

	void pick(int index) {
		ListView list = tab.findViewById(R.id.listView1);
		// Header rows come before the stories, so indexes are offset by the header count.
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + index);
	}

	String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	void seek(int seconds) {
		SeekBar bar = tab.findViewById(R.id.SeekBar01);
		bar.setProgress(seconds);
		// Setting progress alone does not seek; the tab seeks when the bar is released.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ShadowLooper.idleMainLooper();
	}

	int button() {
		// Play or pause state is read from the drawable the button background was created from.
		return shadowOf(tab.findViewById(R.id.btnPlayAndPause).getBackground()).getCreatedFromResId();
	}

	@Test
	public void playingTabDrivesThePlayerAndFollowsIt() {
		open();
		waitFor(() -> story.plays(102) == 1);
		assertEquals(R.drawable.btn_pause, button());
		// A wake lock is held while playing and released on pause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// At 3.5 s into the 5 s track, the labels read 00:03 of 00:05 and the seek bar counts
		// whole seconds.
		playing(3500, 102);
		assertEquals("00:03", text(R.id.labPlayedTime));
		assertEquals("00:05", text(R.id.labDurable));
		SeekBar bar = tab.findViewById(R.id.SeekBar01);
		assertEquals(3, bar.getProgress());
		assertEquals(5, bar.getMax());

		click(R.id.btnPlayAndPause);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
		assertEquals(R.drawable.btn_play, button());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		click(R.id.btnPlayAndPause);
		playing(0, 102);
		click(R.id.btnNext);
		playing(0, 201);
		click(R.id.btnPrev);
		playing(0, 102);
		seek(4);
		assertEquals(4, player().getCurrentPosition() / 1000);
		pick(2);
		playing(0, 103);
		// Resuming after a pause is not counted, so 102 counts twice: at open and after Prev.
		waitFor(() -> story.plays(103) == 1 && story.plays(201) == 1 && story.plays(102) == 2);
	}

	@Test
	public void trackEndMovesOnInSequenceAtRandomAndAsLoopSays() {
		open();
		// 5.5 s runs 102 past its end, so the next in sequence, 201, starts.
		playing(5500, 201);
		// Index 8 is 302, the last story.
		pick(8);
		playing(0, 302);
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		// With neither loop nor random mode on, the end of the last story stops playback and
		// releases the player.
		assertNull(player());
		assertEquals("00:00", text(R.id.labDurable));

		PreferenceManager.getDefaultSharedPreferences(tab).edit().putBoolean("LoopPlayMode", true).commit();
		click(R.id.btnPlayAndPause);
		playing(0, 302);
		// With LoopPlayMode on, the end of 302 wraps to the first story, 102.
		playing(5500, 102);

		PreferenceManager.getDefaultSharedPreferences(tab).edit().putBoolean("LoopPlayMode", false).putBoolean("RandPlayMode", true).commit();
		pick(8);
		playing(0, 302);
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		int index = StoryApplication.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedIndex();
		// Random mode moves to a story other than the one that just ended.
		assertNotEquals(8, index);
		playing(0, HOT[index]);
	}

	@Test
	public void failedTrackShowsErrorAndIsReportedAsFailed() {
		// Setting 203's data source throws, so the track fails before it starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url(203)), new IOException("gone"));
		open();
		pick(3);
		ShadowLooper.idleMainLooper();
		assertNull(player());
		assertEquals(tab.getString(R.string.error_play_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_play, button());
		waitFor(() -> story.failures(203) == 1);
		// A failed track is reported as a failure and never as a play.
		assertEquals(0, story.plays(203));
		// A 1000 ms preparation delay keeps 301 preparing while the error is raised.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(301)), new ShadowMediaPlayer.MediaInfo(5000, 1000));
		pick(4);
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		// The player must be released within two seconds of the error.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(player());
		waitFor(() -> story.failures(301) == 1);
		assertEquals(0, story.plays(301));
	}

	@Test
	public void offlineModeSavesTheStreamedStoryWhichThenPlaysFromItsFile() throws Exception {
		open();
		// getProxyUrl gives the local address on port 8169 that the engine plays in offline mode.
		String proxied = new StreamProxy(8169).getProxyUrl(url(201));
		String local = Utility.APP_DIR + "201.mp3";
		media(proxied);
		media(local);
		media(new StreamProxy(8169).getProxyUrl(url(103)));
		// Offline mode plus the start_proxy action make the next track play through the proxy.
		Utility.setEnableOffLine(tab, true);
		tab.startService(new Intent(tab, PlayerService.class).setAction("start_proxy"));
		deliver();
		click(R.id.btnNext);
		playing(0, proxied);
		story.setMediaDelay(5);
		try (InputStream in = new URL(proxied).openStream()) {
			// Reading the whole story through the proxy checks its bytes and lets the proxy finish
			// saving the file.
			assertArrayEquals(story.storyBytes(201), in.readAllBytes());
		}
		waitFor(() -> new File(local).exists());
		assertArrayEquals(story.storyBytes(201), Files.readAllBytes(new File(local).toPath()));

		click(R.id.btnNext);
		playing(0, new StreamProxy(8169).getProxyUrl(url(103)));
		ListView list = tab.findViewById(R.id.listView1);
		// Saved story 201 at row 1 gets the light duration color and unsaved row 4 the general
		// one; the category list must match.
		assertEquals(tab.getResources().getColor(R.color.list_item_durable_light), durable(list, 1));
		assertEquals(tab.getResources().getColor(R.color.list_item_durable_general), durable(list, 4));
		TabCategory category = Robolectric.buildActivity(TabCategory.class).setup().get();
		GridView grid = category.findViewById(R.id.gridView1);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		shadowOf(grid).performItemClick(1);
		ListView stories = category.findViewById(R.id.listView1);
		waitFor(() -> stories.getAdapter() != null && stories.getAdapter().getCount() > stories.getHeaderViewsCount());
		assertEquals(tab.getResources().getColor(R.color.list_item_durable_light), durable(stories, 0));
		assertEquals(tab.getResources().getColor(R.color.list_item_durable_general), durable(stories, 1));
		// Buffering is reported by hand at 40 percent, after which a seek to 4 s on the streamed
		// track must not reach 4 s.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player(), "mOnBufferingUpdateListener").onBufferingUpdate(player(), 40);
		seek(4);
		assertEquals(1, player().getCurrentPosition() / 1000);

		click(R.id.btnPrev);
		// Prev returns to 201, which now plays from its saved file instead of the proxy.
		playing(0, local);
		assertTrue(StoryApplication.getInstance().getPlayerEngineInterface().isPlayingLocal());
		seek(4);
		// The local file seeks to the requested second.
		assertEquals(4, player().getCurrentPosition() / 1000);

		tab.startService(new Intent(tab, PlayerService.class).setAction("stop_proxy"));
		deliver();
		// Binding 8169 again throws if the proxy still holds the port after stop_proxy.
		new ServerSocket(8169).close();
	}

	int durable(ListView list, int index) {
		// Builds the row afresh, offset past the headers, to read its duration text color.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
		return ((TextView) row.findViewById(R.id.labdurable)).getCurrentTextColor();
	}

	@Test
	public void sleepTimerStopsPlaybackAfterTheChosenMinutes() {
		open();
		click(R.id.btnSleep);
		SleepDialog dialog = (SleepDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.skbSleepMinute)).setProgress(2);
		dialog.findViewById(R.id.btnSleepOk).performClick();
		// The chosen two minutes are saved as the sleep setting.
		assertEquals(2, Utility.getSleepMinute(tab));
		Object timer = ReflectionHelpers.getStaticField(SleepDialog.class, "sleepTimer");
		// After the first manual timer update 102 is still playing; the second update stops
		// playback and releases the player.
		tick(timer);
		playing(0, 102);
		tick(timer);
		deliver();
		assertNull(player());
		assertEquals("00:00", text(R.id.labPlayedTime));

		click(R.id.btnSleep);
		dialog = (SleepDialog) ShadowDialog.getLatestDialog();
		// Reopening the dialog shows the saved minutes.
		assertEquals("2 分钟后停止播放", ((TextView) dialog.findViewById(R.id.labSleepMinute)).getText().toString());
	}

	void tick(Object timer) {
		// Calls the timer's onProgressUpdate reflectively with an empty argument array.
		ReflectionHelpers.callInstanceMethod(timer, "onProgressUpdate", ClassParameter.from(Void[].class, new Void[0]));
	}
}
