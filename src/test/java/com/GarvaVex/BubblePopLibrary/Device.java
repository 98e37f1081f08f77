package com.GarvaVex.BubblePopLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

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

	static Device start() {
		return new Device().loaded();
	}

	void until(BooleanSupplier done) {
		for (int wait = 0; !done.getAsBoolean(); wait++) {
			if (wait > 2000) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(5);
		}
	}

	BubblePopView view() {
		return (BubblePopView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Runs frames until done, at most max of them. */
	void frames(int max, BooleanSupplier done) {
		for (int n = 0; !done.getAsBoolean(); n++) {
			if (n >= max) throw new AssertionError("not done after " + max + " frames");
			engine.Update();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			engine.Update();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void touch(int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view().onTouchEvent(e);
		e.recycle();
	}

	/** A tap on the centre of the bubble, judged on the next frame. */
	void tap(Bubble b) {
		touch(MotionEvent.ACTION_DOWN, b.x, b.y);
		engine.Update();
		shadowOf(Looper.getMainLooper()).idle();
	}

	Bubble[] bubbles() {
		return get("mBubbles");
	}

	/** The visible bubble with this icon, or null. */
	Bubble icon(int icon) {
		for (Bubble b : bubbles()) if (b.visible && !b.drop && b.icon == icon) return b;
		return null;
	}

	/** Taps a bubble and runs frames until its screen has been left. */
	void pick(Bubble b) {
		tap(b);
		frames(200, () -> !b.visible);
	}

	List<String> spoken() {
		return shadowOf(engine.tts).getSpokenTextList();
	}

	@SuppressWarnings("unchecked")
	<T> T get(String name) {
		try {
			Field f = BubblePopGameEngine.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(engine);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
