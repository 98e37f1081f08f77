/*
 * Drives the app through Device and checks where each back key press leads. Most backs are
 * followed by a frame, which runs Update and idles the main looper, so the change settles before
 * the engine's flags are read.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The back key: play to levels, levels to games, games leaves; while the wand waits it blows. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

	@Test
	public void backFromPlayToLevelsToGamesThenLeaves() {
		Device d = Device.start();
		d.openGame(0);
		d.play(0);
		d.back();
		d.frame();
		assertTrue(d.engine.showingLevels);
		d.back();
		d.frame();
		assertTrue(d.engine.showingGames);
		assertFalse(d.activity.isFinishing());
		// The third back, on the games screen, must finish the activity with no frame run after
		// it.
		d.back();
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void backWhileWaitingForBlowReleasesTheBubbles() {
		Device d = Device.start();
		d.openGame(0);
		d.wand(0);
		d.until(() -> d.engine.waitingForBlow);
		d.back();
		assertFalse(d.engine.waitingForBlow);
		// Once the wait is released, frames run until timeStart is set, and then the first two
		// bubbles must both be visible.
		d.frames(500, () -> d.engine.timeStart > 0);
		assertTrue(d.bubbles()[0].visible && d.bubbles()[1].visible);
	}
}
