/*
 * Stand-in for libpiigame4n, Bowman's native game engine, which is not rebuilt
 * here. It implements the JNI functions of com.taldator.natives.NativeConnection
 * and answers success (StartGame a game id of 1, the others 1). It prints one
 * line per call naming the call and its arguments (not for ticks, control
 * type 1, nor frameCompleteNotify), so a run shows what reached the engine.
 * The lines go to stdout, or are appended to the file PIIGAME4N_LOG names.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_taldator_natives_NativeConnection_##name

static void say(const char *format, ...)
{
	static FILE *out = NULL;
	va_list args;

	if (out == NULL) {
		const char *path = getenv("PIIGAME4N_LOG");
		out = path != NULL ? fopen(path, "a") : NULL;
		if (out == NULL)
			out = stdout;
	}
	fputs("piigame4n: ", out);
	va_start(args, format);
	vfprintf(out, format, args);
	va_end(args);
	fputc('\n', out);
	fflush(out);
}

/* Copies a Java string into buf, "null" for none. */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;

	if (s == NULL) {
		snprintf(buf, size, "null");
		return buf;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

JNIEXPORT jint FN(StartGame)(JNIEnv *env, jobject self, jstring bmpPath, jstring path,
		jint width, jint height, jint orientation)
{
	char a[512], b[512];

	say("StartGame(%s, %s, %d, %d, %d)", text(env, bmpPath, a, sizeof a),
			text(env, path, b, sizeof b), width, height, orientation);
	return 1;
}

JNIEXPORT jint FN(ProcessTouchEvent)(JNIEnv *env, jobject self, jint gameId, jint x, jint y, jint type)
{
	say("ProcessTouchEvent(%d, %d, %d, %d)", gameId, x, y, type);
	return 1;
}

JNIEXPORT jint FN(ProcessKeyEvent)(JNIEnv *env, jobject self, jint gameId, jint keycode, jint keyvalue)
{
	say("ProcessKeyEvent(%d, %d, %d)", gameId, keycode, keyvalue);
	return 1;
}

JNIEXPORT jint FN(GameMsgCenterControl)(JNIEnv *env, jobject self, jint msgtype, jint cmd, jint nRoleInst)
{
	if (msgtype != 1)
		say("GameMsgCenterControl(%d, %d, %d)", msgtype, cmd, nRoleInst);
	return 1;
}

JNIEXPORT jint FN(SurfaceChangeNotify)(JNIEnv *env, jobject self, jobject bitmap, jint width, jint height)
{
	say("SurfaceChangeNotify(%s, %d, %d)", bitmap != NULL ? "bitmap" : "null", width, height);
	return 1;
}

JNIEXPORT jint FN(NotifyMenuCommand)(JNIEnv *env, jobject self, jstring command, jstring cmd, jstring data)
{
	char a[256], b[256], c[256];

	say("NotifyMenuCommand(%s, %s, %s)", text(env, command, a, sizeof a),
			text(env, cmd, b, sizeof b), text(env, data, c, sizeof c));
	return 1;
}

JNIEXPORT jint FN(fillAssetFile1)(JNIEnv *env, jobject self, jobject buffer, jint length)
{
	int ok = buffer != NULL && (*env)->GetDirectBufferAddress(env, buffer) != NULL
			&& (*env)->GetDirectBufferCapacity(env, buffer) == length;

	say("fillAssetFile1(%s, %d) = %d", buffer != NULL ? "buffer" : "null", length, ok);
	return ok;
}

JNIEXPORT void FN(frameCompleteNotify)(JNIEnv *env, jobject self)
{
}
