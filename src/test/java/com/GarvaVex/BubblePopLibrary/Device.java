package com.GarvaVex.BubblePopLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's part for the app under Robolectric: the media player knows every sound, the
 * speech engine reports ready, and frames are driven here in place of the paint thread's loop.
 */
class Device {

	final ActivityController<BubblePopABCActivity> controller;
	final BubblePopABCActivity activity;
	BubblePopGameEngine engine;

	Device() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(BubblePopABCActivity.class).setup();
		activity = controller.get();
	}

	/** Waits for LoadResources and the first layout, then lets the speech engine report ready. */
	Device loaded() {
		until(() -> activity.gEngine != null && activity.gEngine.canvasW > 0);
		engine = activity.gEngine;
		shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return this;
	}

	/** The app's preferences: launches, unlocks, stars and scores. */
	static SharedPreferences history() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BubblePopGameScores", 0);
	}

	static Device start() {
		return new Device().loaded();
	}

	void until(BooleanSupplier done) {
		for (int wait = 0; !done.getAsBoolean(); wait++) {
			if (wait > 2000) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	BubblePopView view() {
		return (BubblePopView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** One pass of the paint thread's loop, less the drawing. */
	void frame() {
		engine.Update();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs frames until done, at most max of them. */
	void frames(int max, BooleanSupplier done) {
		for (int n = 0; !done.getAsBoolean(); n++) {
			if (n >= max) throw new AssertionError("not done after " + max + " frames");
			frame();
		}
	}

	void touch(int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view().onTouchEvent(e);
		e.recycle();
	}

	/**
	 * A tap on a point of the bubble that no later bubble lies over, its centre first, else one
	 * halfway from it to an edge, once the engine takes touches again; judged on the next frame.
	 * A larger bubble that left the wand with nearly the same speed can cover it for over 500
	 * frames at the slowest speeds, until a wall parts them.
	 */
	void tap(Bubble b) {
		float[] at = new float[2];
		frames(5000, () -> (int) get("newTouch") == 0 && uncovered(b, at));
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		frame();
	}

	Bubble[] bubbles() {
		return get("mBubbles");
	}

	/** The visible bubble with this icon, or null. */
	Bubble icon(int icon) {
		for (Bubble b : bubbles()) if (b.visible && !b.drop && b.icon == icon) return b;
		return null;
	}

	/** Taps a bubble and runs frames until it has fallen and its action has run. */
	void pick(Bubble b, BooleanSupplier done) {
		tap(b);
		frames(200, done);
	}

	void openGame(int slot) {
		pick(bubbles()[slot], () -> engine.showingLevels);
	}

	/** Starts the level in this slot, or the one Replay or Next set up, and raises the wand. */
	void wand(int slot) {
		if (engine.showingLevels) pick(bubbles()[slot], () -> !engine.showingLevels);
		frames(100, () -> "blow on the wand".equals(lastSpoken()));
	}

	/**
	 * Plays a level up to its first target. Robolectric's speech engine ends the wand prompt by
	 * itself, and with no microphone the wait for a blow falls back to a touch.
	 */
	void play(int slot) {
		wand(slot);
		until(() -> engine.waitingForBlow);
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		frames(500, () -> engine.timeStart > 0);
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	Bubble target() {
		return bubbles()[(int) get("answerId")];
	}

	/** Pops each named bubble in turn. */
	void popAll() {
		BooleanSupplier named = () -> !engine.answerSelected || (boolean) get("showingScore");
		for (frames(300, named); !(boolean) get("showingScore"); frames(300, named)) {
			tap(target());
		}
	}

	/** Finds a point of t that no later visible bubble covers and puts it in at. */
	boolean uncovered(Bubble t, float[] at) {
		Bubble[] all = bubbles();
		int above = Arrays.asList(all).indexOf(t) + 1;
		float[][] points = {{t.x, t.y}, {(t.x + t.left) / 2, t.y}, {(t.x + t.right) / 2, t.y},
				{t.x, (t.y + t.top) / 2}, {t.x, (t.y + t.bottom) / 2}};
		next: for (float[] p : points) {
			for (int j = above; j < all.length; j++) {
				if (all[j].visible && !all[j].drop && all[j].contains(p[0], p[1])) continue next;
			}
			at[0] = p[0];
			at[1] = p[1];
			return true;
		}
		return false;
	}

	String lastSpoken() {
		return shadowOf(engine.tts).getLastSpokenText();
	}

	List<String> spoken() {
		return shadowOf(engine.tts).getSpokenTextList();
	}

	<T> T get(String name) {
		return ReflectionHelpers.getField(engine, name);
	}
}
