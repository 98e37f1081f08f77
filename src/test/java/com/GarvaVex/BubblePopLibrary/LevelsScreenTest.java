/*
 * Seeds the saved results before the app starts, then checks the levels screen they produce, its
 * paging, and a drag that pushes the bubbles sideways. Keys take the form a or b followed by
 * game,level: "a0,1" holds the stars and "b0,1" the high score for game 0, level 1.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The levels screen: saved stars, locks, pages, and a drag that scatters the bubbles. */
@RunWith(RobolectricTestRunner.class)
public class LevelsScreenTest {

	@Test
	public void starsLocksAndPages() {
		SharedPreferences history = Device.history();
		// Levels 1, 2 and 7 have scores. Level 3 is the first without one, so it opens and the
		// levels after it stay locked.
		history.edit().putInt("a0,1", 3).putInt("b0,1", 400).putInt("a0,2", 1).putInt("b0,2", 150)
				.putInt("a0,7", 2).putInt("b0,7", 300).commit();
		Device d = Device.start();
		d.openGame(0);
		Bubble[] levels = d.bubbles();
		assertEquals(3, levels[0].stars);
		assertEquals(1, levels[1].stars);
		assertEquals(-1, levels[2].icon);	// the first unplayed level is open
		assertEquals(0, levels[3].icon);	// the ones after it are locked
		assertEquals(0, levels[6].icon);	// played, but above 6 in the free build
		assertEquals("Games", d.icon(1).speech);

		// Icon 6 pages forward. Page 1 starts at Level 10, so each page holds nine levels, and
		// page 2's slot 6 is level 19 + 6 = 25. That last page has 8 bubbles and no forward
		// bubble.
		d.pick(d.icon(6), () -> (int) d.get("levelPage") == 1);
		assertEquals("Level 10", levels[0].speech);
		d.pick(d.icon(6), () -> (int) d.get("levelPage") == 2);
		assertEquals("Level 25", levels[6].speech);
		assertEquals(8, (int) d.get("maxBubbles"));
		assertNull(d.icon(6));
		d.pick(d.icon(5), () -> (int) d.get("levelPage") == 1);
		d.pick(d.icon(5), () -> (int) d.get("levelPage") == 0);
		d.pick(d.icon(1), () -> d.engine.showingGames);
	}

	@Test
	public void dragScattersTheLevelBubbles() {
		Device d = Device.start();
		d.openGame(0);
		// The drag moves x from 100 to 140 and every bubble takes a positive dx. A move to 90,
		// left of both earlier points, turns all nine negative.
		d.touch(MotionEvent.ACTION_DOWN, 100, 1);
		d.touch(MotionEvent.ACTION_MOVE, 140, 3);
		for (int i = 0; i < 9; i++) assertTrue(d.bubbles()[i].dx > 0);
		d.touch(MotionEvent.ACTION_MOVE, 90, 3);
		for (int i = 0; i < 9; i++) assertTrue(d.bubbles()[i].dx < 0);
	}
}
