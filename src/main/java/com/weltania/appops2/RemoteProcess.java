/*
 * Exposes a local Process over binder. Three pipes connect to the process's stdin, stdout and
 * stderr, and the client gets one end of each as a file descriptor. Three threads copy bytes
 * between the other ends and the process streams. waitFor waits for exit and then for the stdout
 * and stderr copies, so the client has all output before it sees the exit code.
 */
package com.weltania.appops2;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process of the daemon, served to a client, with its streams handed over as file descriptors.
 */
public class RemoteProcess extends IRemoteProcess.Stub {

    public final Process process;
    /**
     * Write end of a pipe whose read end feeds the process's stdin, named after
     * Process.getOutputStream.
     */
    public final ParcelFileDescriptor outputFd;
    /**
     * Read end of a pipe filled from the process's stdout.
     */
    public final ParcelFileDescriptor inputFd;
    /**
     * Read end of a pipe filled from the process's stderr.
     */
    public final ParcelFileDescriptor errorFd;
    /**
     * Index 0 copies into stdin, 1 copies stdout and 2 copies stderr.
     */
    public final Thread[] transfers = new Thread[3];

    public RemoteProcess(Process process) throws IOException {
        this.process = process;
        ParcelFileDescriptor[] output = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] input = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] error = ParcelFileDescriptor.createPipe();
        outputFd = output[1];
        inputFd = input[0];
        errorFd = error[0];
        // Once the client closes its write end, this copy ends and closes the process's stdin.
        transfers[0] = transfer(new ParcelFileDescriptor.AutoCloseInputStream(output[0]), process.getOutputStream());
        transfers[1] = transfer(process.getInputStream(), new ParcelFileDescriptor.AutoCloseOutputStream(input[1]));
        transfers[2] = transfer(process.getErrorStream(), new ParcelFileDescriptor.AutoCloseOutputStream(error[1]));
    }

    private static Thread transfer(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            // try-with-resources closes both streams at the end or on an IOException, so a closed
            // pipe on either side just ends the copy.
            try (InputStream in = from; OutputStream out = to) {
                int count;
                // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
                // stops only at the end. Flushing after each chunk passes output on at once.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
        });
        thread.start();
        return thread;
    }

    @Override
    public ParcelFileDescriptor getOutputFd() {
        return outputFd;
    }

    @Override
    public ParcelFileDescriptor getInputFd() {
        return inputFd;
    }

    @Override
    public ParcelFileDescriptor getErrorFd() {
        return errorFd;
    }

    @Override
    public int waitFor() {
        try {
            // The stdin copy is never joined: it ends only when the client closes its write end,
            // which can be after the process exits.
            int code = process.waitFor();
            // What the process wrote is all handed over once it has ended
            transfers[1].join();
            transfers[2].join();
            return code;
        } catch (InterruptedException e) {
            // An interrupted wait reports -1 instead of an exit code.
            return -1;
        }
    }

    @Override
    public int exitValue() {
        // Throws IllegalThreadStateException while the process is still running.
        return process.exitValue();
    }

    @Override
    public void destroy() {
        process.destroy();
    }

}
