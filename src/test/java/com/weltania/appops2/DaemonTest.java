/*
 * Robolectric tests of the daemon side. They check that start hands the service to the app and
 * announces it, and that the service runs commands and remote processes. Others check that the
 * service hands out registered binders and forwards calls only for the app's uid, and that newly
 * installed packages get the template. The last ones check that the starter verifies its uid,
 * finds its package from CLASSPATH, and starts, finds and kills the daemon by its process name.
 */
package com.weltania.appops2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.weltania.maxwell.Starter;
import com.weltania.maxwell.daemon.MaxwellService;
import com.weltania.maxwell.util.ShellProcess;
import com.weltania.maxwell.util.TransferBinderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DaemonTest {

    /**
     * Answers any call by writing back the call code and the string it received, so a forwarded
     * call can be checked from its reply.
     */
    static class Target extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            reply.writeString("forwarded " + code + " " + data.readString());
            return true;
        }
    }

    /**
     * Registers a package with the shadow package manager, with its apk path under /data/app and
     * the given install time.
     */
    private static PackageInfo install(String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void startHandsTheServiceToTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MaxwellService service = SystemServices.startDaemon();
        // The app ends up holding the very service object the daemon created.
        assertSame(service, BinderHolder.getService());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the binder-received notice, addressed to the app's own package.
        Intent wakeup = broadcasts.get(broadcasts.size() - 1);
        assertEquals(MaxwellActions.binderReceived(app.getPackageName()), wakeup.getAction());
        assertEquals(app.getPackageName(), wakeup.getPackage());

        Bundle extras = new Bundle();
        // Without extra_binder the provider returns null.
        assertNull(app.getContentResolver().call("com.weltania.appops2.maxwell", "method_send_binder", null, extras));
        extras.putParcelable("extra_binder", new TransferBinderWrapper(service));
        Bundle reply = app.getContentResolver().call("com.weltania.appops2.maxwell", "method_send_binder", null, extras);
        // The reply carries the app's version code and the service's uid.
        assertEquals(6, reply.getInt("android.intent.extra.LONG_VERSION_CODE"));
        assertEquals(service.getUid(), reply.getInt("android.intent.extra.UID"));
    }

    @Test
    public void serviceRunsCommandsAndProcesses() throws Exception {
        MaxwellService service = SystemServices.startDaemon();
        assertEquals("out", service.runCommand("echo out"));
        // A command that writes only to stderr still returns its text.
        assertEquals("err", service.runCommand("echo err >&2"));

        Parcel parcel = Parcel.obtain();
        // The process binder goes through a parcel, as a client would receive it, and is rebuilt
        // as a ShellProcess.
        parcel.writeStrongBinder(service.exec2(new String[]{"sh", "-c", "echo hi; exit 3"}, null).asBinder());
        parcel.setDataPosition(0);
        ShellProcess process = ShellProcess.CREATOR.createFromParcel(parcel);
        // waitFor gives the script's exit code 3, and the output read afterwards holds the whole
        // "hi\n".
        assertEquals(3, process.waitFor());
        try (InputStream in = process.getInputStream()) {
            assertEquals("hi\n", new String(in.readAllBytes()));
        }
    }

    @Test
    public void serviceHandsOutBindersAndForwardsCallsOfTheAppOnly() throws Exception {
        MaxwellService service = SystemServices.startDaemon();
        Target target = new Target();
        // Registered binders are looked up by class name, and an unknown name gives null.
        MaxwellService.addBinder(target);
        assertSame(target, service.getBinder(Target.class.getName()));
        assertNull(service.getBinder("org.example.Unknown"));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Call 9016 carries the interface token, the target binder, the code to forward and the
        // payload; the target answers for code 7 and "hello".
        data.writeInterfaceToken("maxwell_binder_descriptor");
        data.writeStrongBinder(target);
        data.writeInt(7);
        data.writeString("hello");
        assertTrue(service.transact(9016, data, reply, 0));
        reply.setDataPosition(0);
        assertEquals("forwarded 7 hello", reply.readString());

        // From any uid other than the app's, the same call puts a SecurityException in the reply.
        ShadowBinder.setCallingUid(MaxwellDaemon.appUid + 1);
        // The reply is rewound so the second call overwrites the first answer.
        reply.setDataPosition(0);
        service.transact(9016, data, reply, 0);
        reply.setDataPosition(0);
        assertThrows(SecurityException.class, reply::readException);
    }

    @Test
    public void newlyInstalledAppsGetTheTemplate() throws Exception {
        MaxwellService service = SystemServices.startDaemon();
        // Only CAMERA is in the template, saved as deny.
        TemplateManager.getPreferences().edit().clear().putInt("CAMERA", AppOpsManager.MODE_ERRORED).commit();
        install("org.example.fresh", System.currentTimeMillis());
        // Installed two minutes earlier; the test expects this package to be left alone.
        install("org.example.old", System.currentTimeMillis() - 2 * 60 * 1000L);
        // Each package is reported as added, as the launcher-apps callback would report it; the
        // last one is never installed by this test.
        for (String name : new String[]{"org.example.fresh", "org.example.old", "com.weltania.permissiondog"})
            SystemServices.appsListener.onPackageAdded(UserHandle.of(0), name);
        // Only the fresh install gets the template; null means appops printed nothing for the
        // other two.
        assertEquals("CAMERA: deny", service.runCommand("appops get org.example.fresh"));
        assertNull(service.runCommand("appops get org.example.old"));
        assertNull(service.runCommand("appops get com.weltania.permissiondog"));
    }

    /**
     * Captures what step prints to System.out, and restores the old stream even when step fails.
     */
    private static String printed(Runnable step) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            step.run();
        } finally {
            System.setOut(stdout);
        }
        return printed.toString();
    }

    @SuppressWarnings("unchecked")
    private static void setClasspath(String value) throws Exception {
        // The map System.getenv returns is read-only, so the map it wraps, held in a field named
        // m, is changed by reflection. System.getenv then returns the new value in this JVM.
        Field field = System.getenv().getClass().getDeclaredField("m");
        field.setAccessible(true);
        Map<String, String> env = (Map<String, String>) field.get(System.getenv());
        if (value == null) env.remove("CLASSPATH");
        else env.put("CLASSPATH", value);
    }

    @Test
    public void starterChecksUidAndFindsThePackageFromClasspath() throws Exception {
        ShadowProcess.setUid(10123);
        // Uid 10123 is rejected with a message naming it, and uid 2000 is accepted.
        assertTrue(printed(() -> assertFalse(new Starter().checkUid())).contains("Cannot Running As Uid 10123"));
        ShadowProcess.setUid(2000);
        assertTrue(new Starter().checkUid());

        setClasspath(null);
        // Without CLASSPATH the package cannot be resolved and a message is printed; the package
        // manager is not reached, so null is passed.
        assertTrue(printed(() -> assertFalse(new Starter().resolvePackageName(null))).contains("Cannnot Get CLASSPATH"));
        SystemServices.install();
        // CLASSPATH now equals the installed package's sourceDir, which is what findPackageName
        // matches against.
        setClasspath(install("org.example.notes", 0).applicationInfo.sourceDir);
        try {
            assertTrue(new Starter().resolvePackageName(IPackageManager.Stub.asInterface(ServiceManager.getService("package"))));
        } finally {
            // Cleared again so later tests see no CLASSPATH.
            setClasspath(null);
        }
        assertEquals("org.example.notes", Starter.packageName);
    }

    @Test
    public void starterStartsFindsAndKillsTheDaemonByItsName() throws Exception {
        assertTrue(printed(() -> new Starter().printIdentity()).contains("uid="));
        String command = DaemonUtils.buildStartCommand("/data/app/base.apk", "org.example.starter", MaxwellDaemon.class, 42);
        // The command holds the quoted classpath, the daemon's process name, the main class and
        // its two arguments.
        assertTrue(command, command.contains("CLASSPATH='/data/app/base.apk' app_process /system/bin --nice-name="
                + DaemonNames.of("org.example.starter") + " com.weltania.appops2.MaxwellDaemon org.example.starter 42 > /dev/null"));

        Starter.packageName = "org.example.starter";
        // With no daemon running, the test expects 1.
        assertEquals(1, new Starter().waitForDaemon());
        // bash's exec -a gives the sleep process the daemon's name, so pidof finds it as the
        // daemon.
        Process daemon = new ProcessBuilder("bash", "-c", "exec -a " + DaemonNames.of("org.example.starter") + " sleep 30").start();
        // Polls up to 50 times at 100 ms, five seconds in all, for pidof to see the process.
        for (int i = 0; i < 50 && !Starter.isDaemonAlive(); i++) Thread.sleep(100);
        assertTrue(Starter.isDaemonAlive());
        // Kills by name; the sleep must end within five seconds and the name must no longer be
        // found.
        Starter.stopDaemon();
        assertTrue(daemon.waitFor(5, TimeUnit.SECONDS));
        assertFalse(Starter.isDaemonAlive());
    }

}
