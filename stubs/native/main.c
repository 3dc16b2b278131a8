/*
 * Stand-in for the game engine's and the emulator core's native library "main" (libmain.so):
 * the engines are not rebuilt here. Each native the Java code declares prints what it received;
 * the emulator core's setters also keep the last value, as the system property "native.<name>".
 */
#include <jni.h>
#include <stdio.h>

static void keep(JNIEnv *env, const char *name, const char *value)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	(*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, value));
}

JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperUserDefined_nativeExitCB(JNIEnv *env, jclass cls)
{
	printf("native: nativeExitCB\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetCoreId(JNIEnv *env, jclass cls, jint coreId)
{
	char id[16];
	printf("native: peSetCoreId %d\n", (int) coreId);
	fflush(stdout);
	snprintf(id, sizeof id, "%d", (int) coreId);
	keep(env, "native.peSetCoreId", id);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetRomFile(JNIEnv *env, jclass cls, jstring romFile)
{
	const char *path = romFile ? (*env)->GetStringUTFChars(env, romFile, NULL) : NULL;
	printf("native: peSetRomFile %s\n", path ? path : "(null)");
	fflush(stdout);
	keep(env, "native.peSetRomFile", path ? path : "(null)");
	if (path)
		(*env)->ReleaseStringUTFChars(env, romFile, path);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetGamepadStat(JNIEnv *env, jclass cls, jintArray stat)
{
	jsize n = stat ? (*env)->GetArrayLength(env, stat) : 0;
	jint *ids = n ? (*env)->GetIntArrayElements(env, stat, NULL) : NULL;
	printf("native: peSetGamepadStat");
	for (jsize i = 0; i < n; i++)
		printf(" %d", (int) ids[i]);
	printf("\n");
	fflush(stdout);
	if (ids)
		(*env)->ReleaseIntArrayElements(env, stat, ids, JNI_ABORT);
}
