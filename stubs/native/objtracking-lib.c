/*
 * Stand-in for the native objtracking-lib behind app.pivo.android.prosdk.ActionTracker (the maker's
 * library is in neither the repo nor a registry). A plain template tracker on the luma plane (the
 * first width*height bytes of an NV21 or YUV_420_888 frame): initTrackerCameraApi1 keeps the luma
 * of the seeded box; each updateFrameCameraApi1 moves the box to the place in a search window around
 * it whose luma matches the kept luma best, and calls back CallbackTrack(left, top, width, height).
 * With mode 1 the boxes it is given and reports are in the view, the frame turned clockwise by
 * rotation quarter turns; with mode 0 they are in the frame. One tracker at a time.
 */
#include <jni.h>
#include <stdlib.h>

static int frame_w, frame_h;          /* frame size */
static int box[4];                    /* left, top, width, height in the frame */
static unsigned char *kept;           /* luma of the seeded box */

/* Turns box r (left, top, width, height) of a w x h image by q quarter turns clockwise. */
static void turn(int q, int w, int h, int r[4]) {
    for (; q > 0; q--) {
        int left = r[0], swap = r[2];
        r[0] = h - r[1] - r[3];
        r[1] = left;
        r[2] = r[3];
        r[3] = swap;
        swap = w; w = h; h = swap;
    }
}

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

JNIEXPORT void JNICALL Java_app_pivo_android_prosdk_ActionTracker_initTrackerCameraApi1(
        JNIEnv *env, jobject self, jbyteArray yuv, jint format, jint width, jint height,
        jint rect_w, jint rect_h, jint rect_x, jint rect_y, jint front, jint rotation, jint mode) {
    free(kept);
    kept = NULL;
    if ((*env)->GetArrayLength(env, yuv) < width * height || width <= 0 || height <= 0) return;
    frame_w = width;
    frame_h = height;
    box[0] = rect_x; box[1] = rect_y; box[2] = rect_w; box[3] = rect_h;
    if (mode == 1) {
        int q = rotation & 3;
        turn((4 - q) & 3, q & 1 ? height : width, q & 1 ? width : height, box);
    }
    box[2] = clamp(box[2], 1, width);
    box[3] = clamp(box[3], 1, height);
    box[0] = clamp(box[0], 0, width - box[2]);
    box[1] = clamp(box[1], 0, height - box[3]);
    jbyte *luma = (*env)->GetByteArrayElements(env, yuv, NULL);
    kept = malloc((size_t) box[2] * box[3]);
    for (int y = 0; y < box[3]; y++)
        for (int x = 0; x < box[2]; x++)
            kept[y * box[2] + x] = (unsigned char) luma[(box[1] + y) * width + box[0] + x];
    (*env)->ReleaseByteArrayElements(env, yuv, luma, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_app_pivo_android_prosdk_ActionTracker_updateFrameCameraApi1(
        JNIEnv *env, jobject self, jbyteArray yuv, jint format, jint width, jint height,
        jint front, jint rotation, jint mode) {
    if (kept == NULL || width != frame_w || height != frame_h
        || (*env)->GetArrayLength(env, yuv) < width * height) return;
    int reach = (box[2] > box[3] ? box[2] : box[3]) / 2 + 4;
    long best = -1;
    int best_x = box[0], best_y = box[1];
    jbyte *luma = (*env)->GetByteArrayElements(env, yuv, NULL);
    for (int top = clamp(box[1] - reach, 0, height - box[3]); top <= clamp(box[1] + reach, 0, height - box[3]); top++) {
        for (int left = clamp(box[0] - reach, 0, width - box[2]); left <= clamp(box[0] + reach, 0, width - box[2]); left++) {
            long sum = 0;
            for (int y = 0; y < box[3] && (best < 0 || sum < best); y++)
                for (int x = 0; x < box[2]; x++)
                    sum += abs((unsigned char) luma[(top + y) * width + left + x] - kept[y * box[2] + x]);
            if (best < 0 || sum < best) {
                best = sum;
                best_x = left;
                best_y = top;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuv, luma, JNI_ABORT);
    box[0] = best_x;
    box[1] = best_y;
    int r[4] = {box[0], box[1], box[2], box[3]};
    if (mode == 1) turn(rotation & 3, width, height, r);
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "CallbackTrack", "(IIII)V");
    (*env)->CallVoidMethod(env, self, callback, r[0], r[1], r[2], r[3]);
}
