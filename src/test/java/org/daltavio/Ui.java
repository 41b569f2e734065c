package org.daltavio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import java.util.function.BooleanSupplier;

/** Runs the main looper until what the app's worker threads hand back to it has happened. */
public class Ui {
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Selects an item of the activity's options menu, which an AppCompat activity keeps in its toolbar. */
    public static void menu(Activity activity, int id) throws InterruptedException {
        until(() -> true);
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        until(() -> true);
    }
}
