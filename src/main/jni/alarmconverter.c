/*
 * libalarmconverter: hands AlarmConverter the AES key that the ".enc" sound assets are encrypted
 * with. Built by the Maven build with gcc; an Android NDK build takes the same file.
 */
#include <jni.h>

static const jbyte KEY[16] = {
    0x33, 0x3d, 0x07, 0x4b, 0x05, 0x46, 0xdf, 0xe1, 0x56, 0xbd, 0xa2, 0x9b, 0xa5, 0xfa, 0x3f, 0x90
};

JNIEXPORT jobject JNICALL
Java_jp_valdefen_libs_alarm_AlarmConverter_getKeySpec(JNIEnv *env, jclass clazz)
{
    jbyteArray key = (*env)->NewByteArray(env, sizeof(KEY));
    (*env)->SetByteArrayRegion(env, key, 0, sizeof(KEY), KEY);
    jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jmethodID init = (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, specClass, init, key, (*env)->NewStringUTF(env, "AES"));
}
