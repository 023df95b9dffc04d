/*
 * Stand-in for the device library turbo_utils behind TurboUtils: PNG to JPEG and JPEG scaling on
 * libpng and libjpeg-turbo. The picture is resized by scale (nearest pixel; 0 or less keeps the
 * size) and written at the given JPEG quality. When reserve is false the source file is removed
 * after a successful write.
 */
#include <jni.h>
#include <png.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>
#include <unistd.h>

/* Scales the RGB picture, encodes it as JPEG and writes it to path; frees rgb. */
static int write_jpeg(unsigned char *rgb, int w, int h, float scale, int quality, const char *path) {
    int dw = scale > 0 ? (int)(w * scale + 0.5f) : w, dh = scale > 0 ? (int)(h * scale + 0.5f) : h;
    dw = dw < 1 ? 1 : dw;
    dh = dh < 1 ? 1 : dh;
    unsigned char *out = malloc((size_t)dw * dh * 3), *jpeg = NULL;
    unsigned long jpeg_size = 0;
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++)
            memcpy(out + ((size_t)y * dw + x) * 3, rgb + ((size_t)(y * (long)h / dh) * w + x * (long)w / dw) * 3, 3);
    free(rgb);
    tjhandle tj = tjInitCompress();
    int ok = tj && tjCompress2(tj, out, dw, 0, dh, TJPF_RGB, &jpeg, &jpeg_size, TJSAMP_420,
                               quality < 1 ? 1 : quality > 100 ? 100 : quality, 0) == 0;
    FILE *f = ok ? fopen(path, "wb") : NULL;
    ok = f && fwrite(jpeg, 1, jpeg_size, f) == jpeg_size;
    if (f && fclose(f) != 0)
        ok = 0;
    tjFree(jpeg);
    if (tj)
        tjDestroy(tj);
    free(out);
    return ok;
}

static unsigned char *read_png(const char *path, int *w, int *h) {
    png_image img;
    memset(&img, 0, sizeof(img));
    img.version = PNG_IMAGE_VERSION;
    if (!png_image_begin_read_from_file(&img, path))
        return NULL;
    img.format = PNG_FORMAT_RGB;
    unsigned char *rgb = calloc(1, PNG_IMAGE_SIZE(img)); /* transparency lands on black */
    if (!png_image_finish_read(&img, NULL, rgb, 0, NULL)) {
        free(rgb);
        return NULL;
    }
    *w = img.width;
    *h = img.height;
    return rgb;
}

static unsigned char *read_jpeg(const char *path, int *w, int *h) {
    FILE *f = fopen(path, "rb");
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    unsigned char *jpeg = size > 0 ? malloc(size) : NULL, *rgb = NULL;
    rewind(f);
    int ok = jpeg && fread(jpeg, 1, size, f) == (size_t)size;
    fclose(f);
    tjhandle tj = ok ? tjInitDecompress() : NULL;
    int subsamp, colorspace;
    if (tj && tjDecompressHeader3(tj, jpeg, size, w, h, &subsamp, &colorspace) == 0) {
        rgb = malloc((size_t)*w * *h * 3);
        if (tjDecompress2(tj, jpeg, size, rgb, *w, 0, *h, TJPF_RGB, 0) != 0) {
            free(rgb);
            rgb = NULL;
        }
    }
    if (tj)
        tjDestroy(tj);
    free(jpeg);
    return rgb;
}

static jboolean convert(JNIEnv *env, jstring src, jstring dst, jfloat scale, jint quality, jboolean reserve,
                        unsigned char *(*read)(const char *, int *, int *)) {
    if (!src || !dst)
        return JNI_FALSE;
    const char *in = (*env)->GetStringUTFChars(env, src, NULL);
    const char *out = (*env)->GetStringUTFChars(env, dst, NULL);
    int w, h;
    unsigned char *rgb = read(in, &w, &h);
    int ok = rgb && write_jpeg(rgb, w, h, scale, quality, out);
    if (ok && !reserve && strcmp(in, out) != 0)
        unlink(in);
    (*env)->ReleaseStringUTFChars(env, src, in);
    (*env)->ReleaseStringUTFChars(env, dst, out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_android_cloudgame_utils_TurboUtils_nativePngtoJpg(JNIEnv *env, jclass cls, jstring pngPath, jstring jpgPath,
                                                          jfloat scale, jint quality, jboolean reserve) {
    return convert(env, pngPath, jpgPath, scale, quality, reserve, read_png);
}

JNIEXPORT jboolean JNICALL
Java_com_android_cloudgame_utils_TurboUtils_nativeScaleJpg(JNIEnv *env, jclass cls, jstring srcPath, jstring desPath,
                                                          jfloat scale, jint quality, jboolean reserve) {
    return convert(env, srcPath, desPath, scale, quality, reserve, read_jpeg);
}
