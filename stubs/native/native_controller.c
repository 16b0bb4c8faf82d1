/*
 * Stand-in for the native native_controller library behind the plus SDK's NativeController (the
 * maker's library is in neither the repo nor a registry). A plain proportional-derivative follower:
 * followTarget takes the target's point in fractions of the frame, compares it with the alignment
 * point, and, unless dispatching is paused or the offset is inside the threshold, calls back
 * NativeController.onReady with a direction, a speed (seconds per round, one of the pod's
 * speeds) and a degree that turn the pod towards the target. Sensitivity speeds are degrees per
 * second, from the slow end to the fast end of the setting.
 */
#include <jni.h>
#include <string.h>

#define MAX_SPEEDS 512
#define LEFT -1
#define RIGHT 1
#define UP 2
#define DOWN -2

typedef struct {
    int speeds[MAX_SPEEDS];
    int count;
    float from, to;      /* degrees per second at the slow and the fast end */
    float threshold;     /* offset from the alignment point, in fractions of the frame */
    int slowest;         /* slowest speed allowed, seconds per round (0: any) */
    float alignment;
    float previous, integral;
} Axis;

static Axis h, v;
static float absf(float x) { return x < 0 ? -x : x; }
static int roundi(float x) { return (int) (x + 0.5f); }
static float kp = 1, ki = 0, kd = 0, zoom = 1;
static int portrait = 0, paused = 0;

static void copy_speeds(JNIEnv *env, jintArray array, Axis *axis) {
    axis->count = 0;
    if (array == NULL) return;
    jsize n = (*env)->GetArrayLength(env, array);
    if (n > MAX_SPEEDS) n = MAX_SPEEDS;
    (*env)->GetIntArrayRegion(env, array, 0, n, axis->speeds);
    for (jsize i = 0; i < n; i++) if (axis->speeds[i] > 0) axis->speeds[axis->count++] = axis->speeds[i];
}

/* The supported speed nearest to the wanted seconds per round, no slower than axis->slowest. */
static int pick_speed(const Axis *axis, const Axis *fallback, float seconds) {
    const Axis *list = axis->count > 0 ? axis : fallback;
    if (axis->slowest > 0 && seconds > axis->slowest) seconds = (float) axis->slowest;
    int best = roundi(seconds);
    float distance = -1;
    for (int i = 0; i < list->count; i++) {
        if (axis->slowest > 0 && list->speeds[i] > axis->slowest) continue;
        float d = absf(list->speeds[i] - seconds);
        if (distance < 0 || d < distance) { distance = d; best = list->speeds[i]; }
    }
    return best;
}

/* One axis: direction (0 inside the threshold), speed and degree towards the target. */
static void follow(Axis *axis, float position, float fieldOfView, int positive, int negative,
                   float *speed, int *direction, int *degree) {
    float error = position - axis->alignment;
    *speed = 0; *direction = 0; *degree = 0;
    if (absf(error) <= axis->threshold) {
        axis->previous = 0; axis->integral = 0;
        return;
    }
    axis->integral += error;
    float u = kp * error + ki * axis->integral + kd * (error - axis->previous);
    axis->previous = error;
    float m = absf(u) < 1 ? absf(u) : 1;
    float dps = axis->from + (axis->to - axis->from) * m;
    if (dps <= 0) return;
    *direction = error > 0 ? positive : negative;
    *speed = (float) pick_speed(axis, &h, 360.0f / dps);
    *degree = roundi(absf(error) * fieldOfView / zoom);
    if (*degree < 1) *degree = 1;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_createController(
        JNIEnv *env, jobject self, jintArray hSpeeds, jintArray vSpeeds, jint speedUnit) {
    memset(&h, 0, sizeof h);
    memset(&v, 0, sizeof v);
    copy_speeds(env, hSpeeds, &h);
    copy_speeds(env, vSpeeds, &v);
    h.alignment = v.alignment = 0.5f;
    kp = 1; ki = 0; kd = 0; zoom = 1; portrait = 0; paused = 0;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_pauseDispatching(JNIEnv *env, jobject self) {
    paused = 1;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_resumeDispatching(JNIEnv *env, jobject self) {
    paused = 0;
}

JNIEXPORT jobject JNICALL Java_app_pivo_android_plussdk_NativeController_followTarget(
        JNIEnv *env, jobject self, jfloat x, jfloat y) {
    float hSpeed, vSpeed;
    int hDirection, hDegree, vDirection, vDegree;
    /* Image y grows downwards, so a target below the alignment point turns the pod down. */
    follow(&h, x, portrait ? 45.0f : 60.0f, RIGHT, LEFT, &hSpeed, &hDirection, &hDegree);
    follow(&v, y, portrait ? 60.0f : 45.0f, DOWN, UP, &vSpeed, &vDirection, &vDegree);
    if (!paused && (hDirection != 0 || vDirection != 0)) {
        jclass cls = (*env)->GetObjectClass(env, self);
        jmethodID onReady = (*env)->GetMethodID(env, cls, "onReady", "(FIIFII)V");
        if (onReady != NULL) {
            (*env)->CallVoidMethod(env, self, onReady, hSpeed, hDirection, hDegree, vSpeed, vDirection, vDegree);
        }
    }
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass movement = (*env)->FindClass(env, "app/pivo/android/plussdk/controller/model/MultiMovement");
    if (movement == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, movement, "<init>", "(FIIFII)V");
    return (*env)->NewObject(env, movement, init, hSpeed, hDirection, hDegree, vSpeed, vDirection, vDegree);
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_updateSensitivity(
        JNIEnv *env, jobject self, jint from, jint to) {
    h.from = v.from = (float) from;
    h.to = v.to = (float) to;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_update2DSensitivity(
        JNIEnv *env, jobject self, jint hFrom, jint hTo, jint vFrom, jint vTo) {
    h.from = (float) hFrom; h.to = (float) hTo;
    v.from = (float) vFrom; v.to = (float) vTo;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_updatePIDParams(
        JNIEnv *env, jobject self, jfloat p, jfloat i, jfloat d) {
    kp = p; ki = i; kd = d;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_updateZoom(JNIEnv *env, jobject self, jfloat z) {
    if (z > 0) zoom = z;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_updateOrientation(
        JNIEnv *env, jobject self, jboolean isPortrait) {
    portrait = isPortrait ? 1 : 0;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_releaseController(JNIEnv *env, jobject self) {
    memset(&h, 0, sizeof h);
    memset(&v, 0, sizeof v);
    paused = 1;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_updateAlignment(
        JNIEnv *env, jobject self, jfloat horizontal, jfloat vertical) {
    h.alignment = horizontal;
    v.alignment = vertical;
}

JNIEXPORT void JNICALL Java_app_pivo_android_plussdk_NativeController_updateThreshold(
        JNIEnv *env, jobject self, jfloat hThreshold, jfloat vThreshold, jint hMinSpeed, jint vMinSpeed) {
    h.threshold = hThreshold; v.threshold = vThreshold;
    h.slowest = hMinSpeed; v.slowest = vMinSpeed;
}
