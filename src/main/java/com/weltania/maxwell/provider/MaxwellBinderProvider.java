/*
 * Accepts a service binder that a client hands over through call(). The wrapper is unparcelled
 * from the extras and checked, then stored in BinderHolder. The provider then logs the protocol
 * version, sends a wakeup broadcast limited to its own package, and replies with the service's
 * protocol version and UID. The query, insert, update, delete and type operations only return null
 * or zero.
 */
package com.weltania.maxwell.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.weltania.appops2.BinderHolder;
import com.weltania.appops2.IMaxwellService;
import com.weltania.appops2.MaxwellActions;
import com.weltania.maxwell.util.TransferBinderWrapper;

/**
 * Response for receiving client's Binder Object, Version Code, and UID.
 */
public class MaxwellBinderProvider extends ContentProvider {

    private static final String TAG = "MaxWellDaemon";

    /**
     * Send a broadcast within the own package after a binder was received.
     */
    public static void sendWakeupBroadcast(Context context) {
        // The action is derived from this app's package name, and setPackage limits delivery to
        // receivers in that same package.
        Intent intent = new Intent(MaxwellActions.binderReceived(context.getPackageName()));
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * get Binder from {@link Bundle}, from extra_binder
     */
    public static TransferBinderWrapper extractBinderWrapper(Bundle data) {
        // The wrapper class must be resolvable while unparcelling.
        data.setClassLoader(TransferBinderWrapper.class.getClassLoader());
        TransferBinderWrapper binderWrapper = data.getParcelable("extra_binder");
        // A missing key and a binder that fails the validator are treated alike, so callers must
        // handle a null return.
        if (TransferBinderWrapper.isValid(binderWrapper)) {
            return binderWrapper;
        } else {
            return null;
        }
    }

    @Override
    public final boolean onCreate() {
        return false;
    }

    /**
     * Received Binder Object from a client
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name, or null extras, gives the caller a null result bundle.
        if ("method_send_binder".equals(method) && extras != null) {
            TransferBinderWrapper binderWrapper = extractBinderWrapper(extras);
            if (binderWrapper == null) return null;
            IMaxwellService binder = IMaxwellService.Stub.asInterface(binderWrapper.getBinder());
            // The wrapper is stored before any remote call is made, so a binder whose version
            // query later throws is still kept.
            BinderHolder.setBinder(getContext(), binderWrapper);
            try {
                Log.i(TAG, String.format(
                        "received maxwell binder, version: %d", binder.getProtocolVersion()));
            } catch (Exception e) {
                // A failure here is only logged; the broadcast and the reply still go out.
                Log.i(TAG, e.toString());
            }
            sendWakeupBroadcast(getContext());
            return buildResultBundle(binder);
        }
        return null;
    }

    public final Bundle buildResultBundle(IMaxwellService binder) {
        Bundle result = new Bundle();
        try {
            // Both values come from remote calls. If getUid throws after the version was written,
            // the bundle holds the version plus the exception under the error key.
            result.putInt("android.intent.extra.LONG_VERSION_CODE", binder.getProtocolVersion());
            result.putInt("android.intent.extra.UID", binder.getUid());
        } catch (Exception e) {
            result.putSerializable("android.intent.action.APP_ERROR", e);
        }
        return result;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
