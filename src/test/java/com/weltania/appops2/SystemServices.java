package com.weltania.appops2;

import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ILauncherApps;
import android.content.pm.IOnAppsChangedListener;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.os.IBinder;

import com.weltania.maxwell.daemon.MaxwellService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Test helper: stand-ins for the system services that the daemon calls (package, activity, launcherapps),
 * which Robolectric does not serve; they answer from Robolectric's own PackageManager, ContentResolver and Context.
 */
public class SystemServices {

    /**
     * Holds the last listener passed to addOnAppsChangedListener, or null if none was passed since
     * the latest install.
     */
    public static IOnAppsChangedListener appsListener;

    public static void install() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ShadowServiceManager.addBinderService("package", IPackageManager.class, new IPackageManager.Default() {
            @Override
            public PackageInfo getPackageInfo(String packageName, long flags, int userId) {
                try {
                    // The long flags are narrowed to int for this PackageManager overload, and
                    // userId is ignored, so every user sees the same packages.
                    return pm.getPackageInfo(packageName, (int) flags);
                } catch (PackageManager.NameNotFoundException e) {
                    // An unknown package gives null instead of an exception.
                    return null;
                }
            }

            @Override
            public ParceledListSlice getInstalledPackages(long flags, int userId) {
                return new ParceledListSlice<>(pm.getInstalledPackages((int) flags));
            }
        });
        ShadowServiceManager.addBinderService("activity", IActivityManager.class, new IActivityManager.Default() {
            @Override
            public ContentProviderHolder getContentProviderExternal(String name, int userId, IBinder token, String tag) {
                // try-with-resources closes the client on return. A name with no matching provider
                // gives a null client and a null holder.
                try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(name)) {
                    if (client == null) return null;
                    ContentProviderHolder holder = new ContentProviderHolder(null);
                    holder.provider = client.getLocalContentProvider().getIContentProvider();
                    return holder;
                }
            }
        });
        // Cleared on each install, so a listener from an earlier run is not seen by the next one.
        appsListener = null;
        ShadowServiceManager.addBinderService("launcherapps", ILauncherApps.class, new ILauncherApps.Default() {
            @Override
            public void addOnAppsChangedListener(String callingPackage, IOnAppsChangedListener listener) {
                // Each call replaces the previous listener, and callingPackage is ignored.
                appsListener = listener;
            }
        });
    }

    /**
     * Start the daemon as app_process does, with the stand-ins in place.
     */
    public static MaxwellService startDaemon() {
        install();
        // Passes the test application's package name and the current time in milliseconds as the
        // two string arguments.
        return MaxwellDaemon.start(new String[]{
                RuntimeEnvironment.getApplication().getPackageName(), String.valueOf(System.currentTimeMillis())});
    }

}
