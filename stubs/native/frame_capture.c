/*
 * Stand-in for the device library frame_capture behind FrameCaptureNative: instead of grabbing
 * the screen it draws a moving I420 test picture of a set size. start runs a thread that calls
 * postEventFromNative at a steady 30 fps until stop; each nativeUpdateImage fills the frame.
 */
#include <jni.h>
#include <pthread.h>
#include <time.h>

#define FPS 30
#define BLACK_LUMA 24 /* luma at or below this counts as black */
#define I420 1        /* GameVideoFrame.PixelFormat.I420 */

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_capture;  /* global ref to the FrameCaptureNative */
static jobject g_buffer;   /* global ref to the frame's direct ByteBuffer */
static int g_width = 1280, g_height = 720, g_rotation, g_rotate;
static unsigned g_frames;
static volatile int g_running;
static pthread_t g_thread;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void *post_loop(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "frame_capture", NULL};
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK)
        return NULL;
    jmethodID post = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, g_capture),
                                         "postEventFromNative", "()V");
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (g_running) {
        (*env)->CallVoidMethod(env, g_capture, post);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        next.tv_nsec += 1000000000L / FPS;
        if (next.tv_nsec >= 1000000000L) {
            next.tv_sec++;
            next.tv_nsec -= 1000000000L;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeInit(JNIEnv *env, jobject thiz) {
    if (!g_capture)
        g_capture = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeStart(JNIEnv *env, jobject thiz) {
    if (!g_capture || g_running)
        return;
    g_running = 1;
    if (pthread_create(&g_thread, NULL, post_loop, NULL) != 0)
        g_running = 0;
}

JNIEXPORT void JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeStop(JNIEnv *env, jobject thiz) {
    if (!g_running)
        return;
    g_running = 0;
    pthread_join(g_thread, NULL);
}

/* No CUDA context on this stand-in: frames are plain memory. */
JNIEXPORT jlong JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeGetContext(JNIEnv *env, jobject thiz) {
    return 0;
}

/* Fills the next picture into the frame (a gradient moving 4 pixels a frame, grey chroma). */
JNIEXPORT jboolean JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeUpdateImage(JNIEnv *env, jobject thiz, jobject frame) {
    if (!g_capture || !frame)
        return JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    int swap = g_rotate && (g_rotation & 1);
    int w = swap ? g_height : g_width, h = swap ? g_width : g_height;
    jlong size = (jlong)w * h * 3 / 2;
    if (!g_buffer || (*env)->GetDirectBufferCapacity(env, g_buffer) != size) {
        jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
        jobject buffer = (*env)->CallStaticObjectMethod(env, bb,
                (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), (jint)size);
        if (g_buffer)
            (*env)->DeleteGlobalRef(env, g_buffer);
        g_buffer = (*env)->NewGlobalRef(env, buffer);
    }
    unsigned char *p = (*env)->GetDirectBufferAddress(env, g_buffer);
    unsigned shift = 4 * g_frames++;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            p[y * w + x] = 16 + ((x + y + shift) & 0xff) * 219 / 255;
    for (jlong i = (jlong)w * h; i < size; i++)
        p[i] = 128;
    pthread_mutex_unlock(&g_lock);

    jclass cls = (*env)->GetObjectClass(env, frame);
    (*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, cls, "buffer", "Ljava/nio/ByteBuffer;"), g_buffer);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "width", "I"), w);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "height", "I"), h);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "stride", "I"), w);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "format", "I"), I420);
    return JNI_TRUE;
}

/* With rotation on, a 90 or 270 degree rotation swaps the frame's width and height. */
JNIEXPORT void JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeEnableRotation(JNIEnv *env, jobject thiz, jboolean enable) {
    g_rotate = enable;
}

static jboolean set_size(int w, int h) {
    if (w <= 0 || h <= 0)
        return JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    g_width = (w + 1) & ~1;
    g_height = (h + 1) & ~1;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* t is the display rotation (Surface.ROTATION_*). */
JNIEXPORT void JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeChangeOversize(JNIEnv *env, jobject thiz, jint w, jint h, jint t) {
    set_size(w, h);
    g_rotation = t;
}

JNIEXPORT jboolean JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nationUpdateResolution(JNIEnv *env, jobject thiz, jint width, jint height) {
    return set_size(width, height);
}

JNIEXPORT void JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeRelease(JNIEnv *env, jobject thiz) {
    Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeStop(env, thiz);
    if (g_buffer)
        (*env)->DeleteGlobalRef(env, g_buffer);
    if (g_capture)
        (*env)->DeleteGlobalRef(env, g_capture);
    g_buffer = g_capture = NULL;
}

/* Black when every luma sample of the frame's picture is at or below BLACK_LUMA. */
JNIEXPORT jboolean JNICALL
Java_com_volcengine_cloudgame_cgengine_NativeEngine_FrameCaptureNative_nativeIsBlackFrame(JNIEnv *env, jobject thiz, jobject frame) {
    jclass cls = (*env)->GetObjectClass(env, frame);
    jobject buffer = (*env)->GetObjectField(env, frame, (*env)->GetFieldID(env, cls, "buffer", "Ljava/nio/ByteBuffer;"));
    int w = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "width", "I"));
    int h = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "height", "I"));
    int stride = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "stride", "I"));
    if (stride < w)
        stride = w;
    const unsigned char *y = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!y || (jlong)stride * h > (*env)->GetDirectBufferCapacity(env, buffer))
        return JNI_TRUE;
    for (int row = 0; row < h; row++)
        for (int x = 0; x < w; x++)
            if (y[row * stride + x] > BLACK_LUMA)
                return JNI_FALSE;
    return JNI_TRUE;
}
