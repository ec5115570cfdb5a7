/*
 * Records microphone audio in 20 ms frames, compresses it with Speex and streams it to an HTTP
 * endpoint, then hands the response text to a listener. Four threads share state: RecordingThread
 * puts PCM frames on pcmFrames, EncodingThread turns them into header-led, length-prefixed Speex
 * batches on encodedAudio (and copies them into bOutFile), HttpTransmitThread writes those batches
 * once HttpResponseThread has connected, and HttpResponseThread reads the body. Volatile flags
 * (isRunning, httpReady, doneEncoding, httpResponseReceived) carry each stage's progress to the
 * next. startStreaming replays a saved file through the same two HTTP threads instead of
 * recording, and results reach listeners through the handler.
 */
package com.dradalin.motoradar.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.SystemClock;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.util.StreamingHttpClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MidomiAudioSearchRecorder {
	public volatile Boolean isRunning = false;
	private int volume = 0;
	/**
	 * Samples per 20 ms frame: 16000 Hz × 0.02 s = 320, and 160 for any other rate (8000 Hz).
	 */
	private int frameSize;
	private Context context;
	private AudioRecord recorder = null;
	private volatile StreamingHttpClient httpClient;
	private RecordingThread recordingThread;
	private EncodingThread encodingThread;
	private HttpTransmitThread httpTransmitThread;
	private HttpResponseThread httpResponseThread;
	private Thread saveThread;
	private URI uri;
	private String audioFilename;
	private String xmlResponse;
	private Handler handler;
	private volatile boolean httpReady;
	private volatile boolean httpResponseReceived;
	private volatile boolean doneEncoding;
	/**
	 * The native encoder is initialized at most once per instance, on the first EncodingThread
	 * run.
	 */
	private boolean speexInitialized;

	/**
	 * Uptime in ms, set to -1 by startRecordingAndStreaming until RecordingThread has started the
	 * recorder.
	 */
	private volatile long recordingStartTime;
	private long recordingEndTime;
	/**
	 * Frames the recording thread keeps reading after isRunning turns false, so audio already
	 * buffered by the recorder is still queued.
	 */
	private int numFramesExpected;

	private LinkedBlockingQueue<short[]> pcmFrames;
	private LinkedBlockingQueue<byte[]> encodedAudio;

	/**
	 * bOut holds the batch being built and is replaced after each hand-off, while bOutFile keeps
	 * every batch for saveAudioToFile.
	 */
	private ByteArrayOutputStream bOut;
	private DataOutputStream dOut;
	private ByteArrayOutputStream bOutFile;
	private DataOutputStream audioFileOutputStream;
	
	private OnTransmitErrorListener onTransmitErrorListener = null;
	private OnHttpResponseListener onHttpResponseListener = null;
	
	/**
	 * Listener calls are posted to the handler so they run on the looper of the thread that built
	 * this object.
	 */
	private final Runnable onTransmitErrorRunnable = new Runnable() {
		public void run() {
			_onTransmitError();
		}
	};
	
	private final Runnable onHttpResponseRunnable = new Runnable() {
		public void run() {
			_onHttpResponse();
		}
	};

	public MidomiAudioSearchRecorder(Context c, URI u) {
		context = c;
		uri = u;
		recorder = MidomiAudioRecord.getInstance();
		handler = new Handler();
		if (recorder.getSampleRate() == 16000)
			frameSize = 320;
		else
			frameSize = 160;

		httpReady = false;
		httpResponseReceived = false;
		doneEncoding = false;
		speexInitialized = false;
	}

	/**
	 * The transmit thread must be created before the response thread, because HttpResponseThread
	 * captures httpTransmitThread when it is constructed.
	 */
	public void startRecordingAndStreaming() {
		recordingStartTime = -1;
		pcmFrames = new LinkedBlockingQueue<short[]>();
		encodedAudio = new LinkedBlockingQueue<byte[]>();

		isRunning = true;
		httpReady = false;
		httpResponseReceived = false;
		doneEncoding = false;

		recordingThread = new RecordingThread();
		recordingThread.start();
		encodingThread = new EncodingThread();
		encodingThread.start();
		httpTransmitThread = new HttpTransmitThread();
		httpTransmitThread.start();
		httpResponseThread = new HttpResponseThread();
		httpResponseThread.start();
	}

	/**
	 * doneEncoding starts true, so the transmitter finishes the request as soon as the queue is
	 * empty.
	 */
	public void startStreaming(String filename) {
		encodedAudio = new LinkedBlockingQueue<byte[]>();
		audioFilename = filename;

		isRunning = true;
		httpReady = false;
		httpResponseReceived = false;
		doneEncoding = true;

		httpTransmitThread = new HttpTransmitThread();
		httpResponseThread = new HttpResponseThread();

		Thread t = new Thread() {
			public void run() {
				FileInputStream fis = null;
				try {
					// A file that saveAudioToFile is still writing is read once it is complete
					if (saveThread != null)
						saveThread.join();
					fis = context.openFileInput(audioFilename);
					// Each chunk of up to 1080 bytes is copied into its own array, because the
					// packet buffer is reused on the next read.
					byte[] packet = new byte[1080];
					int bytes_read = 0;
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();


                    while ((bytes_read = fis.read(packet)) > 0) {
						bOut = new ByteArrayOutputStream();
						bOut.write(packet, 0, bytes_read);
						encodedAudio.offer(bOut.toByteArray());
					}

                    // Both threads start only after the whole file is queued; started earlier, the
                    // transmitter could meet an empty queue with doneEncoding already true and
                    // finish the request without the audio.
                    httpTransmitThread.start();
                    httpResponseThread.start();
				}

				catch (FileNotFoundException e) {
					handler.post(onTransmitErrorRunnable);
				}

				catch (IOException e) {}

				catch (InterruptedException e) {}

				finally {
					try {
						if (fis != null)
							fis.close();
					}
					catch (IOException e) {}
				}
			}
		};

		t.start();
	}

	/**
	 * Example: stopping 3010 ms after the start gives 150.5, which rounds to 151 frames. Only the
	 * first call while running records an end time.
	 */
	public void stopRecording() {
		if (isRunning) {
			recordingEndTime = SystemClock.uptimeMillis();
			// One frame every 20 ms
			numFramesExpected = Math
					.round(((float) recordingEndTime - recordingStartTime) / 20.0f);
			isRunning = false;

		}
	}

	/**
	 * Marks the response thread so it posts no callbacks, then stops recording; a start method
	 * must have run first so httpResponseThread exists.
	 */
	public void abort() {
		httpResponseThread.abort();
		stopRecording();
	}

	public void saveAudioToFile(String filename) {
		audioFilename = filename;

		Thread t = new Thread() {
			public void run() {
				try {
					// Polls every 200 ms until the encoder has flushed its last batch, so bOutFile
					// is complete before it is written.
					while (!doneEncoding)
						sleep(200);
				}

				catch (InterruptedException e) {
					return;
				}

				if (audioFilename != null) {
					try {
						audioFileOutputStream = new DataOutputStream(
								new BufferedOutputStream(context.openFileOutput(audioFilename, Context.MODE_PRIVATE), 512));
						audioFileOutputStream.write(bOutFile.toByteArray());
						audioFileOutputStream.flush();
						audioFileOutputStream.close();
					}

					catch (FileNotFoundException e) {
						handler.post(onTransmitErrorRunnable);
					}

					catch (IOException e) {
						handler.post(onTransmitErrorRunnable);
					}
				}
			}
		};

		t.start();
		// Kept so startStreaming can join it before reading the same file.
		saveThread = t;
	}

	public int getSampleFrequency() {
		return recorder.getSampleRate();
	}

	public int getVolume() {
		return volume;
	}

	public long getElapsedRecordingTime() {
		if (recordingStartTime == -1)
			return 0;
		else
			return isRunning ? SystemClock.uptimeMillis() - recordingStartTime
					: recordingEndTime - recordingStartTime;
	}

	public long getRecordingStartTime() {
		return recordingStartTime;
	}
	
	private void _onTransmitError() {
		onTransmitErrorListener.onTransmitError(this);
	}
	
	/**
	 * Recording is stopped before the listener sees the response.
	 */
	private void _onHttpResponse() {
		stopRecording();
		onHttpResponseListener.onHttpResponse(
				this, xmlResponse);
	}

	/** The interface for the onTransmitError actions. */
	public interface OnTransmitErrorListener {
		void onTransmitError(MidomiAudioSearchRecorder r);
	}

	/** The interface for the onHttpResponse actions. */
	public interface OnHttpResponseListener {
		void onHttpResponse(MidomiAudioSearchRecorder r, String xmlResponse);
	}
	
	/** Set a listener for a 'onTransmitError' event. */
	public void setOnTransmitErrorListener(OnTransmitErrorListener listener) {
		onTransmitErrorListener = listener;
	}
	
	/** Set a listener for a 'onHttpResponse' event. */
	public void setOnHttpResponseListener(OnHttpResponseListener listener) {
		onHttpResponseListener = listener;
	}

	/**
	 * Waits for the connection, then sends batches until a response arrives. An interrupt from a
	 * failed connect ends the wait, and write errors after the response are not reported.
	 */
	private class HttpTransmitThread extends Thread {
		public void run() {
			try {
				while (!httpReady) {
					if (isInterrupted())
						return;
					else
						sleep(200);
				}

				while (!httpResponseReceived) {
					byte[] packet = encodedAudio.poll(200,
							TimeUnit.MILLISECONDS);

					// Nothing arrived within 200 ms; once encoding is done, an empty queue means
					// every batch was sent.
					if (packet == null) {
						if (doneEncoding) {
							httpClient.finish();
							return;
						}
					}

					else
						httpClient.write(packet, 0, packet.length);
				}
			}

			catch (InterruptedException e) {}
			catch (IOException e) {
                if (!httpResponseReceived)
                    handler.post(onTransmitErrorRunnable);
            }
		}
	}

	private class HttpResponseThread extends Thread {
		private volatile boolean aborted = false;
		// The transmitter started with this thread, which waits for httpReady
		private Thread transmitThread = httpTransmitThread;
		public void run() {
			try {
                httpClient = new StreamingHttpClient(uri);

                httpClient.connect();
            }
			catch (IOException e) {
				// Interrupting ends the transmitter's wait for httpReady, which would otherwise
				// never become true.
				transmitThread.interrupt();
				handler.post(onTransmitErrorRunnable);
                return;
			}

			httpReady = true;

            try {
				xmlResponse = httpClient.getResponseBody();
                // Setting this flag ends the transmitter's send loop.
                httpResponseReceived = true;
            }

            catch (IOException e) {
                try {
                    httpClient.close();
                }
                catch (IOException e2) {}
                // After abort, failures are silent, like the success callback.
                if (aborted)
                    return;
                else {
                    handler.post(onTransmitErrorRunnable);
                    return;
                }
            }

            try {
                httpClient.close();
            }

            catch (IOException e) {
                if (aborted)
                    return;
                else {
                    handler.post(onTransmitErrorRunnable);
                    return;
                }
            }

            if (!aborted) handler.post(onHttpResponseRunnable);
		}

        public void abort() {
            aborted = true;
        }
	}

	private class RecordingThread extends Thread {
		public void run() {
			recorder.startRecording();
			// Taken after startRecording so elapsed time counts only from when the recorder is
			// running.
			recordingStartTime = SystemClock.uptimeMillis();
			short[] s = new short[frameSize];
			int num_shorts_read = 0;
			int counter = 0;
			int num_frames_read = 0;

			while (!isInterrupted()) {
				if (isRunning
						|| (!isRunning && num_frames_read < numFramesExpected)) {
					num_shorts_read = recorder.read(s, 0, frameSize);

					if (num_shorts_read > 0) {
						// Cloned because s is refilled on the next read.
						pcmFrames.offer(s.clone());
						num_frames_read++;

						// Every 5th frame, volume = (sum of |sample| over the first 100
						// samples)^0.4, capped at 100. Example: a sum of 10000 gives about 39.8,
						// so 40; a sum of 100000 or more gives 100.
						if (++counter >= 5) {
							counter = 0;

							long sum = 0;

							for (int i = 0; i < 100; i++) {
								sum += Math.abs(s[i]);
							}

							volume = Math.min((int) Math.round(Math.pow(sum,
									0.4)), 100);
						}
					}

					else {
						try {
							// No samples were read; an interrupt during this wait leaves the loop
							// without stopping the recorder.
							sleep(100);
						}

						catch (InterruptedException e) {
							break;
						}
					}
				}

				else {
					recorder.stop();
					break;
				}
			}
		}
	}

	private class EncodingThread extends Thread {
		public EncodingThread() {
		}

		public void run() {
			bOut = new ByteArrayOutputStream();
			bOutFile = new ByteArrayOutputStream();
			dOut = new DataOutputStream(bOut);

			// Mode is fixed at 1, so the Speex header resource (wideband at 16000 Hz) and its
			// 80-byte size are used.
			int mode = 1;

			InputStream header_input_stream = null;
			byte[] header_bytes = null;

			switch (mode) {
			case 1:
				if (recorder.getSampleRate() == 16000)
					header_input_stream = context.getResources()
							.openRawResource(R.raw.header_speex_wb);
				else
					header_input_stream = context.getResources()
							.openRawResource(R.raw.header_speex_nb);

				header_bytes = new byte[80];
				break;

			default:
				if (recorder.getSampleRate() == 16000)
					header_input_stream = context.getResources()
							.openRawResource(R.raw.header_pcm_16000);
				else
					header_input_stream = context.getResources()
							.openRawResource(R.raw.header_pcm_8000);

				header_bytes = new byte[44];
			}

			try {
				header_input_stream.read(header_bytes);
				header_input_stream.close();
				// The header goes into bOut first, so it leads the first batch sent and saved.
				dOut.write(header_bytes);
			}

			catch (IOException e) {
				handler.post(onTransmitErrorRunnable);
			}

			if (!speexInitialized) {
				speexInitialized = true;
				SpeexEncoder.speexEncoderInitialize(frameSize);
			}

			short[] s = new short[frameSize];
			int num_shorts_read = 0;
			int counter = 0;

			try {
				byte[] pcm = new byte[frameSize * 2];
				byte[] speex = new byte[200];
				int len = 0;

				while (!isInterrupted()) {
					s = pcmFrames.poll(200, TimeUnit.MILLISECONDS);
					if (s != null) {
						num_shorts_read = s.length;
						byte[] byte_arr = null;

						switch (mode) {
						case 1:
							for (int i = 0; i < frameSize; i++) {
								// Samples become little-endian bytes: -2 (0xFFFE) becomes 0xFE
								// then 0xFF.
								pcm[i * 2] = (byte) (s[i] & 0xFF);
								pcm[i * 2 + 1] = (byte) ((s[i] >>> 8) & 0xFF);
							}
							len = SpeexEncoder.speexEncodeFrame(pcm, speex);
							// Each frame is stored as a 2-byte big-endian length followed by that
							// many encoded bytes.
							dOut.writeShort(len);
							dOut.write(speex, 0, len);
							break;

						default:
							for (int i = 0; i < num_shorts_read; i++) {
								byte_arr = new byte[2];
								byte_arr[0] = (byte) (s[i] & 0xFF);
								byte_arr[1] = (byte) ((s[i] >>> 8) & 0xFF);
								dOut.write(byte_arr);
							}
						}

						counter++;

						// Hand a packet to the transmitter every 15 frames once the connection is up
						if (counter >= 15 && httpReady) {
							counter = 0;
							dOut.flush();
							byte[] b = bOut.toByteArray();
							encodedAudio.offer(b);
							bOutFile.write(b);
							dOut.close();
							bOut = new ByteArrayOutputStream();
							dOut = new DataOutputStream(bOut);
						}
					}

					else if (!isRunning)
						break;
				}

				// Sends and saves any frames still held after the last full batch.
				if (counter > 0) {
					dOut.flush();
					byte[] b = bOut.toByteArray();
					encodedAudio.offer(b);
					bOutFile.write(b);
					dOut.close();
				}

				// Lets the transmitter finish the request and the save thread write the file.
				doneEncoding = true;
			}

			catch (Exception e) {
				handler.post(onTransmitErrorRunnable);
			}
		}
	}
}
