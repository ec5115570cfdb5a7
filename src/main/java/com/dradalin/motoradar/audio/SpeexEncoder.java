/*
 * Native Speex encoder bindings, loaded from the speex library when the class loads.
 */
package com.dradalin.motoradar.audio;

public class SpeexEncoder {
	public static native void speexEncoderInitialize(int frame_size);

	public static native int speexEncodeFrame(byte[] lin, byte[] encoded);

	public static native void speexEncoderDestroy();

	static {
		System.loadLibrary("speex");
	}
}
