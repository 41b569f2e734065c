/*
 * Re-enables the package named in the packageName extra through KillProcess, then launches it if
 * the package manager returns a launch intent, and always finishes. An enable failure is reported
 * through ErrorPrint, and the launch is still tried.
 */
package org.daltavio;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class OpenDisableApp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("packageName");
        try {
            new KillProcess().enable(packageName);
        } catch (IOException e) {
            new ErrorPrint(getApplicationContext()).print(e, true);
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null)
            startActivity(launchIntent);
        finish();
    }
}
