/*
 * Adapter over the launcher-apps callbacks. An added or a changed package both go to onAppsChanged
 * with its user and name. Every other callback does nothing unless a subclass overrides it,
 * including removal and the Maxwell package callbacks.
 */
package com.weltania.appops2;

import android.content.pm.ParceledListSlice;
import android.os.UserHandle;

import com.weltania.maxwell.util.OnMaxwellAppChangedListener;

/**
 * The launcher-apps callbacks the runner hears; an added or changed package is an app change.
 */
public abstract class OnAppsChangedListener implements OnMaxwellAppChangedListener {

    public abstract void onAppsChanged(UserHandle user, String packageName);

    public void onPackageAdded(UserHandle user, String packageName) {
        onAppsChanged(user, packageName);
    }

    public void onPackageChanged(UserHandle user, String packageName) {
        onAppsChanged(user, packageName);
    }

    /**
     * A removed package is not reported to onAppsChanged.
     */
    public void onPackageRemoved(UserHandle user, String packageName) {
    }

    public void onPackagesAvailable(UserHandle user, String[] packageNames, boolean replacing) {
    }

    public void onPackagesUnavailable(UserHandle user, String[] packageNames, boolean replacing) {
    }

    public void onPackagesSuspended(UserHandle user, String[] packageNames) {
    }

    public void onPackagesUnsuspended(UserHandle user, String[] packageNames) {
    }

    public void onShortcutChanged(UserHandle user, String packageName, ParceledListSlice shortcuts) {
    }

    @Override
    public void onMaxwellPackageRemoved() {
    }

    @Override
    public void onMaxwellPackageChanged() {
    }

}
