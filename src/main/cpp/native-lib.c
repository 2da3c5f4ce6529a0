#include <jni.h>

/* MainActivity.stringFromJNI(): a short greeting from the native side. */
JNIEXPORT jstring JNICALL
Java_com_valrovo_flapix_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from C");
}
