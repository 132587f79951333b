/*
 * libasset: AssetService.asset() reads the asset file that the bind intent's "asset" extra names
 * (AssetService.mAsset) through AssetInfo's AssetManager, and passes its whole text to
 * AlarmHelper.setAsset. Built by the Maven build with gcc; an Android NDK build takes the same file.
 */
#include <jni.h>

static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

JNIEXPORT void JNICALL
Java_jp_valdefen_libs_alarm_AssetService_asset(JNIEnv *env, jobject thiz)
{
    jclass serviceClass = (*env)->GetObjectClass(env, thiz);
    jfieldID assetField = (*env)->GetFieldID(env, serviceClass, "mAsset", "Ljava/lang/String;");
    jobject path = (*env)->GetObjectField(env, thiz, assetField);

    jclass infoClass = (*env)->FindClass(env, "jp/valdefen/libs/alarm/AssetInfo");
    jfieldID managerField = (*env)->GetStaticFieldID(env, infoClass, "assetManager", "Landroid/content/res/AssetManager;");
    jobject manager = (*env)->GetStaticObjectField(env, infoClass, managerField);
    if (path == NULL || manager == NULL) return;

    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, manager, open, path);
    if (failed(env)) return;

    jclass inClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, inClass, "close", "()V");
    jclass outClass = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jobject out = (*env)->NewObject(env, outClass, (*env)->GetMethodID(env, outClass, "<init>", "()V"));
    jmethodID write = (*env)->GetMethodID(env, outClass, "write", "([BII)V");
    jbyteArray buffer = (*env)->NewByteArray(env, 4096);
    jint n;
    while ((n = (*env)->CallIntMethod(env, in, read, buffer)) > 0) {
        (*env)->CallVoidMethod(env, out, write, buffer, 0, n);
    }
    if (failed(env)) return;
    (*env)->CallVoidMethod(env, in, close);
    if (failed(env)) return;

    jmethodID toString = (*env)->GetMethodID(env, outClass, "toString", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject text = (*env)->CallObjectMethod(env, out, toString, (*env)->NewStringUTF(env, "UTF-8"));
    if (failed(env)) return;

    jclass helperClass = (*env)->FindClass(env, "jp/valdefen/libs/alarm/AlarmHelper");
    jmethodID setAsset = (*env)->GetStaticMethodID(env, helperClass, "setAsset", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, helperClass, setAsset, text);
    failed(env);
}
