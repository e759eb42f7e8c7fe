/*
 * Native side of DesignPlacementAlgorithmInterface (library "DesignPlacement").
 *
 * deskewImage straightens the hoop area the user marked in the photo: the four corners
 * (TL, TR, BR, BL) are mapped onto an upright rectangle with a perspective transform.
 * findHoopROI looks for the hoop in the photo and returns its four corners.
 *
 * Pixels are ARGB ints in row-major order with a stride equal to the width, as
 * Bitmap.getPixels gives them. Results reach Java through the class's own fields: the int[]
 * fields are allocated by calling the private resize methods, then filled here.
 * Every call works on its own malloc'd buffers; nothing is kept between calls.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* Return codes. Java only checks for 0. */
#define DP_OK 0
#define DP_BAD_ARGUMENT 1
#define DP_DEGENERATE 2
#define DP_NO_MEMORY 3
#define DP_JAVA_ERROR 4
#define DP_NOT_FOUND 5

/* Largest deskewed width accepted, so a very thin quadrilateral cannot ask for a huge image. */
#define DP_MAX_OUTPUT_WIDTH 16384

/* A region must cover at least 1/DP_MIN_REGION_DIVISOR of the image to count as the hoop. */
#define DP_MIN_REGION_DIVISOR 100

static double dp_distance(double x0, double y0, double x1, double y1)
{
    return sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
}

/*
 * Copies the Java pixel array into a malloc'd buffer after checking that it holds
 * width * height pixels. Returns NULL on bad input or when memory runs out.
 */
static jint *dp_copy_pixels(JNIEnv *env, jint width, jint height, jintArray imageData)
{
    long long count;
    jint *pixels;

    if (imageData == NULL || width <= 0 || height <= 0) {
        return NULL;
    }
    count = (long long) width * (long long) height;
    if (count > 0x7fffffffLL || (*env)->GetArrayLength(env, imageData) < count) {
        return NULL;
    }
    pixels = malloc((size_t) count * sizeof(jint));
    if (pixels == NULL) {
        return NULL;
    }
    (*env)->GetIntArrayRegion(env, imageData, 0, (jsize) count, pixels);
    return pixels;
}

/*
 * Calls one of the class's private resize methods (signature (I)V) and copies values into the
 * int[] field it allocated. Returns DP_OK or DP_JAVA_ERROR.
 */
static int dp_fill_java_array(JNIEnv *env, jobject thiz, const char *resizeMethod,
                              const char *arrayField, const jint *values, jint count)
{
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    jmethodID resize;
    jfieldID field;
    jintArray array;

    resize = (*env)->GetMethodID(env, clazz, resizeMethod, "(I)V");
    if (resize == NULL) {
        return DP_JAVA_ERROR;
    }
    (*env)->CallVoidMethod(env, thiz, resize, count);
    if ((*env)->ExceptionCheck(env)) {
        return DP_JAVA_ERROR;
    }
    field = (*env)->GetFieldID(env, clazz, arrayField, "[I");
    if (field == NULL) {
        return DP_JAVA_ERROR;
    }
    array = (jintArray) (*env)->GetObjectField(env, thiz, field);
    if (array == NULL || (*env)->GetArrayLength(env, array) < count) {
        return DP_JAVA_ERROR;
    }
    (*env)->SetIntArrayRegion(env, array, 0, count, values);
    return (*env)->ExceptionCheck(env) ? DP_JAVA_ERROR : DP_OK;
}

/* Nothing needs setting up: all state lives in the Java object. */
JNIEXPORT jint JNICALL
Java_com_callatia_husqvarnaviking_embroiderymonitor_Algorithm_DesignPlacementAlgorithmInterface_nativeInit(
        JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return DP_OK;
}

/*
 * Reads the source pixel at (x, y) by bilinear interpolation of each ARGB channel, alpha
 * included. Coordinates outside the image are clamped to its edge.
 */
static jint dp_sample(const jint *pixels, jint width, jint height, double x, double y)
{
    int x0, y0, x1, y1, shift;
    double fx, fy;
    unsigned int p00, p10, p01, p11, result = 0;

    /* Written as !(>=) so that a NaN also ends up at 0. */
    if (!(x >= 0.0)) x = 0.0;
    if (!(y >= 0.0)) y = 0.0;
    if (x > width - 1) x = width - 1;
    if (y > height - 1) y = height - 1;
    x0 = (int) x;
    y0 = (int) y;
    x1 = x0 + 1 < width ? x0 + 1 : x0;
    y1 = y0 + 1 < height ? y0 + 1 : y0;
    fx = x - x0;
    fy = y - y0;

    p00 = (unsigned int) pixels[(long) y0 * width + x0];
    p10 = (unsigned int) pixels[(long) y0 * width + x1];
    p01 = (unsigned int) pixels[(long) y1 * width + x0];
    p11 = (unsigned int) pixels[(long) y1 * width + x1];

    for (shift = 0; shift < 32; shift += 8) {
        double top = ((p00 >> shift) & 0xff) * (1.0 - fx) + ((p10 >> shift) & 0xff) * fx;
        double bottom = ((p01 >> shift) & 0xff) * (1.0 - fx) + ((p11 >> shift) & 0xff) * fx;
        unsigned int channel = (unsigned int) (top * (1.0 - fy) + bottom * fy + 0.5);
        if (channel > 255) channel = 255;
        result |= channel << shift;
    }
    return (jint) result;
}

/*
 * Maps the quadrilateral cornersData (x0,y0..x3,y3 as TL, TR, BR, BL) onto an upright image
 * outputHeight pixels high. Its width keeps the quadrilateral's proportions:
 * round(outputHeight * mean(top, bottom side) / mean(left, right side)), at least 1.
 * Returns 0 and fills deskewedImageWidth, deskewedImageHeight and deskewedImageIntArray,
 * or non-zero (and leaves the fields alone) for bad input or corners that enclose no area.
 */
JNIEXPORT jint JNICALL
Java_com_callatia_husqvarnaviking_embroiderymonitor_Algorithm_DesignPlacementAlgorithmInterface_deskewImage(
        JNIEnv *env, jobject thiz, jint imageWidth, jint imageHeight, jintArray imageData,
        jintArray cornersData, jint outputHeight)
{
    jint corners[8];
    double x0, y0, x1, y1, x2, y2, x3, y3;
    double area, horizontal, vertical, widthDouble;
    double a, b, c, d, e, f, g, h;
    double sx, sy;
    jint outputWidth;
    jint *pixels;
    jint *output;
    int x, y, result;
    jclass clazz;
    jfieldID field;

    if (cornersData == NULL || outputHeight <= 0
            || (*env)->GetArrayLength(env, cornersData) < 8) {
        return DP_BAD_ARGUMENT;
    }
    (*env)->GetIntArrayRegion(env, cornersData, 0, 8, corners);
    x0 = corners[0]; y0 = corners[1];
    x1 = corners[2]; y1 = corners[3];
    x2 = corners[4]; y2 = corners[5];
    x3 = corners[6]; y3 = corners[7];

    /* Shoelace area: equal or collinear corners enclose (almost) nothing. */
    area = 0.5 * ((x0 * y1 - x1 * y0) + (x1 * y2 - x2 * y1)
                  + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3));
    if (area < 0.0) {
        area = -area;
    }
    if (area < 1.0) {
        return DP_DEGENERATE;
    }

    /* Output width from the mean top/bottom and mean left/right side lengths. */
    horizontal = 0.5 * (dp_distance(x0, y0, x1, y1) + dp_distance(x3, y3, x2, y2));
    vertical = 0.5 * (dp_distance(x0, y0, x3, y3) + dp_distance(x1, y1, x2, y2));
    if (vertical <= 0.0) {
        return DP_DEGENERATE;
    }
    widthDouble = outputHeight * horizontal / vertical + 0.5;
    if (widthDouble > DP_MAX_OUTPUT_WIDTH) {
        return DP_DEGENERATE;
    }
    outputWidth = (jint) widthDouble;
    if (outputWidth < 1) {
        outputWidth = 1;
    }

    /*
     * Perspective transform from the unit square to the quadrilateral:
     * (0,0)->TL, (1,0)->TR, (1,1)->BR, (0,1)->BL, and
     * x = (a*u + b*v + c) / (g*u + h*v + 1), y = (d*u + e*v + f) / (g*u + h*v + 1).
     */
    sx = x0 - x1 + x2 - x3;
    sy = y0 - y1 + y2 - y3;
    if (sx == 0.0 && sy == 0.0) {
        /* A parallelogram: the transform is affine. */
        g = 0.0;
        h = 0.0;
    } else {
        double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        double denominator = dx1 * dy2 - dx2 * dy1;
        if (denominator == 0.0) {
            return DP_DEGENERATE;
        }
        g = (sx * dy2 - dx2 * sy) / denominator;
        h = (dx1 * sy - sx * dy1) / denominator;
    }
    a = x1 - x0 + g * x1;
    b = x3 - x0 + h * x3;
    c = x0;
    d = y1 - y0 + g * y1;
    e = y3 - y0 + h * y3;
    f = y0;

    pixels = dp_copy_pixels(env, imageWidth, imageHeight, imageData);
    if (pixels == NULL) {
        return DP_BAD_ARGUMENT;
    }
    output = malloc((size_t) outputWidth * (size_t) outputHeight * sizeof(jint));
    if (output == NULL) {
        free(pixels);
        return DP_NO_MEMORY;
    }

    /* Inverse mapping: each output pixel centre is looked up in the photo. */
    for (y = 0; y < outputHeight; y++) {
        double v = (y + 0.5) / outputHeight;
        for (x = 0; x < outputWidth; x++) {
            double u = (x + 0.5) / outputWidth;
            double w = g * u + h * v + 1.0;
            double sourceX, sourceY;
            if (w > -1e-12 && w < 1e-12) {
                /* Only a folded (non-convex) quadrilateral gets here; keep the value finite. */
                w = 1e-12;
            }
            sourceX = (a * u + b * v + c) / w;
            sourceY = (d * u + e * v + f) / w;
            output[(long) y * outputWidth + x] = dp_sample(pixels, imageWidth, imageHeight, sourceX, sourceY);
        }
    }
    free(pixels);

    result = dp_fill_java_array(env, thiz, "resizeDeskewedImageData", "deskewedImageIntArray",
                                output, outputWidth * outputHeight);
    free(output);
    if (result != DP_OK) {
        return result;
    }

    clazz = (*env)->GetObjectClass(env, thiz);
    field = (*env)->GetFieldID(env, clazz, "deskewedImageWidth", "I");
    if (field == NULL) {
        return DP_JAVA_ERROR;
    }
    (*env)->SetIntField(env, thiz, field, outputWidth);
    field = (*env)->GetFieldID(env, clazz, "deskewedImageHeight", "I");
    if (field == NULL) {
        return DP_JAVA_ERROR;
    }
    (*env)->SetIntField(env, thiz, field, outputHeight);
    return DP_OK;
}

/*
 * Otsu's threshold over a 256-bin histogram: the level that best splits the pixels into a
 * dark and a bright class. Returns -1 when every pixel has the same level.
 */
static int dp_otsu_threshold(const unsigned char *luma, long count)
{
    long histogram[256] = { 0 };
    double sumAll = 0.0, sumDark = 0.0, best = 0.0;
    long dark = 0;
    long i;
    int level, threshold = -1;

    for (i = 0; i < count; i++) {
        histogram[luma[i]]++;
    }
    for (level = 0; level < 256; level++) {
        sumAll += (double) level * histogram[level];
    }
    for (level = 0; level < 256; level++) {
        long bright;
        double meanDark, meanBright, between;

        dark += histogram[level];
        sumDark += (double) level * histogram[level];
        bright = count - dark;
        if (dark == 0 || bright == 0) {
            continue;
        }
        meanDark = sumDark / dark;
        meanBright = (sumAll - sumDark) / bright;
        between = (double) dark * (double) bright * (meanDark - meanBright) * (meanDark - meanBright);
        if (between > best) {
            best = between;
            threshold = level;
        }
    }
    return threshold;
}

/*
 * Finds the hoop: the largest 4-connected region of bright pixels (luma above the Otsu
 * threshold) that does not touch the image border and covers at least 1% of the image.
 * Luma is (77*R + 150*G + 29*B) >> 8. The region's extreme points become the corners, written
 * as x,y pairs in TL, TR, BR, BL order (TL = smallest x+y, TR = largest x-y, BR = largest x+y,
 * BL = largest y-x) into foundHoopRoiPointIntArray. Returns 0, or non-zero when no such region
 * exists.
 */
JNIEXPORT jint JNICALL
Java_com_callatia_husqvarnaviking_embroiderymonitor_Algorithm_DesignPlacementAlgorithmInterface_findHoopROI(
        JNIEnv *env, jobject thiz, jint imageWidth, jint imageHeight, jintArray imageData)
{
    jint *pixels;
    unsigned char *luma;
    int *stack;
    long count, i, bestSize = 0;
    jint bestCorners[8] = { 0 };
    int threshold, result;

    pixels = dp_copy_pixels(env, imageWidth, imageHeight, imageData);
    if (pixels == NULL) {
        return DP_BAD_ARGUMENT;
    }
    count = (long) imageWidth * imageHeight;
    luma = malloc((size_t) count);
    stack = malloc((size_t) count * sizeof(int));
    if (luma == NULL || stack == NULL) {
        free(pixels);
        free(luma);
        free(stack);
        return DP_NO_MEMORY;
    }
    for (i = 0; i < count; i++) {
        unsigned int p = (unsigned int) pixels[i];
        luma[i] = (unsigned char) ((77 * ((p >> 16) & 0xff) + 150 * ((p >> 8) & 0xff) + 29 * (p & 0xff)) >> 8);
    }
    free(pixels);

    threshold = dp_otsu_threshold(luma, count);

    /* luma is reused as the region map: 1 = bright and not yet visited, 0 = dark or visited. */
    for (i = 0; i < count; i++) {
        luma[i] = (threshold >= 0 && luma[i] > threshold) ? 1 : 0;
    }

    for (i = 0; i < count; i++) {
        long size = 0;
        int top = 0, touchesBorder = 0;
        int tl = 0, tr = 0, br = 0, bl = 0;
        jint corners[8] = { 0 };

        if (!luma[i]) {
            continue;
        }
        /* Flood fill from this pixel with an explicit stack; each pixel is pushed once. */
        luma[i] = 0;
        stack[top++] = (int) i;
        while (top > 0) {
            int index = stack[--top];
            int x = index % imageWidth;
            int y = index / imageWidth;

            size++;
            if (x == 0 || y == 0 || x == imageWidth - 1 || y == imageHeight - 1) {
                touchesBorder = 1;
            }
            /* Keep the first pixel seen for each extreme. */
            if (size == 1 || x + y < tl) { tl = x + y; corners[0] = x; corners[1] = y; }
            if (size == 1 || x - y > tr) { tr = x - y; corners[2] = x; corners[3] = y; }
            if (size == 1 || x + y > br) { br = x + y; corners[4] = x; corners[5] = y; }
            if (size == 1 || y - x > bl) { bl = y - x; corners[6] = x; corners[7] = y; }

            if (x > 0 && luma[index - 1]) { luma[index - 1] = 0; stack[top++] = index - 1; }
            if (x < imageWidth - 1 && luma[index + 1]) { luma[index + 1] = 0; stack[top++] = index + 1; }
            if (y > 0 && luma[index - imageWidth]) { luma[index - imageWidth] = 0; stack[top++] = index - imageWidth; }
            if (y < imageHeight - 1 && luma[index + imageWidth]) { luma[index + imageWidth] = 0; stack[top++] = index + imageWidth; }
        }

        if (!touchesBorder && size > bestSize && size * DP_MIN_REGION_DIVISOR >= count) {
            int k;
            bestSize = size;
            for (k = 0; k < 8; k++) {
                bestCorners[k] = corners[k];
            }
        }
    }
    free(luma);
    free(stack);

    if (bestSize == 0) {
        return DP_NOT_FOUND;
    }
    result = dp_fill_java_array(env, thiz, "resizeFoundHoopData", "foundHoopRoiPointIntArray",
                                bestCorners, 8);
    return result;
}
