/*
 * Models an app op that only switches between allowed and errored. It passes those two modes and a
 * fixed -2L to the AppOp constructor.
 */
package com.weltania.appops2.bean;

import android.app.AppOpsManager;
import android.graphics.drawable.Drawable;

import com.weltania.appops2.OpListItem;

public class AppPermission extends AppOp {

    public static final int[] SUPPORT_MODES = new int[]{
            AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_ERRORED
    };


    public AppPermission(int id, String name, String label, String summary,
                         String category, Drawable icon, String packageName) {
        super(id, name, label, summary, category, icon, packageName, SUPPORT_MODES, -2L);
    }

    /**
     * A plain type test, so any subclass of AppPermission also counts.
     */
    public static boolean isAppPermission(OpListItem op) {
        return op instanceof AppPermission;
    }

    @Override
    public int[] getSupportModes() {
        // Builds a new array on each call, so callers can change it without touching
        // SUPPORT_MODES.
        return new int[]{
                AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_ERRORED
        };
    }

}
