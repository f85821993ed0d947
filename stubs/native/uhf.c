/*
 * Stand-in for the terminal's UHF power library: the SerialPort power calls switch a simulated
 * module supply, whose state ("1" on, "0" off) goes to the file named by the system property
 * stub.uhf.powerfile, when it is set.
 */
#include <jni.h>
#include <stdio.h>

static void power(JNIEnv *env, const char *state) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "stub.uhf.powerfile");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, get, name);
    if (path != NULL) {
        const char *file = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *out = fopen(file, "w");
        if (out != NULL) {
            fputs(state, out);
            fclose(out);
        }
        (*env)->ReleaseStringUTFChars(env, path, file);
    }
}

JNIEXPORT void JNICALL Java_com_rallalia_company_uhflibrary_SerialPort_psampoweron(JNIEnv *env, jobject self) {
    power(env, "1");
}

JNIEXPORT void JNICALL Java_com_rallalia_company_uhflibrary_SerialPort_psampoweroff(JNIEnv *env, jobject self) {
    power(env, "0");
}

JNIEXPORT void JNICALL Java_com_valdalio_uniplugin_1pda_1panling_SerialPort_psampoweron(JNIEnv *env, jobject self) {
    power(env, "1");
}

JNIEXPORT void JNICALL Java_com_valdalio_uniplugin_1pda_1panling_SerialPort_psampoweroff(JNIEnv *env, jobject self) {
    power(env, "0");
}
