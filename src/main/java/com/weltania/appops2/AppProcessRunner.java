/*
 * Base class for the work the daemon's process runs. It keeps the arguments the process was
 * started with and one app-change listener, which others set and then read through
 * AppsListenerHolder. Subclasses supply runCommon.
 */
package com.weltania.appops2;

/**
 * The work the daemon does for the app, in the daemon's process.
 */
public abstract class AppProcessRunner implements AppsListenerHolder {

    public final String[] args;
    /**
     * Null until setOnAppsChangedListener is called, so getOnAppsChangedListener returns null
     * before then.
     */
    public OnAppsChangedListener onAppsChangedListener;

    public AppProcessRunner(String[] args) {
        this.args = args;
    }

    public abstract void runCommon();

    public void setOnAppsChangedListener(OnAppsChangedListener listener) {
        onAppsChangedListener = listener;
    }

    @Override
    public OnAppsChangedListener getOnAppsChangedListener() {
        return onAppsChangedListener;
    }

}
