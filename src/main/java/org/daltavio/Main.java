/*
 * Launcher activity that starts the foreground service and sends a stored user to Sole or to
 * Login. When Global has no server object, the route depends only on whether ManageUser holds a
 * signed-in user. Otherwise a background thread sends the stored identity with the userLogin code,
 * then opens Sole on a true status or Login otherwise, and the activity finishes. The menu's login
 * item runs the same check.
 */
package org.daltavio;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import org.daltavio.memo.Sole;
import org.daltavio.user.Login;

public class Main extends AppCompatActivity {

    /**
     * Holds the running check so that a second request is ignored while the first is still alive.
     */
    Thread verifyIdentify;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemMainLogin) {
            verifyIdentify();
        }
        return super.onOptionsItemSelected(item);
    }

    void verifyIdentify() {
        if (verifyIdentify != null && verifyIdentify.isAlive()) return;
        if (Global.getMyServer(getApplicationContext()) == null) {
            if (new ManageUser(this).signedIn()) {
                startActivity(new Intent(Main.this, Sole.class));
                finish();
            } else {
                startActivity(new Intent(Main.this, Login.class));
                finish();
            }
            return;
        }

        verifyIdentify = new Thread() {
            @Override
            public void run() {
                JsonObject identity = new ManageUser(Main.this).getIdentity();
                // The request kind goes as the ordinal of Why, so reordering that enum changes
                // what the server receives.
                identity.addProperty("why", Why.userLogin.ordinal());
                JsonObject object = Global.getMyServer(getApplicationContext()).result(identity);
                // Navigation has to happen on the UI thread, so control hops back after the
                // blocking network call.
                runOnUiThread(() -> {
                    if (object.get("status").getAsBoolean()) {
                        startActivity(new Intent(Main.this, Sole.class));
                        finish();
                    } else {
                        startActivity(new Intent(getApplicationContext(), Login.class));
                        finish();
                    }
                });
            }
        };
        verifyIdentify.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startForegroundService(new Intent(getApplicationContext(), MyService.class));

        // Only a stored user triggers the check at start; otherwise the screen waits for the menu
        // item.
        if (new ManageUser(getApplicationContext()).signedIn()) verifyIdentify();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setTitle("想要退出？")
                    .setPositiveButton("是", (dialog, which) -> System.exit(0))
                    .show();
            // Returning false after showing the dialog stops the back key from closing the
            // activity; only the dialog's positive button ends the process.
            return false;
        } else return super.onKeyDown(keyCode, event);
    }
}
