/*
 * A row for one op, carrying its icon, package and supported modes and a current mode that callers
 * change in place.
 */
package com.weltania.appops2.bean;

import android.graphics.drawable.Drawable;

import com.weltania.appops2.OpListItem;

public class AppOp extends OpListItem {

    public final Drawable icon;
    public final String packageName;
    /**
     * getSupportModes returns this same array, so it is the cycle nextMode steps through.
     */
    public final int[] supportModes;
    /**
     * Mutable: the template screen overwrites it on each tap and saveTemplate reads it. It is 0
     * until set.
     */
    public int mode;

    public AppOp(int id, String name, String label, String summary, String category,
                 Drawable icon, String packageName, int[] supportModes, long time) {
        super(id, name, label, summary, category, time);
        this.icon = icon;
        this.packageName = packageName;
        this.supportModes = supportModes;
    }

    @Override
    public int[] getSupportModes() {
        return supportModes;
    }

}
