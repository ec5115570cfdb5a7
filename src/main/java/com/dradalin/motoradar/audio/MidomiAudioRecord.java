/*
 * Lazily creates one shared AudioRecord for 16-bit mono microphone capture with a 230400-byte
 * buffer. It first tries AUDIO_SAMPLE_FREQ, and if that throws or does not initialise it tries
 * again at 8000 Hz. The method is synchronized, so concurrent first callers share one instance.
 * The result can be null or uninitialised if the second attempt fails too, so callers must check
 * it.
 */
package com.dradalin.motoradar.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class MidomiAudioRecord
{
	private static AudioRecord instance = null;
	
	private static int AUDIO_SAMPLE_FREQ = 16000;
	private static int AUDIO_SAMPLE_FREQ_FAILSAFE = 8000;
	private static int AUDIO_BUFFER_SIZE = 230400;
		
	public static synchronized AudioRecord getInstance()
	{
		if(instance == null)
		{
			//workaround: record at 8000 Hz on Samsung m900 devices
			if((Build.DEVICE.toLowerCase().indexOf("m900") >= 0) && (Build.PRODUCT.toLowerCase().indexOf("samsung") >= 0)){
				// AUDIO_SAMPLE_FREQ is static, so this change lasts for the rest of the process.
				AUDIO_SAMPLE_FREQ = 8000;
			}	
			//create the new AudioRecord
			try {
				instance = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, AUDIO_BUFFER_SIZE);
			}
			catch(IllegalArgumentException e) {
				instance = null;
			}
			//for some devices, 16000 does not work
			if(instance == null || instance.getState() != AudioRecord.STATE_INITIALIZED){
				// The failed instance is released before the retry so its native resources are
				// freed.
				if(instance != null)
					instance.release();
				try {
					instance = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_FREQ_FAILSAFE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, AUDIO_BUFFER_SIZE);
				}
				catch(IllegalArgumentException e) {
					instance = null;
				}
			}
		}
		return instance;
	}
}
