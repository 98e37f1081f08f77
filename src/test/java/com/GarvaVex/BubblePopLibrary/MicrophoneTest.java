package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** A blow at the microphone: loud samples end the wait, quiet ones do not. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MicrophoneTest.PhoneAudioTrack.class, MicrophoneTest.PhoneSpeech.class})
public class MicrophoneTest {

	/** The phone's output rate, which Robolectric leaves at 0. */
	@Implements(AudioTrack.class)
	public static class PhoneAudioTrack extends ShadowAudioTrack {
		@Implementation
		protected static int getNativeOutputSampleRate(int streamType) {
			return 44100;
		}
	}

	/**
	 * The phone's speech engine, which ends an utterance on its own thread; Robolectric's ends it
	 * on the main thread, which the wait for a blow would then block.
	 */
	@Implements(TextToSpeech.class)
	public static class PhoneSpeech extends ShadowTextToSpeech {
		@Implementation
		protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
			super.speak(text, queueMode, params, null);
			if (utteranceId != null) new Thread(() -> getUtteranceProgressListener().onDone(utteranceId)).start();
			return TextToSpeech.SUCCESS;
		}
	}

	volatile int level = 300;

	@Test
	public void loudSamplesBlowQuietOnesDoNot() throws InterruptedException {
		Random noise = new Random(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) buffer[offset + i] = (short) (noise.nextBoolean() ? level : -level);
				return size;
			}
		});
		Device d = Device.start();
		d.openGame(0);
		d.wand(0);
		d.until(() -> d.engine.waitingForBlow && d.engine.audioRecord != null);
		Thread.sleep(300);
		assertTrue(d.engine.waitingForBlow);
		assertFalse(d.engine.wandBlow);

		// The wait runs on the speech thread and keeps off the bubble counter that Draw loops on.
		ReflectionHelpers.setField(d.engine, "i", 5);
		level = 30000;
		d.until(() -> d.engine.wandBlow);
		assertEquals(5, (int) ReflectionHelpers.getField(d.engine, "i"));
		assertFalse(d.engine.waitingForBlow);
		d.frames(500, () -> d.engine.timeStart > 0);
	}
}
