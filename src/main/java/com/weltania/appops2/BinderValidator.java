/*
 * Checks that a binder exists and that its process still answers a ping.
 */
package com.weltania.appops2;

import android.os.IBinder;

public class BinderValidator {

    public static boolean isValid(IBinder binder) {
        // pingBinder is false once the remote process has died, so a dead daemon's binder counts
        // as invalid.
        return binder != null && binder.pingBinder();
    }

}
