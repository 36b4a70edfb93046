/* Stand-in for the pen maker's libRobotPoint_lib.so: natives of DotMatrixPenCalcUtil (page grid,
   unit scale) and TransformDataUtil (similarity offset from standard points, point correction). */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define DMPEN "cn/renrador/pen/model/dmpen/"
#define MATRIX "cn/renrador/pen/model/matrix/"
#define DEG (180.0 / M_PI)

typedef struct { jboolean rbtA5; } Matrix;

typedef struct {
    int width, height;
    double one_x, one_y, p1x, p1y, p2x, p2y;
    double ox, oy, angle, zoom;
} Transform;

static jobject new_object(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void set_double(JNIEnv *env, jobject obj, const char *name, double v) {
    (*env)->SetDoubleField(env, obj, field(env, obj, name, "D"), v);
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong v) {
    (*env)->SetLongField(env, obj, field(env, obj, name, "J"), v);
}

static jlong get_long(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetLongField(env, obj, field(env, obj, name, "J"));
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static int ordinal(JNIEnv *env, jobject e) {
    jclass cls = (*env)->FindClass(env, "java/lang/Enum");
    return (*env)->GetIntField(env, e, (*env)->GetFieldID(env, cls, "ordinal", "I"));
}

static jobject enum_value(JNIEnv *env, const char *cls_name, const char *name, const char *sig) {
    jclass cls = (*env)->FindClass(env, cls_name);
    return (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, sig));
}

/* ---- DotMatrixPenCalcUtil ---- */

/* Physics units (0.1 mm) per matrix cell: TypeA 3.0, TypeB 2.54. */
static double unit_scale(JNIEnv *env, jobject decodeType) {
    return ordinal(env, decodeType) == 1 ? 2.54 : 3.0;
}

/* Index of the page cell holding v, clamped to 0..count-1 (a count below 1 means 1). */
static jlong cell(double v, double size, jlong count) {
    double n = count > 0 ? (double)count : 1, c = size > 0 ? floor(v / size) : 0;
    return (jlong)(c < 0 ? 0 : c > n - 1 ? n - 1 : c);
}

static jobject page_point(JNIEnv *env, double x, double y, double w, double h, jlong cols, jlong rows,
                          double originX, double originY) {
    jlong col = cell(x - originX, w, cols), row = cell(y - originY, h, rows);
    double px = originX + col * w, py = originY + row * h;
    jobject data = new_object(env, DMPEN "DMPenPagePointData");
    set_double(env, data, "x", x - px);
    set_double(env, data, "y", y - py);
    set_long(env, data, "pageNumber", row * (cols > 0 ? cols : 1) + col);
    set_long(env, data, "pageOriginX", llround(px));
    set_long(env, data, "pageOriginY", llround(py));
    return data;
}

JNIEXPORT jlong JNICALL Java_cn_renrador_pen_utils_DotMatrixPenCalcUtil_CreateInstance(JNIEnv *env, jobject thiz) {
    return (jlong)(intptr_t)calloc(1, sizeof(Matrix));
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_DotMatrixPenCalcUtil_ReleaseInstance(JNIEnv *env, jobject thiz, jlong h) {
    free((Matrix *)(intptr_t)h);
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_DotMatrixPenCalcUtil_SetParseRbtA5(JNIEnv *env, jobject thiz, jlong h, jboolean on) {
    ((Matrix *)(intptr_t)h)->rbtA5 = on;
}

JNIEXPORT jobject JNICALL Java_cn_renrador_pen_utils_DotMatrixPenCalcUtil_ParseMatrixPage(
        JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jobject pageLogic, jobject decodeType) {
    double scale = unit_scale(env, decodeType);
    jobject data = page_point(env, x, y, 1480 / scale, 2100 / scale, 16, INT64_MAX, 0, 0);
    const char *paper = ((Matrix *)(intptr_t)h)->rbtA5 ? "RBT_A5" : "A5";
    jobject paperValue = enum_value(env, DMPEN "DMpenPaperType", paper, "L" DMPEN "DMpenPaperType;");
    (*env)->SetObjectField(env, data, field(env, data, "paper", "L" DMPEN "DMpenPaperType;"), paperValue);
    (*env)->SetObjectField(env, data, field(env, data, "pageLogic", "L" DMPEN "DMpenPageLogic;"), pageLogic);
    return data;
}

JNIEXPORT jobject JNICALL Java_cn_renrador_pen_utils_DotMatrixPenCalcUtil_ParseMatrixCustomPage(
        JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jobject info) {
    jobject data = page_point(env, x, y, get_long(env, info, "pageWidth"), get_long(env, info, "pageHeight"),
                              get_long(env, info, "columnCount"), get_long(env, info, "rowCount"),
                              get_long(env, info, "originX"), get_long(env, info, "originY"));
    jobject custom = enum_value(env, DMPEN "DMpenPaperType", "CUSTOM", "L" DMPEN "DMpenPaperType;");
    (*env)->SetObjectField(env, data, field(env, data, "paper", "L" DMPEN "DMpenPaperType;"), custom);
    (*env)->SetObjectField(env, data, field(env, data, "pageInfo", "L" DMPEN "DMpenPagesInfo;"), info);
    return data;
}

JNIEXPORT jdoubleArray JNICALL Java_cn_renrador_pen_utils_DotMatrixPenCalcUtil_ConvertPointUnits(
        JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jobject decodeType, jobject from, jobject to) {
    int f = ordinal(env, from), t = ordinal(env, to);
    double k = f == t ? 1 : f == 0 ? unit_scale(env, decodeType) : 1 / unit_scale(env, decodeType);
    jdouble out[2] = {x * k, y * k};
    jdoubleArray arr = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, arr, 0, 2, out);
    return arr;
}

/* ---- TransformDataUtil ---- */

#define TR(h) ((Transform *)(intptr_t)(h))

/* q' = zoom * R(angle) * q + (ox, oy) */
static void apply(double ox, double oy, double angle, double zoom, double x, double y, double *rx, double *ry) {
    double c = cos(angle / DEG) * zoom, s = sin(angle / DEG) * zoom;
    *rx = c * x - s * y + ox;
    *ry = s * x + c * y + oy;
}

static void mean(JNIEnv *env, jobjectArray points, double *mx, double *my) {
    jsize n = (*env)->GetArrayLength(env, points);
    *mx = *my = 0;
    for (jsize i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, points, i);
        *mx += get_int(env, p, "x");
        *my += get_int(env, p, "y");
        (*env)->DeleteLocalRef(env, p);
    }
    *mx /= n;
    *my /= n;
}

static jobject offset_info(JNIEnv *env, double ox, double oy, double angle, double zoom) {
    jobject o = new_object(env, MATRIX "OffsetInfo");
    set_double(env, o, "offset_x", ox);
    set_double(env, o, "offset_y", oy);
    set_double(env, o, "offset_angle", angle);
    set_double(env, o, "offset_zoom", zoom);
    return o;
}

static void correct(Transform *t, JNIEnv *env, jintArray datas, int translate_only) {
    jint d[2];
    double x, y;
    (*env)->GetIntArrayRegion(env, datas, 0, 2, d);
    apply(t->ox, t->oy, translate_only ? 0 : t->angle, translate_only ? 1 : t->zoom, d[0], d[1], &x, &y);
    if (t->width > 0 && t->height > 0) {
        x = fmin(fmax(x, 0), t->width);
        y = fmin(fmax(y, 0), t->height);
    }
    d[0] = (jint)lround(x);
    d[1] = (jint)lround(y);
    (*env)->SetIntArrayRegion(env, datas, 0, 2, d);
}

JNIEXPORT jlong JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_GetMatrixInstance(JNIEnv *env, jobject thiz) {
    Transform *t = calloc(1, sizeof(Transform));
    t->zoom = 1;
    return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_DestroyInstance(JNIEnv *env, jobject thiz, jlong h) {
    free(TR(h));
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_SetDeviceSize(JNIEnv *env, jobject thiz, jlong h, jint w, jint ht) {
    TR(h)->width = w;
    TR(h)->height = ht;
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_SetStandardOnePoint(JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y) {
    TR(h)->one_x = x;
    TR(h)->one_y = y;
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_SetStandardTwoPoint(
        JNIEnv *env, jobject thiz, jlong h, jdouble x0, jdouble y0, jdouble x1, jdouble y1) {
    Transform *t = TR(h);
    t->p1x = x0;
    t->p1y = y0;
    t->p2x = x1;
    t->p2y = y1;
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_SetCustomOffset(
        JNIEnv *env, jobject thiz, jlong h, jdouble ox, jdouble oy, jdouble angle, jdouble zoom) {
    Transform *t = TR(h);
    t->ox = ox;
    t->oy = oy;
    t->angle = angle;
    t->zoom = zoom;
}

JNIEXPORT jobject JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_CalcuteStandardTwoPointOffset(
        JNIEnv *env, jobject thiz, jlong h, jobjectArray left, jobjectArray right) {
    Transform *t = TR(h);
    double m1x, m1y, m2x, m2y, rx, ry;
    mean(env, left, &m1x, &m1y);
    mean(env, right, &m2x, &m2y);
    double measured = hypot(m2x - m1x, m2y - m1y);
    double zoom = measured > 0 ? hypot(t->p2x - t->p1x, t->p2y - t->p1y) / measured : 1;
    double angle = (atan2(t->p2y - t->p1y, t->p2x - t->p1x) - atan2(m2y - m1y, m2x - m1x)) * DEG;
    apply(0, 0, angle, zoom, m1x, m1y, &rx, &ry);
    return offset_info(env, t->p1x - rx, t->p1y - ry, angle, zoom);
}

JNIEXPORT jobject JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_CalcuteStandardPointOffset(
        JNIEnv *env, jobject thiz, jlong h, jobjectArray points) {
    double mx, my;
    mean(env, points, &mx, &my);
    return offset_info(env, TR(h)->one_x - mx, TR(h)->one_y - my, 0, 1);
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_CorrectPointToTwoStandardPoint(
        JNIEnv *env, jobject thiz, jlong h, jintArray datas) {
    correct(TR(h), env, datas, 0);
}

JNIEXPORT void JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_CorrectPointToOneStandardPoint(
        JNIEnv *env, jobject thiz, jlong h, jintArray datas) {
    correct(TR(h), env, datas, 1);
}

JNIEXPORT jobject JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_CorrectPoint(
        JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jdouble tx, jdouble ty, jdouble ox, jdouble oy,
        jdouble angle, jdouble zoom, jint paper_position, jint matrix_mode, jint file_gp_id, jint file_p_id) {
    double rx, ry;
    apply(ox, oy, angle, zoom, (x + tx) / 2, (y + ty) / 2, &rx, &ry);
    jobject r = new_object(env, MATRIX "PointResult");
    set_double(env, r, "x", rx);
    set_double(env, r, "y", ry);
    return r;
}

JNIEXPORT jobject JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_GetMatrixInfo(
        JNIEnv *env, jobject thiz, jlong h, jobject left, jobject right, jint paper_position) {
    int lx = get_int(env, left, "x"), ly = get_int(env, left, "y");
    int rx = get_int(env, right, "x"), ry = get_int(env, right, "y");
    jobject info = new_object(env, MATRIX "MatrixInfo");
    set_double(env, info, "x", (lx + rx) / 2.0);
    set_double(env, info, "y", (ly + ry) / 2.0);
    set_double(env, info, "angle", atan2(ry - ly, rx - lx) * DEG);
    return info;
}

/* Copies n ints of arr into a new buffer (the caller frees it). */
static jint *ints(JNIEnv *env, jintArray arr, jsize n) {
    jint *v = malloc(sizeof(jint) * (n > 0 ? n : 1));
    (*env)->GetIntArrayRegion(env, arr, 0, n, v);
    return v;
}

JNIEXPORT jint JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_CalcutePointsDistance(
        JNIEnv *env, jobject thiz, jintArray xa, jintArray ya, jintArray xb, jintArray yb) {
    jsize n = (*env)->GetArrayLength(env, xa), nb = (*env)->GetArrayLength(env, xb);
    if (nb < n) n = nb;
    jint *ax = ints(env, xa, n), *ay = ints(env, ya, n), *bx = ints(env, xb, n), *by = ints(env, yb, n);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += hypot(ax[i] - bx[i], ay[i] - by[i]);
    free(ax); free(ay); free(bx); free(by);
    return n > 0 ? (jint)lround(sum / n) : 0;
}

static void centroid(JNIEnv *env, jintArray xs, jintArray ys, double *cx, double *cy) {
    jsize n = (*env)->GetArrayLength(env, xs);
    jint *x = ints(env, xs, n), *y = ints(env, ys, n);
    *cx = *cy = 0;
    for (jsize i = 0; i < n; i++) {
        *cx += x[i];
        *cy += y[i];
    }
    if (n > 0) {
        *cx /= n;
        *cy /= n;
    }
    free(x); free(y);
}

JNIEXPORT jint JNICALL Java_cn_renrador_pen_utils_TransformDataUtil_CalcuteLineDistance(
        JNIEnv *env, jobject thiz, jintArray xa, jintArray ya, jintArray xb, jintArray yb) {
    double ax, ay, bx, by;
    centroid(env, xa, ya, &ax, &ay);
    centroid(env, xb, yb, &bx, &by);
    return (jint)lround(hypot(bx - ax, by - ay));
}
