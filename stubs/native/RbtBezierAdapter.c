/* Stand-in for the pen maker's libRbtBezierAdapter.so: a plain damping smoother that calls back
   RbtBezierAdapter.onPointCallBack, plus spline, resampling and outline helpers on (x, y, w) triples. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    double start_gain, start_base, speed_low, filter_gap, speed_limit, pen_width;
    double delay, damping, base_width, end_width, width_decrease;
    int rate, gap_time;
    jboolean filter_start, filter_fly, press, spline;
    int open;          /* a stroke is in progress */
    double x, y, gain; /* last smoothed position and width gain */
} Bezier;

#define B(h) ((Bezier *)(intptr_t)(h))
#define SETTER(name, type, member) \
    JNIEXPORT void JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_##name( \
            JNIEnv *env, jobject thiz, jlong h, type v) { B(h)->member = v; }

SETTER(setStartGain, jdouble, start_gain)
SETTER(setStartBase, jdouble, start_base)
SETTER(setIsFilterStart, jboolean, filter_start)
SETTER(setIsFilterFly, jboolean, filter_fly)
SETTER(setPointSpeedLow, jdouble, speed_low)
SETTER(setPointFilterGap, jdouble, filter_gap)
SETTER(setPressStatus, jboolean, press)
SETTER(setIsSpline, jboolean, spline)
SETTER(setPointGapTime, jint, gap_time)
SETTER(setPointRate, jint, rate)
SETTER(setPointSpeedLimit, jdouble, speed_limit)
SETTER(setPenWidth, jdouble, pen_width)
SETTER(setPointDelay, jdouble, delay)
SETTER(setPointDamping, jdouble, damping)
SETTER(setBaseWidth, jdouble, base_width)
SETTER(setEndWidth, jdouble, end_width)
SETTER(setWidthDecrease, jdouble, width_decrease)

/* Defaults are RbtBezierSetting's DEF_ constants. */
JNIEXPORT jlong JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_getBezier(JNIEnv *env, jobject thiz) {
    Bezier *b = calloc(1, sizeof(Bezier));
    b->rate = 200;
    b->delay = 0.15;
    b->damping = 0.1;
    b->end_width = 20.0;
    b->width_decrease = 0.96;
    b->start_gain = 0.46;
    b->speed_limit = 1000;
    b->pen_width = 30;
    b->speed_low = 0.56;
    b->filter_gap = 4.0;
    b->filter_start = JNI_TRUE;
    b->filter_fly = JNI_TRUE;
    return (jlong)(intptr_t)b;
}

JNIEXPORT void JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_destroyBezier(JNIEnv *env, jobject thiz, jlong h) {
    free(B(h));
}

static void emit(JNIEnv *env, jobject thiz, double x, double y, double press, double width, int state) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onPointCallBack", "(DDDDI)I");
    (*env)->CallIntMethod(env, thiz, m, x, y, press, width, state);
}

/* A point touches while its state is not 0 and it has pressure. A point that does not touch ends
   an open stroke; outside a stroke a hovering point passes through and a pen-up (state 0) has
   nothing to end. */
JNIEXPORT void JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_inPoint(
        JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jint pressure, jint state) {
    Bezier *b = B(h);
    if (state != 0 && pressure > 0) {
        if (!b->open) {
            b->open = 1;
            b->x = x;
            b->y = y;
            b->gain = b->start_gain;
        } else {
            b->x += (x - b->x) * (1 - b->damping);
            b->y += (y - b->y) * (1 - b->damping);
            b->gain += (1 - b->gain) / 2;
        }
        double width = b->press ? b->pen_width * b->gain * pressure / 1023.0 : b->pen_width;
        emit(env, thiz, b->x, b->y, pressure, width, state);
    } else if (b->open) {
        b->open = 0;
        emit(env, thiz, b->x, b->y, 0, b->end_width, state);
    } else if (state != 0) {
        emit(env, thiz, x, y, 0, 0, state);
    }
}

/* ---- point arrays: flat (x, y, w) triples ---- */

static double *read_points(JNIEnv *env, jdoubleArray arr, int *n) {
    jsize len = (*env)->GetArrayLength(env, arr);
    double *p = malloc(sizeof(double) * (len + 1));
    (*env)->GetDoubleArrayRegion(env, arr, 0, len, p);
    *n = len / 3;
    return p;
}

static jdoubleArray to_java(JNIEnv *env, double *v, int len) {
    jdoubleArray arr = (*env)->NewDoubleArray(env, len);
    (*env)->SetDoubleArrayRegion(env, arr, 0, len, v);
    free(v);
    return arr;
}

/* Catmull-Rom through n >= 2 points, level segments between neighbours; *count points out. */
static double *spline(const double *p, int n, int level, int *count) {
    if (level < 1) level = 1;
    *count = (n - 1) * level + 1;
    double *o = malloc(sizeof(double) * 3 * *count), *q = o;
    for (int i = 0; i < n - 1; i++) {
        const double *p0 = p + 3 * (i > 0 ? i - 1 : 0), *p1 = p + 3 * i, *p2 = p1 + 3;
        const double *p3 = p + 3 * (i + 2 < n ? i + 2 : n - 1);
        for (int j = 0; j < level; j++) {
            double t = (double)j / level, t2 = t * t, t3 = t2 * t;
            for (int k = 0; k < 2; k++)
                *q++ = 0.5 * (2 * p1[k] + (p2[k] - p0[k]) * t + (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * t2
                              + (3 * p1[k] - p0[k] - 3 * p2[k] + p3[k]) * t3);
            *q++ = p1[2] + (p2[2] - p1[2]) * t;
        }
    }
    for (int k = 0; k < 3; k++) *q++ = p[3 * (n - 1) + k];
    return o;
}

/* Outline: left side forward, right side back, each offset by w/2 along the normal; *len doubles out. */
static double *path(const double *p, int n, int *len) {
    double *o = malloc(sizeof(double) * (4 * n + 2));
    if (n < 2) {
        *len = 2 * n;
        if (n) {
            o[0] = p[0];
            o[1] = p[1];
        }
        return o;
    }
    *len = 4 * n;
    for (int i = 0; i < n; i++) {
        const double *a = p + 3 * (i > 0 ? i - 1 : 0), *b = p + 3 * (i < n - 1 ? i + 1 : n - 1), *c = p + 3 * i;
        double tx = b[0] - a[0], ty = b[1] - a[1], l = hypot(tx, ty), half = c[2] / 2;
        double nx = l > 0 ? -ty / l * half : 0, ny = l > 0 ? tx / l * half : 0;
        o[2 * i] = c[0] + nx;
        o[2 * i + 1] = c[1] + ny;
        o[4 * n - 2 * i - 2] = c[0] - nx;
        o[4 * n - 2 * i - 1] = c[1] - ny;
    }
    return o;
}

JNIEXPORT jdoubleArray JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_toSpline(
        JNIEnv *env, jobject thiz, jlong h, jdoubleArray arr, jint level) {
    int n, count;
    double *p = read_points(env, arr, &n);
    if (n < 2) {
        free(p);
        return arr;
    }
    double *o = spline(p, n, level, &count);
    free(p);
    return to_java(env, o, 3 * count);
}

JNIEXPORT jdoubleArray JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_toPoints(
        JNIEnv *env, jobject thiz, jlong h, jdoubleArray arr, jdouble space) {
    int n, count = 0;
    double *p = read_points(env, arr, &n), total = 0;
    if (n < 2 || space <= 0) {
        free(p);
        return arr;
    }
    for (int i = 1; i < n; i++) total += hypot(p[3 * i] - p[3 * i - 3], p[3 * i + 1] - p[3 * i - 2]);
    double *o = malloc(sizeof(double) * 3 * ((size_t)(total / space) + 3)), *q = o;
    double acc = 0, next = space;
    for (int k = 0; k < 3; k++) *q++ = p[k];
    count++;
    for (int i = 1; i < n; i++) {
        const double *a = p + 3 * i - 3, *b = p + 3 * i;
        double l = hypot(b[0] - a[0], b[1] - a[1]);
        for (; next < acc + l; next += space, count++) {
            double t = (next - acc) / l;
            for (int k = 0; k < 3; k++) *q++ = a[k] + (b[k] - a[k]) * t;
        }
        acc += l;
    }
    for (int k = 0; k < 3; k++) *q++ = p[3 * (n - 1) + k];
    count++;
    free(p);
    return to_java(env, o, 3 * count);
}

JNIEXPORT jdoubleArray JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_toPath(
        JNIEnv *env, jobject thiz, jlong h, jdoubleArray arr) {
    int n, len;
    double *p = read_points(env, arr, &n), *o = path(p, n, &len);
    free(p);
    return to_java(env, o, len);
}

JNIEXPORT jdoubleArray JNICALL Java_cn_renrador_views_adapter_RbtBezierAdapter_toTrailsPath(
        JNIEnv *env, jobject thiz, jlong h, jdoubleArray arr) {
    int n, count, len;
    double *p = read_points(env, arr, &n), *o;
    if (n < 2) {
        o = path(p, n, &len);
    } else {
        double *s = spline(p, n, 3, &count);
        o = path(s, count, &len);
        free(s);
    }
    free(p);
    return to_java(env, o, len);
}
