/*
 * Robolectric tests of the app side. They check that the preference widgets keep their entries,
 * and that the shell screen runs a command through the daemon and stays open until the result
 * shows. They also check that the template screen cycles and saves modes, and that the provider
 * applies the saved template through the daemon. SystemServices.startDaemon is called where a test
 * needs BinderHolder to hold a service.
 */
package com.weltania.appops2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.weltania.appops2.activity.AppTemplateActivity;
import com.weltania.appops2.activity.ShellExecActivity;
import com.weltania.appops2.bean.OpSticky;
import com.weltania.appops2.widget.preference.ListDescriptionPreference;
import com.weltania.appops2.widget.preference.NoChoiceListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void preferenceControlsKeepDescriptionsAndEntries() {
        Context context = RuntimeEnvironment.getApplication();
        CharSequence[] entries = {"Allow", "Deny"};
        CharSequence[] descriptions = {"The app may use it", "The app may not use it"};
        ListDescriptionPreference list = new ListDescriptionPreference(context);
        list.setEntries(entries);
        list.setEntryDescriptions(descriptions);
        assertArrayEquals(entries, list.getEntries());
        assertArrayEquals(descriptions, list.getEntryDescriptions());
        NoChoiceListPreference noChoice = new NoChoiceListPreference(context);
        noChoice.setEntries(entries);
        assertArrayEquals(entries, noChoice.getEntries());
    }

    @Test
    public void shellScreenRunsTheTypedCommandThroughTheDaemon() throws Exception {
        // Cleared first so the first click finds no daemon, whatever an earlier test left behind.
        BinderHolder.service = null;
        ShellExecActivity activity = Robolectric.buildActivity(ShellExecActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertEquals(activity.getString(R.string.title_shell_exec), toolbar.getTitle());
        EditText command = activity.findViewById(R.id.command);
        TextView output = activity.findViewById(R.id.output);
        command.setText("echo one; echo two");
        activity.findViewById(R.id.run).performClick();
        // With no service, the click shows the message at once without touching the executor.
        assertEquals(activity.getString(R.string.shell_no_daemon), output.getText().toString());

        // From here on, the same click runs the command through the daemon.
        SystemServices.startDaemon();
        activity.findViewById(R.id.run).performClick();
        // finish is requested while the command is still running, and the activity must refuse it.
        activity.finish();
        assertFalse(activity.isFinishing());
        // The result arrives on a background thread and is shown by a task posted to the main
        // looper. The loop therefore keeps idling the looper until interceptFinish turns false.
        while (activity.contentFragment.interceptFinish()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two echoed lines, joined by a newline.
        assertEquals("one\ntwo", output.getText().toString());
    }

    private static String rowText(ListView list, int position) {
        // Renders a row through the adapter to read exactly the text the user sees.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void templateScreenMovesOpsToTheirNextModeAndSaves() {
        ActivityController<AppTemplateActivity> controller = Robolectric.buildActivity(AppTemplateActivity.class).setup();
        AppTemplateActivity activity = controller.get();
        ListView list = (ListView) activity.contentFragment.getView();
        List<OpListItem> items = activity.contentFragment.items;
        int others = -1, camera = -1;
        // Starts at 1 to skip the permissions header, so the only other header found is the
        // other-ops one.
        for (int i = 1; i < items.size(); i++) {
            if (OpSticky.isSticky(items.get(i))) others = i;
            if ("CAMERA".equals(items.get(i).name)) camera = i;
        }
        assertEquals(activity.getString(R.string.template_permissions), rowText(list, 0));
        assertEquals(activity.getString(R.string.template_other_ops), rowText(list, others));
        // CAMERA sits before the other-ops header, so it is grouped with the permission-backed
        // ops.
        assertTrue(camera < others);

        assertEquals("CAMERA: allow", rowText(list, camera));
        // One tap moves CAMERA from allow to deny, that is from MODE_ALLOWED to MODE_ERRORED for
        // this row.
        list.performItemClick(null, camera, 0);
        assertEquals("CAMERA: deny", rowText(list, camera));
        // A tap on a header changes nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.template_permissions), rowText(list, 0));

        // Back is handled without finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        // Destroying the activity is what saves the template, so the tapped mode is now stored.
        controller.destroy();
        assertEquals(AppOpsManager.MODE_ERRORED, TemplateManager.getPreferences().getInt("CAMERA", -1));
    }

    @Test
    public void providerAppliesTheSavedTemplateThroughTheDaemon() throws Exception {
        SystemServices.startDaemon();
        // Cleared so exactly these two ops are applied; commit writes before the provider reads.
        TemplateManager.getPreferences().edit().clear().putInt("CAMERA", AppOpsManager.MODE_ERRORED)
                .putInt("WAKE_LOCK", AppOpsManager.MODE_IGNORED).commit();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Bundle extras = new Bundle();
        extras.putInt("android.intent.extra.USER_ID", 10);
        extras.putString("android.intent.extra.PACKAGE_NAME", "org.example.notes");
        // Uses the same authority, method name and extras keys as applyTemplateOnInstall in the
        // daemon.
        resolver.call("com.weltania.appops2.maxwell", "method_apply_template", null, extras);
        // Reads the modes back through the daemon for the same user and package.
        String modes = BinderHolder.getService().runCommand("appops get --user 10 org.example.notes");
        assertTrue(modes, modes.contains("CAMERA: deny") && modes.contains("WAKE_LOCK: ignore"));

        // APPOPS_FILE names the file holding the op state. Matching its content before and after
        // shows that a call without a package name changes nothing.
        String before = Files.readString(Paths.get(System.getenv("APPOPS_FILE")));
        extras.remove("android.intent.extra.PACKAGE_NAME");
        resolver.call("com.weltania.appops2.maxwell", "method_apply_template", null, extras);
        assertEquals(before, Files.readString(Paths.get(System.getenv("APPOPS_FILE"))));
    }

}
