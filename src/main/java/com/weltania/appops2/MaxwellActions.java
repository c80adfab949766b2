/*
 * Builds the broadcast action announcing that the app received the daemon's binder;
 * "org.example.notes" gives "org.example.notes.action.BINDER_RECEIVED".
 */
package com.weltania.appops2;

public class MaxwellActions {

    public static String binderReceived(String packageName) {
        return packageName + ".action.BINDER_RECEIVED";
    }

}
