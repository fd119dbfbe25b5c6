package com.velteza.coursecritic.util;

import android.app.Activity;
import android.os.Build;

/**
 * Util class to mainly help abstract out Android version specific features at
 * runtime.
 * ============================================================================
 */
public class CompatibilityHelper {
    
    /**
     * Bridge method when accessing overridePendingTransition on version 2.0 up.
     */
    public static void overridePendingTransition(Activity activity,
            int enterAnim, int exitAnim) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Activity.overridePendingTransition exists from API level 5, so DONUT and earlier skip
        // the transition.
        if (sdkInt > Build.VERSION_CODES.DONUT) {
            Compatible.overridePendingTransition(activity, enterAnim, exitAnim);
        }
    }
    
    /**
     * Keeping the newer call in its own class means older runtimes only load it when the version
     * check passes.
     */
    public static class Compatible {
        public static void overridePendingTransition(Activity activity,
                int enterAnim, int exitAnim) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }
}
