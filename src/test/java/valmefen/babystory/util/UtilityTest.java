package valmefen.babystory.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	@Test
	public void waitDialogShowsEachCallsMessage() {
		Utility.showWaitDialog(Robolectric.buildActivity(Activity.class).setup().get(), "a", true);
		Utility.showWaitDialog(Robolectric.buildActivity(Activity.class).setup().get(), "b", true);
		assertEquals("b", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}
