/*
 * Stand-in for libwhbstLib, the maker's native library behind bst.func, which is not in the
 * project. It holds no card key: the two natives that the app calls return null.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_bst_func_RFCardKey1(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_bst_func_RFCardKey2(JNIEnv *env, jclass cls, jbyteArray data) {
    return NULL;
}
