/*
 * Plays one audio clip and drives a single ImageView as its play/stop toggle. The clip is either
 * raw Speex frames in an app-private file, decoded to PCM and written to an AudioTrack, or any
 * file or Uri handed to MediaPlayer. play starts a new worker thread. The thread posts start,
 * completion or error runnables to a Handler created along with the player, so the flags, the
 * button icon and the listeners change on that Handler's thread. setButton must come before play,
 * because play, onPlayStart and stop use button without a null check.
 */
package com.dradalin.motoradar.audio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayer
{

	/**
	 * play picks SpeexPlaybackThread only for this value; TYPE_OTHER and any other value use
	 * MediaPlayer.
	 */
	public static final int TYPE_SPEEX = 1;

	public static final int TYPE_OTHER = 2;

	private Context context;

	private ImageView button;

	private Uri uri;

	private String filename;

	private Drawable playIcon;

	private Drawable stopIcon;

	private Drawable loadingIcon;

	private Animation loadingAnimation;

	public APILog apiLog;

	/**
	 * Written by the worker thread in run and read and cleared by stopPlayback on the caller's
	 * thread, hence volatile.
	 */
	private volatile MediaPlayer mp;

	private AudioTrack audioTrack;

	private int speexFrequency = 16000;

	/**
	 * Samples per decoded Speex frame; setSpeexFrequency keeps it in step with speexFrequency.
	 */
	private int frameSize = 320;

	private boolean isLocal = false;

	private PlaybackThread playbackThread;

	private int type;

	private boolean isPlaying = false;

	private boolean isPreparing = false;

	private OnPlayInitListener onPlayInitListener = null;

	private OnPlayStartListener onPlayStartListener = null;

	private OnStopListener onStopListener = null;

	private OnPlayCompleteListener onPlayCompleteListener = null;

	private Handler handler = new Handler();

	public boolean sendLogs = true;

	/**
	 * Uri playback always goes through MediaPlayer, and a cancel is logged as "play_preview".
	 */
	public AudioPlayer(Context context,Uri uri){
		this.context = context;
		this.uri = uri;
		this.type = TYPE_OTHER;
		isLocal = false;
		init();
	}

	/**
	 * The name is opened with Context.openFileInput, so it refers to a file in the app's private
	 * files directory.
	 */
	public AudioPlayer(Context context, String filename,int type)
	{
		this.context = context;
		this.filename = filename;
		this.type = type;
		isLocal = true;
		init();
	}

	/**
	 * The loading animation spins the icon around its own centre once every 2000 ms and repeats
	 * until it is cleared.
	 */
	private void init()
	{
		apiLog = new APILog();
		apiLog.setMethod("playPreview");
		playIcon = context.getResources().getDrawable(R.drawable.play_button);
		stopIcon = context.getResources().getDrawable(R.drawable.stop_button);
		loadingIcon = context.getResources().getDrawable(R.drawable.icon_sound_loading);
		loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(2000);
        loadingAnimation.setRepeatMode(Animation.RESTART);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());
	}

	/**
	 * 16000 Hz gives 320 samples per frame and any other rate gives 160, so 8000 Hz also gets 160;
	 * both are 20 ms of audio. Call this before play, since the Speex thread reads both values
	 * when it starts.
	 */
	public void setSpeexFrequency(int f)
	{
		speexFrequency = f;

		if (speexFrequency == 16000)
		{
			frameSize = 320;
		}
		else
		{
			frameSize = 160;
		}
	}

	/**
	 * The icon is set from the current state, so a button attached mid-playback shows stop or
	 * loading instead of play.
	 */
	public void setButton(ImageView button)
	{
		this.button = button;
		if (isPlaying)
		{
			this.button.setImageDrawable(stopIcon);
			this.button.clearAnimation();
		}
		else if (isPreparing)
		{
			this.button.setImageDrawable(loadingIcon);
			this.button.startAnimation(loadingAnimation);
		}
		else
		{
			this.button.setImageDrawable(playIcon);
			this.button.clearAnimation();
		}
		this.button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onButtonClick();
			}
		});
		
		// Returning true consumes every touch, so for touches the toggle fires here on ACTION_UP
		// rather than through the view's own click handling.
		this.button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
					onButtonClick();
				return true;
			}
		});
	}

	public void setPlayIcon(Drawable icon)
	{
		playIcon = icon;
	}

	public void setStopIcon(Drawable icon)
	{
		stopIcon = icon;
	}

	public void setLoadingIcon(Drawable icon)
	{
		loadingIcon = icon;
	}

	public void setLoadingAnimation(Animation a)
	{
		loadingAnimation = a;
	}

	/**
	 * While the clip is preparing, a click cancels it too. The log method is switched to "cancel"
	 * for one send and then restored to "playPreview" with an empty type, so the next start log is
	 * not tagged as a cancel.
	 */
	private void onButtonClick()
	{
		if (!isPlaying && !isPreparing)
		{
			play();
		}
		else
		{
			stop();
			apiLog.setMethod("cancel");
			if (isLocal)
			{
				apiLog.setParam("type", "play_query");
			}
			else
			{
				apiLog.setParam("type", "play_preview");
			}
			apiLog.sendAsync();
			apiLog.setMethod("playPreview");
			apiLog.setParam("type", "");
		}
	}

	/**
	 * Each call builds and starts a fresh thread and replaces playbackThread.
	 */
	public void play()
	{
		isPreparing = true;
		button.setImageDrawable(loadingIcon);
		button.startAnimation(loadingAnimation);

		if (onPlayInitListener != null)
		{
			onPlayInitListener.onPlayInit(this);
		}

		if (type == TYPE_SPEEX)
		{
			playbackThread = new SpeexPlaybackThread();
		}
		else
		{
			playbackThread = new OtherPlaybackThread();
		}

		playbackThread.start();
	}

	/**
	 * The base stopPlayback does nothing; both subclasses override it.
	 */
	private abstract class PlaybackThread extends Thread
	{
		public void stopPlayback()
		{
		}
	};

	private class OtherPlaybackThread extends PlaybackThread
	{
		public void run()
		{
			try
			{
				mp = new MediaPlayer();

				// MediaPlayer callbacks arrive off the UI path, so each one only posts to handler.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						handler.post(onPlayCompleteRunnable);
					}
				});

				mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						handler.post(onPlayErrorRunnable);
						return true;
					}
				});

				if(isLocal)
				{
					FileInputStream fis = context.openFileInput(filename);
					try
					{
						// The descriptor is handed over before the stream is closed in finally.
						mp.setDataSource(fis.getFD());
					}
					finally
					{
						fis.close();
					}
				}
				else
					mp.setDataSource(context, uri);

				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						mp.start();
						handler.post(onPlayStartRunnable);
					}
				});

				// stopPlayback came before there was a player to release, so it is released here
				if (isInterrupted())
				{
					mp.release();
					return;
				}
				// prepareAsync returns at once and run ends; playback then continues through the
				// prepared, completion and error callbacks.
				mp.prepareAsync();
			}
			catch (Exception e)
			{
				// Any failure while building the player posts the error runnable, which ends in
				// stop().
				handler.post(onPlayErrorRunnable);
			}
		}

		/**
		 * A prepared or playing player is stopped or reset before release. Before run has created
		 * mp there is nothing to release here, and run sees the interrupt.
		 */
		public void stopPlayback()
		{
			this.interrupt();
			if (mp == null)
			{
				return;
			}
			if (mp.isPlaying())
			{
				mp.stop();
			}
			else
			{
				mp.reset();
			}
			mp.release();
			// Clearing mp makes later stopPlayback calls return at the null check.
			mp = null;
		}
	}

	private class SpeexPlaybackThread extends PlaybackThread
	{
		/**
		 * Set from the handler's thread and polled by both the decode loop and the wait loop
		 * below.
		 */
		private volatile boolean stopped = false;

		@Override
		public void run()
		{
			SpeexDecoder.initialize(frameSize);
			FileInputStream fis = null;

			try
			{
				fis = context.openFileInput(filename);
				// The size is taken before any reads and is used only for the end-of-playback
				// marker.
				long size = fis.available();
				DataInputStream is = new DataInputStream(fis);

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, speexFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 200000, AudioTrack.MODE_STREAM);
				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
				{
					@Override
					public void onMarkerReached(AudioTrack track)
					{
						handler.post(onPlayCompleteRunnable);
					}

					@Override
					public void onPeriodicNotification(AudioTrack track)
					{
					}
				});

				// skip the 80-byte file header
				byte[] header = new byte[80];
				is.read(header);
				short len;
				int frames_decoded = 0;

				while (is.available() > 0 && !stopped)
				{
					// Each record is a two-byte big-endian length followed by that many encoded
					// bytes, decoded into frameSize samples.
					byte[] buf = new byte[(len = is.readShort())];
					is.read(buf);
					short[] rawdata = new short[frameSize];
					SpeexDecoder.speexDecodeFrame(len, buf, rawdata);
					if (!stopped)
					{
						audioTrack.write(rawdata, 0, rawdata.length);
						frames_decoded++;

						if (frames_decoded == 1)
						{
							// Set once, after the first frame. Example: size 7280, frameSize 320
							// and 16000 Hz give 16000 × (7280 − 322) / 72 / 50 = 30924.4,
							// truncated to frame 30924.
							audioTrack.setNotificationMarkerPosition((int) (((float) speexFrequency) * (((float) size) - (rawdata.length + 2)) / 72f / 50f));
						}

						if (frames_decoded == 5)
						{
							// Playback starts only once five decoded frames are queued, so the
							// track has data buffered before it runs. Files with fewer than five
							// frames start once all of them are written, below.
							audioTrack.play();
							handler.post(onPlayStartRunnable);
						}
					}
					else
					{
						break;
					}
				}
				if (!stopped && frames_decoded > 0 && frames_decoded < 5)
				{
					audioTrack.play();
					handler.post(onPlayStartRunnable);
				}
				is.close();
				// Once every frame is written, the thread polls every 200 ms until stopPlayback
				// sets stopped, which happens on completion or on a user stop. An interrupt ends
				// the thread at once.
				while (!stopped)
				{
					try
					{
						sleep(200);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}

				// The track is stopped and flushed only if it is still playing, and released either way.
				if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				{
					audioTrack.stop();
					audioTrack.flush();
				}
				audioTrack.release();
			}
			catch (FileNotFoundException e)
			{
				handler.post(onPlayErrorRunnable);
			}
			catch (IOException e)
			{
				handler.post(onPlayErrorRunnable);
			}
			finally
			{
				// Closes the file on every exit path and ignores errors from close.
				try
				{
					if (fis != null)
						fis.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		@Override
		public void stopPlayback()
		{
			stopped = true;
		}
	};

	/**
	 * Created once and reused for every post, so start, completion and error handling all run on
	 * handler's thread.
	 */
	private final Runnable onPlayStartRunnable = new Runnable()
	{
		public void run()
		{
			onPlayStart();
		}
	};
	
	private final Runnable onPlayCompleteRunnable = new Runnable()
	{
		public void run()
		{
			onPlayComplete();
		}
	};
	
	private final Runnable onPlayErrorRunnable = new Runnable()
	{
		public void run()
		{
			onPlayError();
		}
	};

	/**
	 * Sends the start log once per playback, only while sendLogs is true.
	 */
	private void onPlayStart()
	{
		isPreparing = false;
		isPlaying = true;
		if (!isLocal)
		{
			button.clearAnimation();
		}
		button.setImageDrawable(stopIcon);
		if (onPlayStartListener != null)
		{
			onPlayStartListener.onPlayStart(this);
		}
		if(sendLogs) apiLog.sendAsync();
	}

	/**
	 * Does nothing when idle, so calls after completion or error do not reach stopPlayback or the
	 * stop listener again.
	 */
	public void stop()
	{
		if (isPlaying || isPreparing)
		{
			isPlaying = false;
			isPreparing = false;
			button.setImageDrawable(playIcon);
			button.clearAnimation();
			playbackThread.stopPlayback();
			if (onStopListener != null)
			{
				onStopListener.onStop(this);
			}
		}
	}

	/**
	 * stopPlayback here releases the MediaPlayer or ends the Speex wait loop, which then releases
	 * the track. The complete listener fires here, and the stop listener does not.
	 */
	private void onPlayComplete()
	{
		isPlaying = false;
		isPreparing = false;
		playbackThread.stopPlayback();
		button.setImageDrawable(playIcon);
		if (onPlayCompleteListener != null)
		{
			onPlayCompleteListener.onPlayComplete(this);
		}
	}

	/**
	 * The flags are cleared after stop() as well, which covers the case where stop() was a no-op.
	 */
	public void onPlayError()
	{
		stop();
		isPlaying = false;
		isPreparing = false;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public boolean isPreparing()
	{
		return isPreparing;
	}

	/* ######### EVENT LISTENER INTERFACES ########## */

	public interface OnPlayInitListener
	{
		public void onPlayInit(AudioPlayer player);
	}

	public void setOnPlayInitListener(OnPlayInitListener listener)
	{
		this.onPlayInitListener = listener;
	}

	public interface OnPlayStartListener
	{
		public void onPlayStart(AudioPlayer player);
	}

	public void setOnPlayStartListener(OnPlayStartListener listener)
	{
		this.onPlayStartListener = listener;
	}

	public interface OnStopListener
	{
		public void onStop(AudioPlayer player);
	}

	public void setOnStopListener(OnStopListener listener)
	{
		this.onStopListener = listener;
	}

	public interface OnPlayCompleteListener
	{
		public void onPlayComplete(AudioPlayer player);
	}

	public void setOnPlayCompleteListener(OnPlayCompleteListener listener)
	{
		this.onPlayCompleteListener = listener;
	}
	
	/**
	 * Only the start log depends on this flag; the cancel log in onButtonClick is sent either way.
	 */
	public void disableLogging()
	{
		sendLogs = false;
	}
	
	public void enableLogging()
	{
		sendLogs = true;
	}

}
