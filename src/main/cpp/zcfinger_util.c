/*
 * zcfinger_util: the native half of ModuleTools. It holds the fingerprint module's protocol and
 * hands its packets to the private Java methods that move them over USB.
 *
 * A command is one 64-byte packet with its code in the first byte. The module answers the capture
 * command with the ack packet when a finger is on it, then sends the image packet by packet, one
 * for each next-packet command, and ends with the tail: 64 zero bytes.
 */
#include <jni.h>

enum { PACKET = 64, OPEN = 0x01, CLOSE = 0x02, CAPTURE = 0x03, NEXT = 0x04, ACK = 0xA5 };

static jbyteArray command(JNIEnv *env, jbyte code) {
    jbyteArray packet = (*env)->NewByteArray(env, PACKET);
    (*env)->SetByteArrayRegion(env, packet, 0, 1, &code);
    return packet;
}

static jboolean call_boolean(JNIEnv *env, jobject self, const char *name, jbyte code) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, "([B)Z");
    return method ? (*env)->CallBooleanMethod(env, self, method, command(env, code)) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_example_zcfinger_1util_ModuleTools_Open_1Dev(JNIEnv *env, jobject self) {
    return call_boolean(env, self, "Open_dev", OPEN);
}

JNIEXPORT jboolean JNICALL Java_com_example_zcfinger_1util_ModuleTools_Close_1Dev(JNIEnv *env, jobject self) {
    return call_boolean(env, self, "Close_dev", CLOSE);
}

JNIEXPORT jobject JNICALL Java_com_example_zcfinger_1util_ModuleTools_Collection_1Data(JNIEnv *env, jobject self) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "collection_data",
                                           "([B[B[I[I[B[I)Ljava/util/HashMap;");
    if (!method) return NULL;
    jint ack_values[PACKET];
    for (int i = 0; i < PACKET; i++) ack_values[i] = ACK;
    jintArray ack = (*env)->NewIntArray(env, PACKET);
    (*env)->SetIntArrayRegion(env, ack, 0, PACKET, ack_values);
    /* New arrays are zero-filled: the tail, and a receive buffer that a failed read leaves as the tail. */
    return (*env)->CallObjectMethod(env, self, method, command(env, CAPTURE), command(env, NEXT), ack,
                                    (*env)->NewIntArray(env, PACKET), (*env)->NewByteArray(env, PACKET),
                                    (*env)->NewIntArray(env, PACKET));
}
