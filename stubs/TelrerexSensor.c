/* Stand-in for the maker's native sensor library, libTelrerexSensor, which can't be had here:
 * it says what Permission.initialize handed it. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_cn_telrerex_unity_Permission_nativeInitialize(JNIEnv *env, jclass clazz, jobject asset, jstring sdcard)
{
	const char *path = (*env)->GetStringUTFChars(env, sdcard, NULL);
	fprintf(stderr, "libTelrerexSensor: nativeInitialize assets=%s sdcard=%s\n", asset ? "yes" : "no", path);
	(*env)->ReleaseStringUTFChars(env, sdcard, path);
}
