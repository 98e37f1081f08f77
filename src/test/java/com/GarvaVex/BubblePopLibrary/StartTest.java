/*
 * Replays a cold start step by step. The loading AsyncTask is caught rather than run, and the
 * splash's bar and text are checked. The task then runs on a thread of its own while Device.loaded
 * waits for the engine. Finally the games screen is drawn once into a bitmap the size of the
 * engine's canvas and saved as a PNG.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start, as the launcher runs it; it also saves the games screen as target/start.png. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashThenGamesScreenWithTips() throws Exception {
		// The loading task is held back until the splash has been seen.
		List<Runnable> loading = new ArrayList<>();
		// overrideExecutor hands the task's work to the list, so nothing loads until the test
		// takes it out.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		Device device = new Device();
		ProgressBar bar = device.activity.findViewById(R.id.progressBar1);
		TextView text = device.activity.findViewById(R.id.textView1);
		assertEquals(100, bar.getMax());
		assertTrue(text.getText().toString().startsWith("Loading"));

		// Runs the held work on a background thread; join makes sure it has ended before loaded
		// idles the main looper.
		Thread background = new Thread(loading.get(0));
		background.start();
		background.join();
		device.loaded();
		assertEquals("Loading... 100%", text.getText().toString());
		assertEquals(100, bar.getProgress());
		// A first start stores launch_count 1 and opens the tips dialog over the games screen.
		assertEquals(1, Device.history().getLong("launch_count", 0));
		assertTrue(device.engine.showingGames);
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		assertEquals("Tips", ((TextView) tips.findViewById(R.id.title_text)).getText().toString());

		Bitmap screen = Bitmap.createBitmap(device.engine.canvasW, device.engine.canvasH, Bitmap.Config.ARGB_8888);
		// Draw runs on the test thread with the bitmap's canvas in place of the surface's.
		device.engine.Draw(new Canvas(screen));
		// target/ is resolved against the working directory, and getAbsoluteFile gives the full
		// path that is printed.
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Games screen saved: " + png);
	}
}
