/*
 * Builds the daemon's process name from a package name.
 */
package com.weltania.appops2;

public class DaemonNames {

    /**
     * The process name the daemon of this package runs under.
     */
    public static String of(String packageName) {
        // "org.example.starter" gives "org.example.starter:maxwell". The start command's
        // --nice-name and the pidof and kill lookups all use this same name, so they all find the
        // same process.
        return packageName + ":maxwell";
    }

}
