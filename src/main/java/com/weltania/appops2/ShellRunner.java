/*
 * Runs a command with the configured shell and returns its stdout and stderr as lists of lines.
 * stdout is read on the calling thread and stderr on a second thread. DEFAULT uses sh.
 */
package com.weltania.appops2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command line with a shell and collects its output and error lines.
 */
public class ShellRunner {

    public static final ShellRunner DEFAULT = new ShellRunner("sh");

    public final String shell;

    public ShellRunner(String shell) {
        this.shell = shell;
    }

    public CommandResult run(String cmd) {
        List<String> output = new ArrayList<>();
        List<String> error = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(shell, "-c", cmd).start();
            // Closing stdin at once means a command that reads input sees end of input instead of
            // waiting forever.
            process.getOutputStream().close();
            // Reading stderr in parallel keeps the process from blocking on a full error pipe
            // while stdout is being read.
            Thread errorReader = new Thread(() -> readLines(process.getErrorStream(), error));
            errorReader.start();
            readLines(process.getInputStream(), output);
            // Joined before the result is built, so error holds every line and is visible to this
            // thread.
            errorReader.join();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // A failure to start or an interrupted wait becomes one error line; output may already
            // hold some lines.
            error.add(e.toString());
        }
        return new CommandResult(output, error);
    }

    private static void readLines(InputStream in, List<String> lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            // Lines are stored without their terminators; a read error ends the list early without
            // notice.
            while ((line = reader.readLine()) != null)
                lines.add(line);
        } catch (IOException ignored) {
        }
    }

}
