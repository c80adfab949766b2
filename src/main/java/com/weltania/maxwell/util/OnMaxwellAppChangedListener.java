/*
 * Defines callbacks for changes to and removal of one watched package, plus a binder stub that
 * receives launcher-apps package events. Every event is passed on to the listener kept by
 * AppsListenerHolder, when one is present. A change or removal that names the watched package
 * first triggers the package-specific callbacks, on the holder's listener and then on the wrapped
 * listener. The holder's listener is looked up again on each event, so replacing it takes effect
 * at the next callback.
 */
package com.weltania.maxwell.util;

import android.content.pm.IOnAppsChangedListener;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.os.UserHandle;

import androidx.annotation.Keep;

import com.weltania.appops2.AppsListenerHolder;

/**
 * Listen for the changes that maxwell should pay attention to
 */
public interface OnMaxwellAppChangedListener {

    void onMaxwellPackageRemoved();

    void onMaxwellPackageChanged();

    /**
     * A binder stub, so its methods run on incoming IPC calls rather than on the thread that
     * registered it.
     */
    public class ListenerWrapper extends IOnAppsChangedListener.Stub {

        /**
         * May be null; every forward checks both the holder and its current listener first.
         */
        public final AppsListenerHolder appsHolder;

        public final String packageName;
        /**
         * Called without a null check, so it must be non-null once the watched package can change
         * or be removed.
         */
        public final OnMaxwellAppChangedListener listener;

        public ListenerWrapper(String pkgName, AppsListenerHolder appsHolder, OnMaxwellAppChangedListener listener) {
            this.appsHolder = appsHolder;
            this.packageName = pkgName;
            this.listener = listener;
        }

        @Override
        public void onPackageAdded(UserHandle userHandle, String packageName) {
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onPackageAdded(userHandle, packageName);
            }
        }

        @Override
        public void onPackageChanged(UserHandle userHandle, String packageName) {
            // For example, with "a.b" watched, a change to "a.b" calls onMaxwellPackageChanged on
            // the holder's listener, then on the wrapped listener, then the generic
            // onPackageChanged. A change to "c.d" reaches only the generic forward.
            if (packageName.equals(this.packageName)) {
                if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                    appsHolder.getOnAppsChangedListener().onMaxwellPackageChanged();
                }
                listener.onMaxwellPackageChanged();
            }
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onPackageChanged(userHandle, packageName);
            }
        }

        @Override
        public void onPackageRemoved(UserHandle userHandle, String packageName) {
            // Removal follows the same order as a change: the package-specific callbacks first,
            // then the generic forward for every package.
            if (packageName.equals(this.packageName)) {
                if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                    appsHolder.getOnAppsChangedListener().onMaxwellPackageRemoved();
                }
                listener.onMaxwellPackageRemoved();
            }
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onPackageRemoved(userHandle, packageName);
            }
        }

        @Override
        public void onPackagesAvailable(UserHandle userHandle, String[] packageNames, boolean replacing) {
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onPackagesAvailable(userHandle, packageNames, replacing);
            }
        }

        @Override
        public void onPackagesUnavailable(UserHandle userHandle, String[] packageNames, boolean replacing) {
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onPackagesUnavailable(userHandle, packageNames, replacing);
            }
        }

        @Override
        public void onPackagesSuspended(UserHandle userHandle, String[] packageNames, Bundle bundle) {
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                // The extras bundle is dropped, and the holder's listener gets the two-argument
                // form.
                appsHolder.getOnAppsChangedListener().onPackagesSuspended(userHandle, packageNames);
            }
        }

        @Override
        public void onPackagesUnsuspended(UserHandle userHandle, String[] packageNames) {
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onPackagesUnsuspended(userHandle, packageNames);
            }
        }

        @Override
        public void onShortcutChanged(UserHandle userHandle, String packageName, ParceledListSlice shortcuts) {
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onShortcutChanged(userHandle, packageName, shortcuts);
            }
        }

        /**
         * Loading progress is ignored and never passed on.
         */
        @Override
        public void onPackageLoadingProgressChanged(UserHandle userHandle, String packageName, float progress) {
        }

        // Variant without extras, called on platforms with the older callback signature.
        @Keep
        public void onPackagesSuspended(UserHandle userHandle, String[] packageNames) {
            // Forwards exactly like the three-argument form, so both callback signatures reach the
            // holder's listener the same way.
            if (appsHolder != null && appsHolder.getOnAppsChangedListener() != null) {
                appsHolder.getOnAppsChangedListener().onPackagesSuspended(userHandle, packageNames);
            }
        }
    }
}
