/*
 * libspeex.so: the native side of audio/SpeexEncoder and audio/SpeexDecoder, over libspeex.
 *
 * The Java methods are static, so there is one encoder and one decoder per process. A frame of
 * 320 samples is 20 ms of wideband audio (16000 Hz), 160 samples 20 ms of narrowband (8000 Hz).
 * The encoder takes one frame of 16-bit little-endian PCM bytes and writes its encoded bytes into
 * the caller's buffer; the decoder takes one encoded frame and gives back one frame of samples.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

static void *enc_state = NULL;
static SpeexBits enc_bits;
static int enc_frame_size;

static void *dec_state = NULL;
static SpeexBits dec_bits;
static int dec_frame_size;

static const SpeexMode *mode_for(int frame_size)
{
	return speex_lib_get_mode(frame_size == 320 ? SPEEX_MODEID_WB : SPEEX_MODEID_NB);
}

JNIEXPORT void JNICALL Java_com_dradalin_motoradar_audio_SpeexEncoder_speexEncoderDestroy(JNIEnv *env, jclass cls)
{
	if (enc_state != NULL) {
		speex_bits_destroy(&enc_bits);
		speex_encoder_destroy(enc_state);
		enc_state = NULL;
	}
}

JNIEXPORT void JNICALL Java_com_dradalin_motoradar_audio_SpeexEncoder_speexEncoderInitialize(JNIEnv *env, jclass cls, jint frame_size)
{
	/* a new recorder sets the encoder up again: the old state goes first */
	Java_com_dradalin_motoradar_audio_SpeexEncoder_speexEncoderDestroy(env, cls);
	enc_state = speex_encoder_init(mode_for(frame_size));
	speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &enc_frame_size);
	speex_bits_init(&enc_bits);
}

/* lin: enc_frame_size samples as little-endian byte pairs; returns the count of bytes written */
JNIEXPORT jint JNICALL Java_com_dradalin_motoradar_audio_SpeexEncoder_speexEncodeFrame(JNIEnv *env, jclass cls, jbyteArray lin, jbyteArray encoded)
{
	jbyte pcm[2 * 320];
	spx_int16_t samples[320];
	jbyte *out;
	int i, n;

	(*env)->GetByteArrayRegion(env, lin, 0, 2 * enc_frame_size, pcm);
	if ((*env)->ExceptionCheck(env))
		return 0;
	for (i = 0; i < enc_frame_size; i++)
		samples[i] = (spx_int16_t) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));

	speex_bits_reset(&enc_bits);
	speex_encode_int(enc_state, samples, &enc_bits);

	out = (*env)->GetByteArrayElements(env, encoded, NULL);
	n = speex_bits_write(&enc_bits, (char *) out, (*env)->GetArrayLength(env, encoded));
	(*env)->ReleaseByteArrayElements(env, encoded, out, 0);
	return n;
}

JNIEXPORT void JNICALL Java_com_dradalin_motoradar_audio_SpeexDecoder_speexDecoderDestroy(JNIEnv *env, jclass cls)
{
	if (dec_state != NULL) {
		speex_bits_destroy(&dec_bits);
		speex_decoder_destroy(dec_state);
		dec_state = NULL;
	}
}

JNIEXPORT void JNICALL Java_com_dradalin_motoradar_audio_SpeexDecoder_speexDecoderInitialize(JNIEnv *env, jclass cls, jint frame_size)
{
	Java_com_dradalin_motoradar_audio_SpeexDecoder_speexDecoderDestroy(env, cls);
	dec_state = speex_decoder_init(mode_for(frame_size));
	speex_decoder_ctl(dec_state, SPEEX_GET_FRAME_SIZE, &dec_frame_size);
	speex_bits_init(&dec_bits);
}

/* len: the count of encoded bytes; returns the count of samples written to lin, or libspeex's error */
JNIEXPORT jint JNICALL Java_com_dradalin_motoradar_audio_SpeexDecoder_speexDecodeFrame(JNIEnv *env, jclass cls, jint len, jbyteArray encoded, jshortArray lin)
{
	spx_int16_t samples[320];
	char *bytes = malloc(len);
	int ret;

	/* throws ArrayIndexOutOfBoundsException, before writing anything, if len is not within encoded */
	(*env)->GetByteArrayRegion(env, encoded, 0, len, (jbyte *) bytes);
	if ((*env)->ExceptionCheck(env)) {
		free(bytes);
		return -1;
	}
	speex_bits_read_from(&dec_bits, bytes, len);
	free(bytes);

	ret = speex_decode_int(dec_state, &dec_bits, samples);
	if (ret < 0)
		return ret;
	(*env)->SetShortArrayRegion(env, lin, 0, dec_frame_size, samples);
	return dec_frame_size;
}
