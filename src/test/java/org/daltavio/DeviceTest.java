/*
 * Robolectric tests of background-app handling against the package list Host.start installs. They
 * cover optimisation, the whitelist, the disable list, pinned shortcuts, reopening disabled apps,
 * the command activity and the printed background lists. Each test reads results back through a
 * KillProcess instance or through the activities' own views.
 */
package org.daltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    Application app;
    KillProcess killProcess = new KillProcess();

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each call consumes the next started intent from the shadow's queue.
     */
    String startedPackage(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getPackageName();
    }

    /**
     * Items must be Strings, or the cast fails.
     */
    List<String> items(ListView listView) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) items.add((String) listView.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void backgroundAppsInNoTaskAreStoppedOrDisabled() throws Exception {
        // Chat is whitelisted first, so it stays among the background apps. Music leaves that
        // list, and mail and maps end up disabled.
        killProcess.addWhitelist(app, "com.example.chat");
        new OptimizationBackground().start(app);

        assertEquals(List.of("org.daltavio", "com.example.notes", "com.example.chat"), killProcess.getBackgroundApp());
        assertEquals(List.of("com.example.mail", "com.example.maps"), killProcess.listDisable());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification names Mail and carries its package as the data Uri, the same form
        // shortcutIsPinnedOnce hands to AddShortcut.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Mail", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("需要添加快捷方式：com.example.mail", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("com.example.mail"), shadowOf(notification.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void rootStartsTheService() throws Exception {
        killProcess.start(app);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void typedLineRunsInTheSharedShell() {
        EnterCommand activity = Robolectric.buildActivity(EnterCommand.class).setup().get();
        EditText editText = activity.findViewById(R.id.editTextEnterCommand);
        TextView textView = activity.findViewById(R.id.textViewEnterCommand);
        // A command runs only once a newline arrives. "cd /tmp" then a newline, then "pwd\n",
        // prints /tmp, which shows both lines ran in one shell. The box is emptied after each run.
        editText.append("cd /tmp");
        editText.append("\n");
        editText.append("pwd\n");
        assertEquals("/tmp\n", textView.getText().toString());
        assertEquals("", editText.getText().toString());

        // setText with newlines in it runs nothing: the text stays and the output is unchanged.
        editText.setText("echo a\necho b\n");
        assertEquals("echo a\necho b\n", editText.getText().toString());
        assertEquals("/tmp\n", textView.getText().toString());
    }

    @Test
    public void disabledAppIsListedEnabledAndOpened() throws Exception {
        DisableList activity = Robolectric.buildActivity(DisableList.class).setup().get();
        ListView listView = activity.findViewById(R.id.listViewDisableList);
        // Rows show labels, not package names.
        assertEquals(List.of("Maps"), items(listView));

        Ui.menu(activity, R.id.itemDisableListAddWhitelist);
        assertEquals(AddWhitelist.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Clicking the row is expected to enable Maps, leaving listDisable as one empty string,
        // then launch it and finish the list.
        listView.performItemClick(null, 0, 0);
        assertEquals(List.of(""), killProcess.listDisable());
        assertEquals("com.example.maps", startedPackage(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whitelistToggles() {
        AddWhitelist activity = Robolectric.buildActivity(AddWhitelist.class).setup().get();
        ListView listView = activity.findViewById(R.id.listViewAddWhitelist);
        assertEquals(List.of("后台管理", "Music", "Notes", "Chat", "Mail", "Maps"), items(listView));
        // A click toggles row 3: the label gains the whitelist suffix, and the package is saved as
        // a JSON array under "package" in the whitelist preferences. A second click undoes both.
        listView.performItemClick(null, 3, 3);
        assertEquals("Chat（白名单）", items(listView).get(3));
        assertEquals("[\"com.example.chat\"]", app.getSharedPreferences("whitelist", Context.MODE_PRIVATE).getString("package", ""));
        listView.performItemClick(null, 3, 3);
        assertEquals("Chat", items(listView).get(3));
        assertEquals(List.of(), killProcess.getWhitelist(app));
    }

    @Test
    public void shortcutIsPinnedOnce() {
        Intent intent = new Intent(app, AddShortcut.class).setData(Uri.parse("com.example.mail"));
        // Two launches with the same package must leave only one pinned shortcut.
        Robolectric.buildActivity(AddShortcut.class, intent).setup();
        Robolectric.buildActivity(AddShortcut.class, intent).setup();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Mail", pinned.get(0).getShortLabel().toString());
        // The shortcut opens OpenDisableApp with the package in the packageName extra, and
        // canCreateShortcut then refuses that package.
        assertEquals(OpenDisableApp.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertEquals("com.example.mail", pinned.get(0).getIntent().getStringExtra("packageName"));
        assertFalse(killProcess.canCreateShortcut("com.example.mail", app));
    }

    @Test
    public void frozenAppIsEnabledAndOpened() throws Exception {
        Intent intent = new Intent(app, OpenDisableApp.class).putExtra("packageName", "com.example.maps");
        // Only create() is driven, so the enabling and the launch must happen in onCreate.
        OpenDisableApp activity = Robolectric.buildActivity(OpenDisableApp.class, intent).create().get();
        assertEquals(List.of(""), killProcess.listDisable());
        assertEquals("com.example.maps", startedPackage(activity));
    }

    @Test
    public void backgroundListsArePrinted() {
        // System.out is swapped to capture what MyTest prints. It is restored in finally so a
        // failure cannot leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Robolectric.buildActivity(MyTest.class).setup();
        } finally {
            System.setOut(out);
        }
        String all = "org.daltavio, com.example.music, com.example.notes, com.example.chat, com.example.mail";
        // Both lines must list the same five packages, in this order.
        assertTrue(printed.toString().contains("已安装后台包：[" + all + "]\n所有后台包：[" + all + "]"));
    }
}
