/*
 * Holds the output and error lines of a shell command and joins each list into one string.
 */
package com.weltania.appops2;

import java.util.List;

public class CommandResult {

    public final List<String> output;
    public final List<String> error;

    public CommandResult(List<String> output, List<String> error) {
        this.output = output;
        this.error = error;
    }

    public String getOutput() {
        // Gives null rather than an empty string when there are no lines; otherwise the lines are
        // joined with a newline, so "one" and "two" give "one\ntwo".
        return output.isEmpty() ? null : String.join("\n", output);
    }

    public String getError() {
        return error.isEmpty() ? null : String.join("\n", error);
    }

}
