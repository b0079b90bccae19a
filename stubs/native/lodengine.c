/*
 * Stand-in for the game's native engine (its renderer library, not part of this project). It takes
 * LodActivity's JNI calls and prints each one on Java's System.out, so that a run shows, in order,
 * what reached the engine.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_evvorix_game_LodActivity_init(JNIEnv *env, jobject activity, jint width, jint height)
{
	char line[64];
	snprintf(line, sizeof line, "engine: init %dx%d", width, height);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_evvorix_game_LodActivity_render(JNIEnv *env, jobject activity, jfloat time, jint width, jint height, jboolean pause)
{
	char line[64];
	snprintf(line, sizeof line, "engine: render a frame at %dx%d", width, height);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_evvorix_game_LodActivity_touchEvent(JNIEnv *env, jobject activity, jint action, jint count, jfloatArray data, jint stride)
{
	char line[128];
	jfloat *packet = (*env)->GetFloatArrayElements(env, data, NULL);
	snprintf(line, sizeof line, "engine: touch action %d, %d packet(s), the first at %.1f,%.1f with mode %.0f", action, count, packet[0], packet[1], packet[7]);
	(*env)->ReleaseFloatArrayElements(env, data, packet, JNI_ABORT);
	say(env, line);
}
