/*
 * Wraps one IBinder in a Parcelable so a binder can travel inside a Bundle. writeToParcel and the
 * parcel constructor each handle exactly one strong binder. isValid lets only a non-null wrapper
 * whose binder passes BinderValidator go through.
 */
package com.weltania.maxwell.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.weltania.appops2.BinderValidator;

/**
 * A Wrapper to allow us to transfer the Binder using Bundle.
 */
public class TransferBinderWrapper implements Parcelable {

    /**
     * Public and mutable, and getBinder returns this same reference.
     */
    public IBinder binder;

    public static final Creator<TransferBinderWrapper> CREATOR = new Creator<TransferBinderWrapper>() {
        @Override
        public TransferBinderWrapper createFromParcel(Parcel parcel) {
            return new TransferBinderWrapper(parcel);
        }

        @Override
        public TransferBinderWrapper[] newArray(int size) {
            return new TransferBinderWrapper[size];
        }
    };

    public TransferBinderWrapper(Parcel source) {
        binder = source.readStrongBinder();
    }

    public static boolean isValid(TransferBinderWrapper binderWrapper) {
        // Short-circuits, so a null wrapper returns false without calling the validator.
        return binderWrapper != null && BinderValidator.isValid(binderWrapper.getBinder());
    }

    public TransferBinderWrapper(IBinder binder) {
        this.binder = binder;
    }

    public IBinder getBinder() {
        return binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(binder);
    }

}
