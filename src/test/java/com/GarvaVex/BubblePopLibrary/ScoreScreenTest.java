/*
 * Plays game 0's early levels to the score screen and checks what is saved under the a and b keys,
 * plus the bonus dialog. It also checks the score screen bubbles: icon 1 Games, 2 Levels, 3 Replay
 * and 4 Next.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The score screen: stars and high score saved, its buttons, and the free build's limits. */
@RunWith(RobolectricTestRunner.class)
public class ScoreScreenTest {

	SharedPreferences history = Device.history();

	@Test
	public void scoreSavedThenLevelsReplayNextAndGames() {
		Device d = Device.start();
		d.openGame(0);
		d.play(0);
		d.popAll();
		// Level 1 stores three stars in a0,1 and its high score in b0,1, which matches bigScore.
		assertEquals(3, history.getInt("a0,1", -1));
		int saved = history.getInt("b0,1", -1);
		assertEquals((int) d.get("bigScore"), saved);
		assertTrue(saved > 200);		// two right taps and a time bonus
		Dialog bonus = ShadowDialog.getLatestDialog();
		assertTrue(bonus.isShowing());
		assertNotNull(bonus.findViewById(R.id.bonus_title_text));
		int dialogs = ShadowDialog.getShownDialogs().size();

		// Level 2 opens because level 1 now has a score, and level 3 stays locked.
		d.pick(d.icon(2), () -> d.engine.showingLevels);
		Bubble[] levels = d.bubbles();
		assertEquals(3, levels[0].stars);
		assertEquals(-1, levels[1].icon);	// the next level opens
		assertEquals(0, levels[2].icon);

		d.play(0);
		d.popAll();
		d.pick(d.icon(3), () -> !(boolean) d.get("showingScore"));
		// gameLevelCurrent stays 1 after Replay and becomes 2 after Next. Since showingLevels is
		// then false, play's wand starts that level without picking a slot.
		assertEquals(1, (int) d.get("gameLevelCurrent"));
		d.play(0);
		d.popAll();

		d.pick(d.icon(4), () -> !(boolean) d.get("showingScore"));
		assertEquals(2, (int) d.get("gameLevelCurrent"));
		d.play(0);
		// Level 2 has 3 bubbles, and level 6 in the next test has 7.
		assertEquals(3, (int) d.get("maxBubbles"));
		d.popAll();
		// The dialog count taken after level 1 has not grown, so level 2's first finish shows no
		// new dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());		// the bonus dialog only once
		int best = history.getInt("b0,2", -1);

		d.pick(d.icon(3), () -> !(boolean) d.get("showingScore"));
		d.play(0);
		// timeStart is in nanoseconds, so this moves it back 20 seconds. The replay then scores
		// below best, and b0,2 keeps best.
		d.engine.timeStart -= 20_000_000_000L;		// a slow replay earns no time bonus
		d.popAll();
		assertTrue((int) d.get("bigScore") < best);
		assertEquals(best, history.getInt("b0,2", -1));

		d.pick(d.icon(1), () -> d.engine.showingGames);
	}

	@Test
	public void nextFromLevelSixOffersUpgrade() {
		// Scores for levels 1 to 5 open level 6, which is slot 5 of the first page. Next from
		// there returns to the levels screen with the upgrade dialog.
		for (int level = 1; level <= 5; level++) history.edit().putInt("b0," + level, 100).commit();
		Device d = Device.start();
		d.openGame(0);
		d.play(5);
		assertEquals(7, (int) d.get("maxBubbles"));
		d.popAll();
		d.pick(d.icon(4), () -> d.engine.showingLevels);
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());
		assertNotNull(upgrade.findViewById(R.id.upgrade_title_text));
	}
}
