/*
 * Stand-in for the device library native_record, the CUDA HEVC encoder behind
 * HevcCudaSingleptrEncoder. It encodes nothing: each pushed NV12 frame (read as plain memory at
 * srcBase with the given pitch) comes back from nativePollEncoded as an EncodedBuffer whose
 * direct buffer holds a malloc'd copy of the frame's bytes, freed by freeNativeBuffer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEY_FRAME 1 /* every frame stands alone */

typedef struct packet {
    struct packet *next;
    unsigned char *data;
    jlong size, pts;
} packet;

typedef struct {
    int width, height, fps;
    packet *head, *tail;
    pthread_mutex_t lock;
    char extradata[64]; /* owned by the encoder until close */
} encoder;

JNIEXPORT jlong JNICALL
Java_com_android_streamingengine_StreamManager_HevcCudaSingleptrEncoder_nativeOpenWithCudaContextPtr(
        JNIEnv *env, jobject thiz, jlong cuCtx, jint width, jint height, jint fps, jint bitrate,
        jstring preset, jstring rc, jstring profile, jboolean enableBFrames) {
    if (width <= 0 || height <= 0)
        return 0;
    encoder *enc = calloc(1, sizeof(encoder));
    enc->width = width;
    enc->height = height;
    enc->fps = fps;
    pthread_mutex_init(&enc->lock, NULL);
    snprintf(enc->extradata, sizeof(enc->extradata), "NV12 %dx%d@%d", width, height, fps);
    return (jlong)(intptr_t)enc;
}

JNIEXPORT jboolean JNICALL
Java_com_android_streamingengine_StreamManager_HevcCudaSingleptrEncoder_nativePushNv12SingleptrAsync(
        JNIEnv *env, jobject thiz, jlong handle, jlong srcBase, jint pitchBytes, jlong timestampNs) {
    encoder *enc = (encoder *)(intptr_t)handle;
    if (!srcBase || pitchBytes < enc->width)
        return JNI_FALSE;
    int rows = enc->height * 3 / 2; /* Y rows, then the interleaved UV rows */
    packet *pkt = calloc(1, sizeof(packet));
    pkt->size = (jlong)enc->width * rows;
    pkt->data = malloc(pkt->size);
    pkt->pts = timestampNs;
    for (int r = 0; r < rows; r++)
        memcpy(pkt->data + (size_t)r * enc->width, (unsigned char *)(intptr_t)srcBase + (size_t)r * pitchBytes, enc->width);
    pthread_mutex_lock(&enc->lock);
    if (enc->tail)
        enc->tail->next = pkt;
    else
        enc->head = pkt;
    enc->tail = pkt;
    pthread_mutex_unlock(&enc->lock);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL
Java_com_android_streamingengine_StreamManager_HevcCudaSingleptrEncoder_nativePollEncoded(
        JNIEnv *env, jobject thiz, jlong handle) {
    encoder *enc = (encoder *)(intptr_t)handle;
    pthread_mutex_lock(&enc->lock);
    packet *pkt = enc->head;
    if (pkt && !(enc->head = pkt->next))
        enc->tail = NULL;
    pthread_mutex_unlock(&enc->lock);
    if (!pkt)
        return NULL;
    jclass cls = (*env)->FindClass(env, "com/android/streamingengine/StreamManager/EncodedBuffer");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/nio/ByteBuffer;JJIII)V");
    jobject data = (*env)->NewDirectByteBuffer(env, pkt->data, pkt->size);
    /* pts and dts are the push timestamp, in nanoseconds */
    jobject out = (*env)->NewObject(env, cls, ctor, data, pkt->pts, pkt->pts, KEY_FRAME, 1, 1000000000);
    free(pkt);
    return out;
}

/* Describes the raw stream; the memory stays the encoder's until nativeClose. */
JNIEXPORT jobject JNICALL
Java_com_android_streamingengine_StreamManager_HevcCudaSingleptrEncoder_nativeGetCodecExtradata(
        JNIEnv *env, jobject thiz, jlong handle) {
    encoder *enc = (encoder *)(intptr_t)handle;
    return (*env)->NewDirectByteBuffer(env, enc->extradata, strlen(enc->extradata));
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_StreamManager_HevcCudaSingleptrEncoder_nativeClose(
        JNIEnv *env, jobject thiz, jlong handle) {
    encoder *enc = (encoder *)(intptr_t)handle;
    for (packet *pkt = enc->head, *next; pkt; pkt = next) {
        next = pkt->next;
        free(pkt->data);
        free(pkt);
    }
    pthread_mutex_destroy(&enc->lock);
    free(enc);
}

/* @JvmStatic companion member: a static method of the outer class. */
JNIEXPORT void JNICALL
Java_com_android_streamingengine_StreamManager_HevcCudaSingleptrEncoder_freeNativeBuffer(
        JNIEnv *env, jclass cls, jobject buffer) {
    if (buffer)
        free((*env)->GetDirectBufferAddress(env, buffer));
}
