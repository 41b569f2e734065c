/*
 * Robolectric tests of the main activity, the error report path and the generated row binding,
 * each run after Host.start has set up the packages and the memo server. The error test follows
 * one report from ErrorPrint through error.txt and a notification to ShowError, which must show
 * the same text.
 */
package org.daltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.daltavio.databinding.TextRowItemBinding;
import org.daltavio.user.Login;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchAsksForServiceAndMenuLeadsToLogin() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Login is chosen from the toolbar menu. Main finishes only after looper work, so the test
        // polls before reading the started activity.
        Ui.menu(main, R.id.itemMainLogin);
        Ui.until(main::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeaving() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // BACK returns false and leaves a confirmation dialog, whose title sits under AppCompat's
        // alertTitle id.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("想要退出？", title.getText().toString());
    }

    @Test
    public void errorIsWrittenNotifiedAndShown() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With false, the error is written but no notification is posted.
        new ErrorPrint(app).print(new IOException("第一个错误"), false);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        new ErrorPrint(app).print(new IOException("磁盘已满"), true);

        // The file must begin with the second exception's toString.
        String text = new String(Files.readAllBytes(new File(app.getExternalFilesDir(""), "error.txt").toPath()));
        assertTrue(text.startsWith("java.io.IOException: 磁盘已满"));
        // Index 0 is the second print's notification, since the first print posted none.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("软件错误", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ShowError.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // ShowError reads the same file with the same default-charset decoding, so the shown text
        // must equal text exactly.
        ShowError showError = Robolectric.buildActivity(ShowError.class).setup().get();
        assertEquals(text, ((TextView) showError.findViewById(R.id.textViewShowError)).getText().toString());
    }

    @Test
    public void rowBindingInflatesAndBinds() {
        FrameLayout parent = new FrameLayout(app);
        // The view is attached to parent. The layout's root is the TextView itself, so root and
        // textViewRowItem are one object.
        TextRowItemBinding attached = TextRowItemBinding.inflate(LayoutInflater.from(app), parent, true);
        assertSame(attached.getRoot(), parent.getChildAt(0));
        assertSame(attached.getRoot(), attached.textViewRowItem);
        assertEquals(R.id.textViewRowItem, attached.textViewRowItem.getId());

        // This inflate leaves the view unattached, and bind on the bare root gives a binding over
        // that same view.
        TextRowItemBinding alone = TextRowItemBinding.inflate(LayoutInflater.from(app));
        assertNull(alone.getRoot().getParent());
        assertSame(alone.textViewRowItem, TextRowItemBinding.bind(alone.getRoot()).getRoot());
    }
}
