package valmefen.babystory;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;
import stubs.StoryServer;

/** Starts the story and ad stand-ins on 127.0.0.1 for each test and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIns {
	protected StoryServer story;
	protected AdServer ads;

	@Before
	public void startStandIns() throws Exception {
		// The app's storage directory is created first because the app writes files there.
		new java.io.File(valmefen.babystory.util.Utility.APP_DIR).mkdirs();
		story = StoryServer.start();
		ads = AdServer.start();
		// The hosts are written before any activity starts, so the app reads the test servers from
		// the first request.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("HttpServerHost", story.host())
				.putString("MediaServerHost", story.host())
				.putString("AdServerHost", ads.host())
				.putInt("IgnoreUpdate", 1011) // the stand-in's new version, so MainTabs' check shows no dialog amid a test
				.commit();
	}

	@After
	public void stopStandIns() {
		story.stop();
		// Both servers are stopped after every test to free their ports.
		ads.stop();
	}

	/** Runs the main looper until cond holds (the app's background threads are real ones); fails after 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper each pass runs the callbacks that background threads have
			// posted to it.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that holds right at the
			// end still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activity of an intent as a tab of parent (Activity.mParent), the part a device's LocalActivityManager plays. */
	public static <T extends Activity> T startChild(Activity parent, Class<T> cls, Intent intent) {
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// mParent is set both by reflection and on the shadow, so getParent() returns the tab host
		// the way it does on a device.
		ReflectionHelpers.setField(controller.get(), "mParent", parent);
		Shadows.shadowOf(controller.get()).setParent(parent);
		return controller.setup().get();
	}
}
