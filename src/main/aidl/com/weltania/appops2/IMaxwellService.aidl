package com.weltania.appops2;

import com.weltania.appops2.IRemoteProcess;

interface IMaxwellService {

    String runCommand(String cmd);

    String getVersion();

    int getPid();

    int getUid();

    IRemoteProcess exec2(in String[] cmd, in String[] env);

    IBinder getBinder(String name);

    boolean checkPermission(String permission);

    void initialize();

    int getProtocolVersion();
}
