/*
 * Presents a process running elsewhere through the standard java.lang.Process API, backed by an
 * IRemoteProcess binder. As a Parcelable, it can also be passed between processes. Each Process
 * method forwards to the remote interface. A RemoteException is rethrown unchecked, because the
 * Process signatures declare no checked exceptions. The three streams wrap file descriptors
 * obtained from the remote side.
 */
package com.weltania.maxwell.util;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.weltania.appops2.IRemoteProcess;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A wrapper of the ShellProcess Object implemented by the Binder, so that it can be parceled and
 * file descriptors can be transferred between processes.
 */
public class ShellProcess extends Process implements Parcelable {

    /**
     * This reference is the only state; parcelling carries just its binder.
     */
    public final IRemoteProcess remoteProcess;

    @Override
    public int waitFor() {
        try {
            return remoteProcess.waitFor();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroy() {
        try {
            remoteProcess.destroy();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int exitValue() {
        try {
            return remoteProcess.exitValue();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            // Each call requests the descriptor from the remote side again and wraps it in a new
            // stream. Closing that stream closes its descriptor.
            return new ParcelFileDescriptor.AutoCloseOutputStream(remoteProcess.getOutputFd());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new ParcelFileDescriptor.AutoCloseInputStream(remoteProcess.getInputFd());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream getErrorStream() {
        try {
            return new ParcelFileDescriptor.AutoCloseInputStream(remoteProcess.getErrorFd());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public static final Creator<ShellProcess> CREATOR = new Creator<ShellProcess>() {
        @Override
        public ShellProcess createFromParcel(Parcel parcel) {
            return new ShellProcess(parcel);
        }

        @Override
        public ShellProcess[] newArray(int size) {
            return new ShellProcess[size];
        }
    };

    public ShellProcess(Parcel source) {
        // Reads the single strong binder that writeToParcel writes, so both sides must keep this
        // one-field layout in step.
        remoteProcess = IRemoteProcess.Stub.asInterface(source.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(remoteProcess.asBinder());
    }
}
