/*
 * Helpers for the daemon and its starter: logging, finding the package from CLASSPATH, building
 * the app_process start command, and checking or killing the daemon by name through the shell.
 * They also register for app changes and call the app's content provider from outside the app.
 * init and callProvider read the statics that MaxwellDaemon.start sets, so they work only after
 * start has set packageName, runner and daemon.
 */
package com.weltania.appops2;

import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.AttributionSource;
import android.content.pm.ILauncherApps;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.weltania.maxwell.util.OnMaxwellAppChangedListener.ListenerWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DaemonUtils {

    public static final String TAG = "MaxWellDaemon";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static IActivityManager getActivityManager(IBinder binder) {
        return IActivityManager.Stub.asInterface(binder);
    }

    /**
     * The installed package whose apk the starter runs from (CLASSPATH).
     */
    public static String findPackageName(IPackageManager pm) {
        // Matches by exact string equality with sourceDir. Returns null when no package matches or
        // the package manager call fails.
        String classpath = System.getenv("CLASSPATH");
        try {
            // Flags 0 and user 0, so only user 0's packages are searched.
            List<PackageInfo> packages = pm.getInstalledPackages(0, 0).getList();
            for (PackageInfo info : packages) {
                if (info.applicationInfo != null && classpath.equals(info.applicationInfo.sourceDir))
                    return info.packageName;
            }
        } catch (RemoteException e) {
            log(e.toString());
        }
        return null;
    }

    /**
     * A shell command line that starts mainClass under app_process in the background, named after the
     * package's daemon, so that the shell returns at once.
     */
    public static String buildStartCommand(String classpath, String packageName, Class<?> mainClass, long startTime) {
        // The package name and start time follow the main class, so MaxwellDaemon.main gets them
        // as args[0] and args[1]. For /data/app/base.apk, org.example.starter and 42 the line
        // holds "--nice-name=org.example.starter:maxwell com.weltania.appops2.MaxwellDaemon
        // org.example.starter 42 > /dev/null 2>&1 &".
        return String.format(Locale.US, "CLASSPATH='%s' app_process /system/bin --nice-name=%s %s %s %d > /dev/null 2>&1 &",
                classpath, DaemonNames.of(packageName), mainClass.getName(), packageName, startTime);
    }

    /**
     * The time in the form of logcat's -t option.
     */
    public static String formatLogcatTime(long time) {
        // A new formatter is made on each call. It uses the default time zone and includes no
        // year.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }

    public static boolean isProcessRunning(String name) {
        // pidof prints nothing when no process has the name, so an empty output list means not
        // running; the error lines are not checked.
        return !ShellRunner.DEFAULT.run("pidof " + name).output.isEmpty();
    }

    public static void killProcess(String name) {
        // When no process has the name, pidof prints nothing and kill gets no arguments. That
        // failure only ends up in the discarded result.
        ShellRunner.DEFAULT.run("kill $(pidof " + name + ")");
    }

    /**
     * Listen for app changes through the launcher-apps service, for the daemon and its runner.
     */
    public static void init() {
        ILauncherApps launcherApps = ILauncherApps.Stub.asInterface(ServiceManager.getService("launcherapps"));
        try {
            // The calling package given is the shell's. The wrapper receives the package, runner
            // and daemon, so this must run after MaxwellDaemon.start has set them. On
            // RemoteException the daemon keeps running without app-change callbacks.
            launcherApps.addOnAppsChangedListener("com.android.shell",
                    new ListenerWrapper(MaxwellDaemon.packageName, MaxwellDaemon.runner, MaxwellDaemon.daemon));
        } catch (RemoteException e) {
            log("cannot listen for app changes: " + e);
        }
    }

    /**
     * Call the app's provider from the daemon's process.
     */
    public static Bundle callProvider(String method, Bundle extras) {
        // The app package plus ".maxwell", the authority the tests call as
        // com.weltania.appops2.maxwell.
        String authority = MaxwellDaemon.packageName + ".maxwell";
        IActivityManager activityManager = getActivityManager(ServiceManager.getService("activity"));
        // A fresh token identifies this one external reference, so the finally block can release
        // exactly it.
        IBinder token = new Binder();
        try {
            // Looks in user 0 only; a null holder means no provider with this authority is
            // published.
            ContentProviderHolder holder = activityManager.getContentProviderExternal(authority, 0, token, TAG);
            if (holder == null) {
                log("provider not found: " + authority);
                return null;
            }
            try {
                // The caller is named by this process's uid together with the shell package.
                return holder.provider.call(new AttributionSource(android.os.Process.myUid(), "com.android.shell", null),
                        authority, method, null, extras);
            } finally {
                // Runs even when the call throws, so the provider reference is never left held.
                activityManager.removeContentProviderExternalAsUser(authority, token, 0);
            }
        } catch (RemoteException e) {
            log("cannot call provider: " + e);
            // A null from here, from a missing provider or from the provider itself all look the
            // same to callers.
            return null;
        }
    }

}
