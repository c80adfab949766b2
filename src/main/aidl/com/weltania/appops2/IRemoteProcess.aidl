package com.weltania.appops2;

import android.os.ParcelFileDescriptor;

interface IRemoteProcess {

    ParcelFileDescriptor getOutputFd();

    ParcelFileDescriptor getInputFd();

    ParcelFileDescriptor getErrorFd();

    int waitFor();

    int exitValue();

    void destroy();
}
