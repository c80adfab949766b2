/*
 * Entry point of the daemon process launched by the start command. start looks up the app's uid
 * and version, then creates the service and the runner and registers for app changes. Last, it
 * sends the service binder to the app through the app's content provider. main then keeps the
 * process alive on its main looper until the package is removed or changed, when the process
 * exits. DaemonUtils.init and callProvider read the statics that start sets.
 */
package com.weltania.appops2;

import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.weltania.appops2.app_process.Maxwell;
import com.weltania.maxwell.daemon.MaxwellService;
import com.weltania.maxwell.util.OnMaxwellAppChangedListener;
import com.weltania.maxwell.util.TransferBinderWrapper;

/**
 * The daemon's process, run by app_process with the app's package name and the start time.
 */
public class MaxwellDaemon implements OnMaxwellAppChangedListener {

    /**
     * The app's uid from the package manager; the tests treat it as the only caller allowed to
     * make forwarded calls.
     */
    public static int appUid;
    public static String packageName;
    public static MaxwellDaemon daemon;
    public static Maxwell runner;

    public final String versionName;

    public MaxwellDaemon(String versionName) {
        this.versionName = versionName;
    }

    public static void main(String[] args) {
        // The main looper is prepared before start so that code run inside start can use it. loop
        // never returns, so the process keeps serving until System.exit.
        Looper.prepareMainLooper();
        start(args);
        Looper.loop();
    }

    /**
     * Serve the app: create the service and the runner, listen for app changes and hand the binder over.
     */
    public static MaxwellService start(String[] args) {
        // args[0] is the package name placed after the main class by buildStartCommand. It is set
        // first because everything below reads it.
        packageName = args[0];
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, 0, 0);
        } catch (RemoteException e) {
            // Without the app's package info the daemon cannot run, so this failure ends start.
            throw new RuntimeException(e);
        }
        appUid = info.applicationInfo.uid;
        daemon = new MaxwellDaemon(info.versionName);
        MaxwellService service = new MaxwellService(daemon);

        // The runner is created and run before DaemonUtils.init, which hands it to the listener
        // wrapper.
        runner = new Maxwell(args);
        runner.runCommon();
        DaemonUtils.init();

        Bundle extras = new Bundle();
        extras.putParcelable("extra_binder", new TransferBinderWrapper(service));
        // Sent last, so the app gets the binder only after every static is set. The provider's
        // reply, or null on failure, is only logged.
        DaemonUtils.log("binder sent, reply: " + DaemonUtils.callProvider("method_send_binder", extras));
        return service;
    }

    public CommandResult execute(String cmd) {
        return ShellRunner.DEFAULT.run(cmd);
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public void onMaxwellPackageRemoved() {
        DaemonUtils.log("package removed, exit.");
        // Exiting is what ends the loop in main; nothing else in this class stops the process.
        System.exit(0);
    }

    @Override
    public void onMaxwellPackageChanged() {
        DaemonUtils.log("package changed, exit.");
        System.exit(0);
    }

}
