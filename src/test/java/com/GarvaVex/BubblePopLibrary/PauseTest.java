package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Pause and resume: the paint thread stops and starts again; the looping sound and music stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PauseTest.PhoneSurface.class, PauseTest.PhoneSoundPool.class})
public class PauseTest {

	/** The phone's surface, whose canvas Robolectric leaves null: here a bitmap's. */
	@Implements(SurfaceView.class)
	public static class PhoneSurface extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** The phone's sound pool, which also keeps the streams that were stopped. */
	@Implements(SoundPool.class)
	public static class PhoneSoundPool extends ShadowSoundPool {
		static final List<Integer> stopped = new ArrayList<>();

		@Implementation
		protected void stop(int streamID) {
			stopped.add(streamID);
		}
	}

	@Test
	public void pauseStopsPaintThreadMusicAndScoreSound() throws Exception {
		Device d = Device.start();
		BubblePopView view = d.view();
		MediaPlayer music = ReflectionHelpers.getField(d.activity, "mMediaPlayer");
		assertTrue(music.isPlaying());

		view.surfaceCreated(view.getHolder());
		PaintThread painting = view.thread;
		assertTrue(painting.isAlive());
		d.controller.pause();
		painting.join(5000);
		assertFalse(painting.isAlive());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

		d.controller.resume();
		assertNotSame(painting, view.thread);
		assertTrue(view.thread.isAlive());

		// Frames are driven here again while a level is played to its score screen.
		d.controller.pause();
		view.thread.join(5000);
		d.openGame(0);
		d.wand(0);
		d.until(() -> d.engine.waitingForBlow);
		d.controller.resume();	// and a pause while the wand waits for a touch, with no recorder made
		d.controller.pause();
		view.thread.join(5000);
		d.play(0);
		d.popAll();
		int loop = d.engine.pinballId;
		assertNotEquals(0, loop);
		d.controller.resume();
		d.controller.pause();
		assertTrue(PhoneSoundPool.stopped.contains(loop));
	}
}
