/*
 * libmp3_tools: the native side of com.ixleria.repeat.NativeEngine. It decodes MP3 files to
 * 16-bit PCM through libmpg123 and finds the pauses between sentences.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <mpg123.h>

/* Opens path for 16-bit output at the file's own rate and channels. NULL on failure. */
static mpg123_handle *open_file(JNIEnv *env, jstring jpath, long *rate, int *channels)
{
	int err, encoding;
	const char *path;
	mpg123_handle *mh;

	if (jpath == NULL) return NULL;
	mpg123_init();
	mh = mpg123_new(NULL, &err);
	if (mh == NULL) return NULL;
	mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	err = mpg123_open(mh, path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (err != MPG123_OK || mpg123_getformat(mh, rate, channels, &encoding) != MPG123_OK) {
		mpg123_delete(mh);
		return NULL;
	}
	mpg123_format_none(mh);
	mpg123_format(mh, *rate, *channels, MPG123_ENC_SIGNED_16);
	return mh;
}

/* Decodes up to size bytes; returns the bytes read, 0 at the end, -1 on error. */
static long read_pcm(mpg123_handle *mh, unsigned char *buf, size_t size)
{
	size_t done = 0;
	int err;

	do {
		err = mpg123_read(mh, buf, size, &done);
	} while (err == MPG123_NEW_FORMAT && done == 0);
	if (done > 0 || err == MPG123_OK || err == MPG123_DONE) return (long) done;
	return -1;
}

static int seek_ms(mpg123_handle *mh, jint ms)
{
	long rate;
	int channels, encoding;
	off_t pos;

	mpg123_getformat(mh, &rate, &channels, &encoding);
	pos = mpg123_seek(mh, (off_t) ms * rate / 1000, SEEK_SET);
	return pos < 0 ? -1 : (int) (pos * 1000 / rate);
}

/* Returns a handle, 0 on failure; info gets the duration in ms, the sample rate and channels. */
JNIEXPORT jlong JNICALL Java_com_ixleria_repeat_NativeEngine_open(JNIEnv *env, jobject obj,
		jstring jpath, jintArray jinfo)
{
	long rate;
	int channels;
	jint info[3];
	mpg123_handle *mh = open_file(env, jpath, &rate, &channels);

	if (mh == NULL) return 0;
	mpg123_scan(mh);
	info[0] = (jint) (mpg123_length(mh) * 1000 / rate);
	info[1] = (jint) rate;
	info[2] = channels;
	(*env)->SetIntArrayRegion(env, jinfo, 0, 3, info);
	return (jlong) (intptr_t) mh;
}

JNIEXPORT jint JNICALL Java_com_ixleria_repeat_NativeEngine_seek(JNIEnv *env, jobject obj,
		jlong handle, jint ms)
{
	return seek_ms((mpg123_handle *) (intptr_t) handle, ms);
}

JNIEXPORT jint JNICALL Java_com_ixleria_repeat_NativeEngine_read(JNIEnv *env, jobject obj,
		jlong handle, jbyteArray jbuf)
{
	jsize size = (*env)->GetArrayLength(env, jbuf);
	jbyte *buf = (*env)->GetByteArrayElements(env, jbuf, NULL);
	long done = read_pcm((mpg123_handle *) (intptr_t) handle, (unsigned char *) buf, size);

	(*env)->ReleaseByteArrayElements(env, jbuf, buf, 0);
	return (jint) done;
}

JNIEXPORT void JNICALL Java_com_ixleria_repeat_NativeEngine_close(JNIEnv *env, jobject obj,
		jlong handle)
{
	mpg123_delete((mpg123_handle *) (intptr_t) handle);
}

/*
 * Decodes fromMs..toMs in 10 ms frames and finds the longest run of frames whose mean absolute
 * level is under threshold. Its start and end go to ret[0] and ret[1]; with none, both are toMs.
 */
JNIEXPORT void JNICALL Java_com_ixleria_repeat_NativeEngine_findBlank(JNIEnv *env, jobject obj,
		jstring jpath, jint fromMs, jint toMs, jint threshold, jintArray jret)
{
	jint ret[2] = { toMs, toMs };
	long rate;
	int channels, i, n, run = 0, best = 0, bestEnd = 0;
	mpg123_handle *mh = open_file(env, jpath, &rate, &channels);

	if (mh != NULL) {
		int samples = (int) (rate / 100) * channels;
		short *frame = malloc(samples * sizeof(short));
		int frames = (toMs - fromMs) / 10;

		if (frame != NULL && seek_ms(mh, fromMs) >= 0) {
			for (i = 0; i < frames; i++) {
				long sum = 0;
				if (read_pcm(mh, (unsigned char *) frame, samples * sizeof(short))
						!= (long) (samples * sizeof(short))) break;
				for (n = 0; n < samples; n++) sum += abs(frame[n]);
				run = sum / samples < threshold ? run + 1 : 0;
				if (run > best) {
					best = run;
					bestEnd = i + 1;
				}
			}
		}
		if (best > 0) {
			ret[0] = fromMs + (bestEnd - best) * 10;
			ret[1] = fromMs + bestEnd * 10;
		}
		free(frame);
		mpg123_delete(mh);
	}
	(*env)->SetIntArrayRegion(env, jret, 0, 2, ret);
}
