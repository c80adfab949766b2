/*
 * Process-wide holder for the daemon's service. setBinder turns the binder the daemon handed over
 * into an IMaxwellService proxy. The shell screen and TemplateManager read it and treat null as no
 * daemon yet.
 */
package com.weltania.appops2;

import android.content.Context;

import com.weltania.maxwell.util.TransferBinderWrapper;

/**
 * Keeps the daemon's service once the daemon has handed its binder to the app.
 */
public class BinderHolder {

    /**
     * Static and public, so one value is shared by every caller in the process; tests reset it to
     * null directly.
     */
    public static IMaxwellService service;

    public static void setBinder(Context context, TransferBinderWrapper binderWrapper) {
        service = IMaxwellService.Stub.asInterface(binderWrapper.getBinder());
    }

    public static IMaxwellService getService() {
        return service;
    }

}
