/*
 * Gives read access to the app-change listener a runner holds.
 */
package com.weltania.appops2;

public interface AppsListenerHolder {

    OnAppsChangedListener getOnAppsChangedListener();

}
