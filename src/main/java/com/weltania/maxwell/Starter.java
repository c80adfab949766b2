/*
 * Command-line entry point that launches the daemon and reports progress to the shell. run checks
 * the uid and finds the app's package, kills any daemon already running, and starts MaxwellDaemon
 * through a shell command. It then polls for the daemon, prints matching logcat lines and exits
 * with 0 or 1. The static packageName is set by resolvePackageName and must be set before
 * isDaemonAlive, stopDaemon, startDaemon or printLogcat, since each builds names or filters from
 * it.
 */
package com.weltania.maxwell;

import android.content.pm.IPackageManager;
import android.os.Build;
import android.os.ServiceManager;

import com.weltania.appops2.DaemonNames;
import com.weltania.appops2.DaemonUtils;
import com.weltania.appops2.MaxwellDaemon;
import com.weltania.appops2.ShellRunner;
import com.weltania.appops2.StarterLog;

import java.io.File;

public class Starter {

    /**
     * For example, a dir of /data/local/tmp gives "sh /data/local/tmp/starter.sh".
     */
    public static String getStarterCommand(File dir) {
        return "sh " + new File(dir, "starter.sh").getPath();
    }

    public static void main(String[] args) {
        new Starter().run();
    }

    public final void run() {
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        // startTime is taken before any work. It is passed into the daemon's start command and
        // also limits the logcat dump to this run.
        long startTime = System.currentTimeMillis();

        StarterLog.print("Maxwell\n");
        StarterLog.info("Maxwell Daemon %d With SDK %d, %s.", 6, Build.VERSION.SDK_INT, Build.FINGERPRINT);

        // Either failure returns without System.exit, so main simply ends.
        if (!checkUid() || !resolvePackageName(pm))
            return;

        stopOldDaemon();
        printIdentity();

        startDaemon(startTime);

        int code = waitForDaemon();
        printLogcat(startTime);

        System.exit(code);
    }

    public final boolean checkUid() {
        // Only root (0) or shell (2000) may start the daemon
        int uid = android.os.Process.myUid();
        if (uid != android.os.Process.ROOT_UID && uid != android.os.Process.SHELL_UID) {
            StarterLog.error("Maxwell Starter Cannot Running As Uid %d, Exit...", uid);
            return false;
        }

        if (uid == android.os.Process.ROOT_UID)
            StarterLog.info("root start daemon may not update automatically.");

        return true;
    }

    public final boolean resolvePackageName(IPackageManager pm) {
        // CLASSPATH is read again in startDaemon to build the launch command, so a missing value
        // stops the run early.
        if (System.getenv("CLASSPATH") == null) {
            StarterLog.error("Cannnot Get CLASSPATH, Exit...");
            return false;
        }

        packageName = DaemonUtils.findPackageName(pm);
        if (packageName == null) {
            StarterLog.error("Cannnot Get PackageName, Exit...");
            return false;
        }
        StarterLog.info("Package: " + packageName);
        return true;
    }

    public final void stopOldDaemon() {
        if (isDaemonAlive()) {
            StarterLog.error("Found Old Process, Starter Will Kill It...");
            // Success is logged only when a second check finds no process. If the process is still
            // alive nothing is logged, and startup goes on anyway.
            stopDaemon();
            if (!isDaemonAlive())
                StarterLog.info("Killed Old Process.");
        }
    }

    public final void printIdentity() {
        // Prints each line of the id command's output, showing the identity the starter runs as.
        for (String str : ShellRunner.DEFAULT.run("id").output)
            StarterLog.info(str);
    }

    public final void startDaemon(long startTime) {
        StarterLog.info("Try To Start Daemon Process...");
        String cmd = DaemonUtils.buildStartCommand(System.getenv("CLASSPATH"), packageName, MaxwellDaemon.class, startTime);

        for (String line : ShellRunner.DEFAULT.run(cmd).output)
            StarterLog.info(line);
    }

    public final int waitForDaemon() {
        // The loop runs at most 3 times, about 400 ms apart, so roughly 1.2 s in all. It leaves
        // early only when the daemon was seen alive and then found gone. A daemon that is alive
        // every time uses all three rounds.
        int retryCount = 3, retryTime = 0;
        boolean running = false;

        do {
            if (Starter.isDaemonAlive()) {
                running = true;
                StarterLog.print("::::");

            } else if (running) {
                StarterLog.error("Daemon Process Exit Unexpectedly.");
                break;
            }

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
            }
        } while (++retryTime < retryCount);
        StarterLog.print(">> ok\n");

        // This final check alone sets the exit code: alive gives 0, otherwise 1, whether the
        // daemon never appeared or died during polling.
        if (Starter.isDaemonAlive()) {
            StarterLog.info("Daemon Process Started.");
            return 0;
        } else {
            StarterLog.error("Implementation Timeout.");
            return 1;
        }
    }

    public final void printLogcat(long startTime) {
        StarterLog.print("\n");
        StarterLog.info("--- logcat start ---");

        // Picks main-buffer lines since startTime that contain either the daemon tag or the
        // package name, using a grep -E alternation.
        String cmd = String.format("logcat -b main -t '%s' | grep -E '%s|%s'",
                DaemonUtils.formatLogcatTime(startTime), DaemonUtils.TAG, packageName);

        for (String line : ShellRunner.DEFAULT.run(cmd).output)
            StarterLog.print(line + "\n");

        StarterLog.info("--- logcat end ---");
        StarterLog.info("if daemon exit unexpectedly, please copy logcat and report.");
    }

    /**
     * Static because isDaemonAlive and stopDaemon are static. It stays null until
     * resolvePackageName succeeds.
     */
    public static String packageName;

    public static boolean isDaemonAlive() {
        return DaemonUtils.isProcessRunning(DaemonNames.of(packageName));
    }

    public static void stopDaemon() {
        DaemonUtils.killProcess(DaemonNames.of(packageName));
    }

}
