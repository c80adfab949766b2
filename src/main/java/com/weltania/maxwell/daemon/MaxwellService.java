/*
 * Binder service the daemon exposes to its app. Every incoming transaction first passes
 * checkCaller, which accepts only the uid recorded in MaxwellDaemon.appUid. The service runs
 * commands through the daemon and spawns processes. It also keeps a static registry of binders
 * looked up by class name, and handles one extra code that relays a parcel to another binder under
 * the daemon's own identity.
 */
package com.weltania.maxwell.daemon;

import android.app.IActivityManager;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.weltania.appops2.CommandResult;
import com.weltania.appops2.DaemonUtils;
import com.weltania.appops2.IMaxwellService;
import com.weltania.appops2.IRemoteProcess;
import com.weltania.appops2.MaxwellDaemon;
import com.weltania.appops2.RemoteProcess;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class MaxwellService extends IMaxwellService.Stub {

    /**
     * Shared by all instances and not synchronized. Lookup is by class name, so the first
     * registered binder of a class is the one returned.
     */
    public static List<IBinder> binders = new ArrayList<>();

    public final MaxwellDaemon daemon;
    public final IActivityManager activityManager;
    public final int uid;

    public MaxwellService(MaxwellDaemon daemon) {
        this.daemon = daemon;

        // Read once at construction, so a later change to appUid does not affect this instance.
        uid = MaxwellDaemon.appUid;
        activityManager = DaemonUtils.getActivityManager(ServiceManager.getService("activity"));
    }

    public static void addBinder(IBinder binder) {
        binders.add(binder);
        DaemonUtils.log("binder: " + binder.getClass().toString() + " " + binder.toString() + " saved.");
    }

    @Override
    public String runCommand(String cmd) {
        CommandResult result = daemon.execute(cmd);
        // Returns the output when present. The error text replaces it only when output is null, so
        // if both are null the result is null.
        if (result.getOutput() == null && result.getError() != null)
            return result.getError();
        return result.getOutput();
    }

    @Override
    public String getVersion() {
        return daemon.getVersionName();
    }

    @Override
    public int getPid() {
        return android.os.Process.myPid();
    }

    @Override
    public int getUid() {
        return android.os.Process.myUid();
    }

    @Override
    public IRemoteProcess exec2(String[] cmd, String[] env) throws RemoteException {
        try {
            // The new process runs inside the daemon with its uid. An IOException from exec
            // becomes a RemoteException that carries only the message.
            return new RemoteProcess(Runtime.getRuntime().exec(cmd, env));
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public IBinder getBinder(String name) {
        for (IBinder binder : binders) {
            if (binder.getClass().getName().equals(name))
                return binder;
        }
        DaemonUtils.log("binder not found: " + name);
        return null;
    }

    @Override
    public boolean checkPermission(String permission) throws RemoteException {
        // Checks the permission against this daemon process's own pid and uid, not the caller's.
        return activityManager.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Runs before any dispatch, so both the relay code and every generated method reject other
        // uids with a SecurityException.
        checkCaller();
        // Forwards a call to another binder with the daemon's identity
        if (code == 9016) {
            // The relay parcel must carry its own interface token, not the stub's descriptor.
            data.enforceInterface("maxwell_binder_descriptor");
            transactRemote(data, reply, flags);
            return true;
        } else {
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * The parcel is expected to hold, after the token, the target binder, then the transaction
     * code, then the payload.
     */
    public static void transactRemote(Parcel data, Parcel reply, int flags) throws RemoteException {
        IBinder binder = data.readStrongBinder();
        int code = data.readInt();

        Parcel send = Parcel.obtain();
        try {
            // Everything after the code is copied into a fresh parcel. If the copy fails, the
            // method returns with reply untouched and send is not recycled.
            send.appendFrom(data, data.dataPosition(), data.dataAvail());
        } catch (Throwable tr) {
            return;
        }

        // Clearing the calling identity makes the target see the daemon's uid. The finally block
        // restores it and recycles send even when transact throws.
        long id = Binder.clearCallingIdentity();
        try {
            binder.transact(code, send, reply, flags);
        } finally {
            Binder.restoreCallingIdentity(id);
            send.recycle();
        }
    }

    public final void checkCaller() {
        if (Binder.getCallingUid() != uid)
            throw new SecurityException("unregistered app calling.");
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Writes only a fixed banner, whatever args are given.
        writer.println("Maxwell\n");
    }

    @Override
    public void initialize() {
        DaemonUtils.init();
    }

    @Override
    public int getProtocolVersion() {
        // Matches the 6 that the starter logs as the daemon version.
        return 6;
    }

}
