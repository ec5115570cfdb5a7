/*
 * Native Speex decoder bindings from the speex library; initialize, being synchronized, sets the
 * decoder up only once while the class is loaded.
 */
package com.dradalin.motoradar.audio;

public class SpeexDecoder {
	static boolean initialized = false;

	public static synchronized void initialize(int frame_size) {
		if (!initialized) {
			initialized = true;
			SpeexDecoder.speexDecoderInitialize(frame_size);
		}
	}

	public static native void speexDecoderInitialize(int frame_size);

	public static native int speexDecodeFrame(int len, byte[] encoded,
			short[] lin);

	public static native void speexDecoderDestroy();

	static {
		System.loadLibrary("speex");
	}
}
