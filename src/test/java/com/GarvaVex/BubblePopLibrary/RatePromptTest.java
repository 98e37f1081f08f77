/*
 * Seeds the launch count and the first launch time, starts the app again, and reports whether the
 * rate dialog came up. Each start adds one to launch_count; StartTest reads 1 after a first start.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rate prompt: from the 7th launch, 72 hours after the first. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

	static final long HOUR = 3600000L;
	SharedPreferences history = Device.history();
	Device device;

	/** Launches the app again; returns the rate dialog if it came up. */
	Dialog launch() {
		// The reset keeps a dialog from the previous launch from being taken as this one's.
		ShadowDialog.reset();
		device = Device.start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog with the rate title counts, and any other latest dialog gives null.
		return dialog != null && dialog.findViewById(R.id.rate_title_text) != null ? dialog : null;
	}

	void firstLaunchHoursAgo(long hours) {
		// Stores the first launch as that many hours before now; for example, 73 hours is now
		// minus 262,800,000 ms.
		history.edit().putLong("date_firstlaunch", System.currentTimeMillis() - hours * HOUR).commit();
	}

	@Test
	public void seventhLaunchAfter72Hours() {
		// With launch_count at 5, the next start is the 6th. The prompt needs both the 7th launch
		// and 72 hours, so 100 hours at the 6th fails, and so do 71 hours at the 7th.
		history.edit().putInt("tipsShown", 1).putLong("launch_count", 5).commit();
		firstLaunchHoursAgo(100);
		assertEquals(null, launch());		// 6th launch
		firstLaunchHoursAgo(71);
		assertEquals(null, launch());		// 7th, too early
		firstLaunchHoursAgo(73);
		// Remind me later lets the prompt return on the next launch. No thanks sets dontshowagain,
		// and the prompt stays away after that.
		launch().findViewById(R.id.RateButton02).performClick();		// Remind me later
		Dialog again = launch();
		again.findViewById(R.id.RateButton03).performClick();			// No thanks
		assertFalse(again.isShowing());
		assertEquals(null, launch());
		assertTrue(history.getBoolean("dontshowagain", false));
	}

	@Test
	public void rateOpensTheMarketAndStopsThePrompt() {
		// A count of 6 and 80 hours make this start the 7th launch past 72 hours, so the prompt
		// shows at once.
		history.edit().putInt("tipsShown", 1).putLong("launch_count", 6).commit();
		firstLaunchHoursAgo(80);
		launch().findViewById(R.id.RateButton01).performClick();
		assertEquals(device.activity.marketLink, shadowOf(device.activity).getNextStartedActivity().getDataString());
		assertEquals(null, launch());
	}
}
