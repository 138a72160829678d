/*
 * Stand-in for libFramework, the game's native engine, which is not rebuilt here.
 * It holds the JNI functions that DDMGLSurfaceView and DDMRenderer declare; each one
 * reports its call and arguments through android.util.Log under the tag "Engine"
 * and does nothing more.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMGLSurfaceView_DoCallBack__I(JNIEnv *env, jobject self, jint key)
{
    char message[64];
    snprintf(message, sizeof message, "DoCallBack %d", key);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMGLSurfaceView_DoCallBack__IZ(JNIEnv *env, jobject self, jint key, jboolean success)
{
    char message[64];
    snprintf(message, sizeof message, "DoCallBack %d %s", key, success ? "true" : "false");
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMGLSurfaceView_OnNetworkStatusChanged(JNIEnv *env, jobject self, jboolean connected, jstring typeName)
{
    char message[128];
    const char *name = typeName ? (*env)->GetStringUTFChars(env, typeName, NULL) : NULL;
    snprintf(message, sizeof message, "OnNetworkStatusChanged %s %s", connected ? "true" : "false", name ? name : "null");
    if (name)
        (*env)->ReleaseStringUTFChars(env, typeName, name);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMGLSurfaceView_OnBackKey(JNIEnv *env, jobject self)
{
    report(env, "OnBackKey");
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMGLSurfaceView_OnExit(JNIEnv *env, jobject self)
{
    report(env, "OnExit");
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMGLSurfaceView_nativeOnTouch(JNIEnv *env, jobject self, jint action, jint pointerId, jfloat x, jfloat y)
{
    char message[96];
    snprintf(message, sizeof message, "OnTouch %d %d %.1f %.1f", action, pointerId, x, y);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeInit(JNIEnv *env, jobject self, jint width, jint height)
{
    char message[64];
    snprintf(message, sizeof message, "Init %d %d", width, height);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_nativeRender(JNIEnv *env, jobject self)
{
    report(env, "Render");
}
