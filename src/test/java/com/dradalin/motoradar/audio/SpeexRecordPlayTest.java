/*
 * Drives a MusicSearch recording from a ShadowAudioRecord source that yields a 440 Hz sine, then
 * plays the saved file through AudioPlayer and measures what reaches AudioTrack. The source counts
 * the samples it hands out in fed; the AudioTrack shadow counts the samples written and sums their
 * squares. With those the test checks both the length and the loudness of what comes back.
 * Recording, saving and playback run on other threads, so each step is awaited by polling.
 */
package com.dradalin.motoradar.audio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioTrack;
import android.widget.ImageView;

import com.dradalin.motoradar.Registry;
import com.dradalin.motoradar.search.MusicSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * A one-second 440 Hz tone fed to the microphone is Speex-encoded by a music search, saved as a
 * pending search, and played back by AudioPlayer as TYPE_SPEEX.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeexRecordPlayTest.PlayedAudioTrack.class)
public class SpeexRecordPlayTest {
	/**
	 * One second at the 16000 samples per second used in the sine formula below.
	 */
	private static final int SAMPLES = 16000;
	private static final int AMPLITUDE = 8000;

	/**
	 * volatile because the recording thread writes it while the test thread polls it.
	 */
	private volatile int fed = 0;

	/** AudioTrack.write(short[], ...) ends in native_write_short, which ShadowAudioTrack leaves out. */
	@Implements(AudioTrack.class)
	public static class PlayedAudioTrack extends ShadowAudioTrack {
		/**
		 * Static, because Robolectric creates the shadow instances itself and the test reads the
		 * totals through the class.
		 */
		public static volatile int played = 0;
		static double sumOfSquares = 0;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Squares are summed as double: 8000 squared is 64,000,000, and over 16000 samples the
			// sum reaches about 1.02e12, past the int range.
			for (int i = offset; i < offset + size; i++)
				sumOfSquares += (double) data[i] * data[i];
			played += size;
			return size;
		}
	}

	@Test
	public void recordedToneIsSavedAndPlayedBack() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] s, int offset, int size, boolean blocking) {
				// Once SAMPLES have been fed, every read returns 0 samples, so only one second of
				// tone enters the recording.
				if (fed >= SAMPLES)
					return 0;
				// A call fills all size samples even when that crosses SAMPLES, so fed can end
				// above 16000.
				for (int i = offset; i < offset + size; i++, fed++)
					s[i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * fed / 16000));
				return size;
			}
		});
		// Nothing listens on a port just freed: the search cannot reach its server, so the app
		// stops it and saves its audio as a pending search.
		ServerSocket freed = new ServerSocket(0);
		freed.close();
		Context context = RuntimeEnvironment.getApplication();
		Registry.put("context", context);
		context.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("search_url", "http://127.0.0.1:" + freed.getLocalPort() + "/").commit();
		MusicSearch search = new MusicSearch(context);
		search.start();
		// Stop is called only after the whole second has been handed to the recorder.
		waitFor(() -> fed >= SAMPLES);
		search.stop();
		search.abort();
		search.saveAudioToFile("search_audio_1");
		File file = context.getFileStreamPath("search_audio_1");
		// The file is written off the test thread, so the test waits until it holds data.
		waitFor(() -> file.length() > 0);

		AudioPlayer player = new AudioPlayer(context, search.getFilename(), AudioPlayer.TYPE_SPEEX);
		// The decoder is given the search's own sample frequency so playback uses the rate the
		// audio was encoded at.
		player.setSpeexFrequency(search.getSampleFrequency());
		player.setButton(new ImageView(context));
		player.play();
		waitFor(() -> PlayedAudioTrack.played >= SAMPLES);
		player.stop();

		// The count must equal SAMPLES exactly, not just reach it: decoding may give neither fewer
		// nor more samples than were recorded.
		assertEquals(SAMPLES, PlayedAudioTrack.played);
		double rms = Math.sqrt(PlayedAudioTrack.sumOfSquares / SAMPLES);
		// A sine's RMS is amplitude/√2, 8000/1.414 ≈ 5657. The tolerance is 8000 × 0.15 = 1200, so
		// an RMS from 4457 to 6857 passes, leaving room for Speex's lossy coding.
		assertEquals(AMPLITUDE / Math.sqrt(2), rms, AMPLITUDE * 0.15);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 × 20 ms = 10 s, then it returns without failing; the assertions after each
		// wait catch a timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
	}
}
