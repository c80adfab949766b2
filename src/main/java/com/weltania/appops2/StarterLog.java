/*
 * Prints tagged lines for the starter to standard output.
 */
package com.weltania.appops2;

/**
 * What the starter prints goes to its shell, the user's terminal.
 */
public class StarterLog {

    public static void print(String text) {
        System.out.print(text);
        // Flushed each time so the text appears at once, even if the process stops soon after.
        System.out.flush();
    }

    public static void info(String format, Object... args) {
        // info("pid %d", 5) prints "[I] pid 5" and a newline; formatting uses the default locale.
        print("[I] " + String.format(format, args) + "\n");
    }

    public static void error(String format, Object... args) {
        print("[E] " + String.format(format, args) + "\n");
    }

}
