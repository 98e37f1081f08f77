/*
 * Builds the options menu onto a RoboMenu and clicks each item by id through the activity's
 * shadow. Each click's dialog or started intent is then checked. The ids are 1 Tips, 2 Upgrade, 3
 * Exit and 4 Share, as the checks below show.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The options menu: Tips, Share, Upgrade in the free build, Exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void tipsShareUpgradeExit() {
		Device d = Device.start();
		Menu menu = new RoboMenu(d.activity);
		d.activity.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());
		assertEquals("Upgrade", menu.findItem(2).getTitle().toString());

		ShadowActivity activity = shadowOf(d.activity);
		// The reset clears dialogs left from the start, so the latest dialog is the one a click
		// opened.
		ShadowDialog.reset();
		activity.clickMenuItem(1);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
		activity.clickMenuItem(2);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_title_text));

		activity.clickMenuItem(4);
		// Share wraps an ACTION_SEND in a chooser, and its text must carry the activity's
		// marketLink.
		Intent chooser = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(d.activity.marketLink));

		// Exit is clicked last because it finishes the activity.
		activity.clickMenuItem(3);
		assertTrue(d.activity.isFinishing());
	}
}
