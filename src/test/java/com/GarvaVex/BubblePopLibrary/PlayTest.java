/*
 * Plays levels through Device and reads score, dScore and the target from engine fields by
 * reflection. After each tap, frames run until dScore reaches 0, so score holds the whole change
 * before it is compared.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Playing a level: the wand, the blow, the prompts, right and wrong taps, on to the score screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	@Test
	public void symbolLevelRightAndWrongTaps() {
		Device d = Device.start();
		d.openGame(0);
		d.play(0);
		Bubble right = d.target();
		assertEquals("Touch the " + right.speak, d.lastSpoken());

		// A right tap adds 100 and a wrong one takes off 10, so score goes from 100 to 90.
		d.tap(right);
		d.frames(20, () -> (int) d.get("dScore") == 0);
		assertEquals(100, (int) d.get("score"));

		// The wrong bubble is whichever of slots 0 and 1 is not the target.
		Bubble wrong = d.bubbles()[d.bubbles()[0] == right ? 1 : 0];
		d.tap(wrong);
		assertTrue(wrong.red);
		d.frames(20, () -> (int) d.get("dScore") == 0);
		assertEquals(90, (int) d.get("score"));

		d.popAll();
		assertTrue(d.get("showingScore"));
	}

	@Test
	public void shapeAndImageLevelsPlayToTheScoreScreen() {
		Device d = Device.start();
		d.openGame(3);
		d.play(0);
		assertTrue(d.target().shape);
		d.popAll();
		assertTrue(d.get("showingScore"));

		d.pick(d.icon(1), () -> d.engine.showingGames);
		d.openGame(5);
		// The cat's playbacks are counted before the level starts, so the final check sees only
		// this level's two.
		SoundPool sounds = ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool");
		int cat = shadowOf(sounds).getResourcePlaybacks(R.raw.animals_cat).size();
		d.play(0);
		assertTrue(d.target().photo);
		d.popAll();
		assertTrue(d.get("showingScore"));
		// The animals game has a prompt of its own; the cat, whose speak is *, is named by its sound.
		assertTrue(d.spoken().contains("Find the dog"));
		assertTrue(d.spoken().contains("Find the "));
		assertEquals(cat + 2, shadowOf(sounds).getResourcePlaybacks(R.raw.animals_cat).size());	// named, then popped
	}

	@Test
	public void withoutSpeechATouchStillBlowsTheWand() {
		Device d = Device.start();
		// With speech failed, the test picks level 0 itself instead of calling wand, which waits
		// for a spoken prompt. It then waits for the wand to stop moving and for the blow, which a
		// touch supplies.
		d.engine.onInit(TextToSpeech.ERROR);
		d.openGame(0);
		d.pick(d.bubbles()[0], () -> !d.engine.showingLevels);
		d.frames(100, () -> !d.engine.wandMoving);
		d.until(() -> d.engine.waitingForBlow);
		d.touch(MotionEvent.ACTION_DOWN, 1, 1);
		d.frames(500, () -> d.engine.timeStart > 0);
	}
}
