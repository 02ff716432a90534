/* Stand-in for the maker's native people library, libTelrerexPeople, which can't be had here:
 * it says what Resources.initialize handed it. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_cn_telrerex_unity_Resources_nativeInitialize(JNIEnv *env, jclass clazz, jobject asset, jstring sdcard)
{
	const char *path = (*env)->GetStringUTFChars(env, sdcard, NULL);
	fprintf(stderr, "libTelrerexPeople: nativeInitialize assets=%s sdcard=%s\n", asset ? "yes" : "no", path);
	(*env)->ReleaseStringUTFChars(env, sdcard, path);
}
