/*
 * Shell screen. A typed command goes to the daemon's runCommand on one background thread, and its
 * result is shown in the output view. running stays true from the tap until the result is on
 * screen, and interceptFinish reports it so the activity can stay open meanwhile.
 */
package com.weltania.appops2;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShellExecFragment extends Fragment {

    /**
     * A single thread, so commands run one after another in the order of the taps.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set before the task is queued and cleared only after the result is shown, so it covers the
     * whole run.
     */
    public volatile boolean running;
    public TextView output;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shell_exec, container, false);
        EditText command = view.findViewById(R.id.command);
        output = view.findViewById(R.id.output);
        view.findViewById(R.id.run).setOnClickListener(v -> run(command.getText().toString()));
        return view;
    }

    public void run(String cmd) {
        IMaxwellService service = BinderHolder.getService();
        // Without a binder from the daemon, the message is shown and nothing is queued.
        if (service == null) {
            output.setText(R.string.shell_no_daemon);
            return;
        }
        running = true;
        executor.execute(() -> {
            String result;
            try {
                result = service.runCommand(cmd);
            } catch (RemoteException e) {
                // A failed call shows the exception text in place of output.
                result = e.toString();
            }
            // Copied into an effectively final local so the posted lambda can use it.
            String text = result;
            // The view is updated back on the main thread, and clearing running there makes
            // interceptFinish false only once the text is shown.
            output.post(() -> {
                output.setText(text);
                running = false;
            });
        });
    }

    /**
     * Hold the activity open while a command runs.
     */
    public boolean interceptFinish() {
        return running;
    }

    public void release() {
        // Drops any queued commands and interrupts the running task.
        executor.shutdownNow();
    }

}
