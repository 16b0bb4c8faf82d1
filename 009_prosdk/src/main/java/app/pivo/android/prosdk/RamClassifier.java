/*
 * Reads the device's total and available memory from the system, converts both from bytes to
 * megabytes and sorts the device into one of five RAM classes. Total RAM is checked first. Devices
 * under 3000 MB are then split at 800 MB available, devices from 3000 to under 4000 MB are split
 * at 1400 MB, and anything larger is A1.
 */
package app.pivo.android.prosdk;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public abstract class RamClassifier {

    public static String logTag = "RamClassifier";

    public static RamClass classify(Context context) {

        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // Dividing by 1048576 (2^20) turns bytes into MB, so a total of 4294967296 bytes gives
        // 4096 and falls through to A1.
        float totalRam = (float) (memInfo.totalMem / 1048576.0f);
        Log.i(logTag,"total RAM: " + totalRam);
        float availableRam = (float) (memInfo.availMem / 1048576.0f);

        Log.i(logTag,"available RAM: "+availableRam);
        // classify by total RAM first, then by available RAM (both in MB)
        if(totalRam < 3000) {
            if(availableRam < 800) {
                return RamClass.C1;
            } else {
                return RamClass.C2;
            }
        } else if(totalRam < 4000) {
            if(availableRam < 1400) {
                return RamClass.B1;
            } else {
                return RamClass.B2;
            }
        } else {
            return RamClass.A1;
        }
    }

    /**
     * The tier numbers run from 1 for C1 to 5 for A1, in declaration order.
     */
    public enum RamClass {
        C1 (1),
        C2(2),
        B1(3),
        B2(4),
        A1(5);

        public int tier;
        /**
         * Builds a new array on every call, so a caller may change the result without affecting
         * other callers.
         */
        public static RamClass[] all() {
            return new RamClass[]{
                    C1,
                    C2,
                    B1,
                    B2,
                    A1
            };
        }

        RamClass(int tier) {
            this.tier = tier;
        }
    }
}
