/*
 * Keeps the app's op-mode template in the "template" shared preferences as one int per op name.
 * getTemplateItems builds the editable rows from every platform op, nextMode cycles a row's mode
 * and saveTemplate writes the rows back. applyTemplate sends one appops set command per saved op
 * through the daemon. applyTemplateOnInstall runs in the daemon and asks the app's provider to
 * apply the template to a new package.
 */
package com.weltania.appops2;

import android.app.ActivityThread;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltania.appops2.bean.AppOp;
import com.weltania.appops2.bean.AppPermission;
import com.weltania.appops2.bean.OpSticky;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The template: a mode for each app op, given to apps on request and on install.
 */
public class TemplateManager {

    /**
     * The cycle order for ops without a permission: allowed, ignored, errored, default, then back
     * to allowed.
     */
    public static final int[] OP_MODES = new int[]{
            AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_IGNORED,
            AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_DEFAULT
    };

    public static SharedPreferences getPreferences() {
        // Reached through the current application, so callers need no Context.
        return ActivityThread.currentApplication().getSharedPreferences("template", Context.MODE_PRIVATE);
    }

    /**
     * Every op of the platform with its template mode, permission-backed ops first, each group under a header.
     */
    public static List<OpListItem> getTemplateItems(Context context) {
        SharedPreferences preferences = getPreferences();
        List<OpListItem> items = new ArrayList<>();
        List<OpListItem> others = new ArrayList<>();
        // Each list starts with its own header. After the merge, the permissions header is at
        // index 0 and the other-ops header follows the last permission-backed op.
        items.add(new OpSticky(context.getString(R.string.template_permissions)));
        others.add(new OpSticky(context.getString(R.string.template_other_ops)));
        // Ops are visited in platform order, which keeps that order within each group.
        for (int op = 0; op < AppOpsManager.getNumOps(); op++) {
            String name = AppOpsManager.opToName(op);
            String permission = AppOpsManager.opToPermission(op);
            AppOp item = permission != null
                    ? new AppPermission(op, name, name, permission, null, null, null)
                    : new AppOp(op, name, name, null, null, null, null, OP_MODES, -1L);
            // Saved values are keyed by op name, such as "CAMERA"; an op with no saved value
            // starts at the platform's default mode.
            item.mode = preferences.getInt(name, AppOpsManager.opToDefaultMode(op));
            (permission != null ? items : others).add(item);
        }
        items.addAll(others);
        return items;
    }

    /**
     * Looks the mode up and returns the one after it, wrapping at the end. With OP_MODES,
     * MODE_ERRORED at index 2 gives MODE_DEFAULT, and MODE_DEFAULT at index 3 wraps to
     * MODE_ALLOWED. A mode that is not in the list, such as -1, gives the first mode, and an empty
     * list throws.
     */
    public static int nextMode(OpListItem item, int mode) {
        int[] modes = item.getSupportModes();
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == mode) return modes[(i + 1) % modes.length];
        }
        return modes[0];
    }

    public static void saveTemplate(List<OpListItem> items) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (OpListItem item : items) {
            // Headers are skipped; every op is written, including ops still at their default mode.
            if (item instanceof AppOp) editor.putInt(item.name, ((AppOp) item).mode);
        }
        // apply writes in the background and reports no failure.
        editor.apply();
    }

    /**
     * Set every op saved in the template on the package, through the daemon.
     */
    public static void applyTemplate(int userId, String packageName) {
        // With no daemon binder it only logs and returns.
        IMaxwellService service = BinderHolder.getService();
        if (service == null) {
            DaemonUtils.log("no daemon to apply the template to " + packageName);
            return;
        }
        // Every saved value must be an Integer for the cast. A failed command is logged and the
        // remaining ones still run.
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            // User 10, package org.example.notes and CAMERA saved as MODE_ERRORED give "appops set
            // --user 10 org.example.notes CAMERA deny".
            String cmd = String.format(Locale.US, "appops set --user %d %s %s %s", userId, packageName,
                    entry.getKey(), AppOpsManager.modeToName((Integer) entry.getValue()));
            try {
                service.runCommand(cmd);
            } catch (RemoteException e) {
                DaemonUtils.log(cmd + ": " + e);
            }
        }
    }

    /**
     * In the daemon: ask the app to apply the template to a newly installed package.
     */
    public static void applyTemplateOnInstall(String packageName, int userId) {
        Bundle extras = new Bundle();
        extras.putInt("android.intent.extra.USER_ID", userId);
        extras.putString("android.intent.extra.PACKAGE_NAME", packageName);
        // The provider's reply is ignored; the extras keys match those the provider test passes.
        DaemonUtils.callProvider("method_apply_template", extras);
    }

}
