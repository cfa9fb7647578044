/*
 * Stand-in for the Qt host (the C++ side of the app, absent here): implements the natives of
 * ru.quaralix.activity.MainActivityJavaNatives and ru.quaralix.cachboxtouch.LemonBankHelperJavaNatives.
 * Each call prints one line "host: name(arguments)" and appends the same line to the file named
 * by the environment variable HOST_LOG, where a test can read it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void record(JNIEnv *env, const char *name, jstring a, jstring b)
{
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char line[8192];
    if (sb)
        snprintf(line, sizeof line, "host: %s(%s, %s)\n", name, sa ? sa : "null", sb);
    else if (a)
        snprintf(line, sizeof line, "host: %s(%s)\n", name, sa);
    else
        snprintf(line, sizeof line, "host: %s()\n", name);
    fputs(line, stdout);
    fflush(stdout);
    const char *path = getenv("HOST_LOG");
    if (path) {
        FILE *f = fopen(path, "a");
        if (f) {
            fputs(line, f);
            fclose(f);
        }
    }
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

#define MAIN(name) Java_ru_quaralix_activity_MainActivityJavaNatives_##name
#define BANK(name) Java_ru_quaralix_cachboxtouch_LemonBankHelperJavaNatives_##name

JNIEXPORT void JNICALL MAIN(activityResumedState)(JNIEnv *env, jclass c) { record(env, "activityResumedState", NULL, NULL); }
JNIEXPORT void JNICALL MAIN(activityPausedState)(JNIEnv *env, jclass c) { record(env, "activityPausedState", NULL, NULL); }
JNIEXPORT void JNICALL MAIN(sendSdCardPath)(JNIEnv *env, jclass c, jstring s) { record(env, "sendSdCardPath", s, NULL); }
JNIEXPORT void JNICALL MAIN(sendLogMessage)(JNIEnv *env, jclass c, jstring s) { record(env, "sendLogMessage", s, NULL); }
JNIEXPORT void JNICALL MAIN(sendBarcodeResult)(JNIEnv *env, jclass c, jstring s) { record(env, "sendBarcodeResult", s, NULL); }
JNIEXPORT void JNICALL MAIN(sendPrinterInitResult)(JNIEnv *env, jclass c, jstring s) { record(env, "sendPrinterInitResult", s, NULL); }
JNIEXPORT void JNICALL MAIN(sendServiceVersionResult)(JNIEnv *env, jclass c, jstring s) { record(env, "sendServiceVersionResult", s, NULL); }
JNIEXPORT void JNICALL MAIN(sendPrinterVersion)(JNIEnv *env, jclass c, jstring s) { record(env, "sendPrinterVersion", s, NULL); }
JNIEXPORT void JNICALL MAIN(sendCheckSdkServiceInstalledResult)(JNIEnv *env, jclass c, jstring s) { record(env, "sendCheckSdkServiceInstalledResult", s, NULL); }

JNIEXPORT void JNICALL BANK(initFinished)(JNIEnv *env, jclass c) { record(env, "initFinished", NULL, NULL); }
JNIEXPORT void JNICALL BANK(sendPayFinished)(JNIEnv *env, jclass c, jstring a, jstring b) { record(env, "sendPayFinished", a, b); }
JNIEXPORT void JNICALL BANK(sendPayError)(JNIEnv *env, jclass c, jstring s) { record(env, "sendPayError", s, NULL); }
