/*
 * Robolectric tests of MyService's foreground notification, the actions it offers with and without
 * a signed-in user, and the timer thread its rounds run on.
 */
package org.daltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the action titles in order; the notification must have actions.
     */
    List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void serviceNotifiesAndFreesTheBackground() throws Exception {
        // With no stored user, the notification opens DisableList and offers only the command
        // action.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("禁止列表", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("输入命令"), actions(notification));
        assertEquals(DisableList.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // its first round has run: the background app in no task is stopped
        assertFalse(new KillProcess().getBackgroundApp().contains("com.example.music"));
    }

    @Test
    public void signedInServiceOffersTheMemos() {
        // A stored user adds the two memo actions after the command action.
        new ManageUser(app).set("10001", "password");
        MyService service = Robolectric.buildService(MyService.class).create().get();
        assertEquals(List.of("输入命令", "显示记录", "添加记录"), actions(shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void stoppedServiceRunsNoMoreRounds() throws Exception {
        // Threads alive before create are excluded, so the one new thread whose name starts with
        // Timer is the service's; java.util.Timer names its thread Timer-N by default.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> before.contains(thread) || !thread.getName().startsWith("Timer"));
        assertEquals(1, timers.size());
        // After destroy, the timer thread must end. Ui.until polls 250 times with 20 ms sleeps,
        // about five seconds in all.
        service.destroy();
        Ui.until(() -> !timers.get(0).isAlive());
    }
}
