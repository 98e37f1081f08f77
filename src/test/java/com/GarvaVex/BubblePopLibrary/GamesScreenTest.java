/*
 * Checks the games screen as Device.start leaves it: paging with the bubbles whose icons are 6 and
 * 5, the locked slots, and opening a game. Paging is judged by the engine's gamePage and
 * maxBubbles fields, which are read by reflection.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The games screen: pages of nine, locks of the free build, a tap that opens a game. */
@RunWith(RobolectricTestRunner.class)
public class GamesScreenTest {

	@Test
	public void pagesForwardAndBack() {
		Device d = Device.start();
		// The first page shows 10 bubbles and the second only 2. Since no bubble on the second
		// page has icon 6, there is no page after it.
		assertEquals(10, (int) d.get("maxBubbles"));
		d.pick(d.icon(6), () -> (int) d.get("gamePage") == 1);
		assertEquals(2, (int) d.get("maxBubbles"));
		assertEquals("At Words", d.bubbles()[0].speech);
		assertNull(d.icon(6));

		d.pick(d.icon(5), () -> (int) d.get("gamePage") == 0);
		assertEquals("Letters", d.bubbles()[0].speech);
		assertNull(d.icon(5));
		assertNotNull(d.icon(6));
	}

	@Test
	public void lockedGameOffersUpgradeOpenGameShowsLevels() {
		Device d = Device.start();
		Bubble[] games = d.bubbles();
		// Icon 0 marks a locked slot and -1 an open one; the levels screen test reads them the
		// same way.
		assertEquals(0, games[2].icon);		// lock 2, no Facebook share yet
		assertEquals(0, games[6].icon);		// lock 0
		assertEquals(0, games[7].icon);		// lock 3, no Twitter share yet
		assertEquals(-1, games[0].icon);

		// A tap on a locked slot raises the upgrade dialog and leaves the games screen showing.
		d.tap(games[2]);
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());
		assertNotNull(upgrade.findViewById(R.id.upgrade_title_text));
		assertTrue(d.engine.showingGames);

		d.openGame(0);
		// Opening a game speaks its name and fills the bubbles with its levels.
		assertEquals("Letters", d.lastSpoken());
		assertEquals("Level 1", d.bubbles()[0].speech);
	}
}
