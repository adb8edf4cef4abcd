/*
 * Stand-in for the native library i3sp_compare of the launcher (002_part).
 *
 * Updates.getUAC() asks Windows whether User Account Control is turned on. This system has no
 * User Account Control, so the answer is always 0 (off). The Maven build of 002_part compiles
 * this file into target/libi3sp_compare.so.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_Updates_getUAC(JNIEnv *env, jobject self)
{
	return 0;
}
