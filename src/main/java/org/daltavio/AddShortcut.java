/*
 * Turns a tap on the shortcut-request notification into a pin request: the package name arrives as
 * the intent data, is toasted, and goes to KillProcess.createShortcut, with lookup failures sent
 * to ErrorPrint.
 */
package org.daltavio;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AddShortcut extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shortcut);

        System.out.println(getIntent().getDataString());
        System.out.println("快捷方式意图" + getIntent().getDataString());
        // The data URI is built from the bare package name, so its string form is that name.
        String packageName = getIntent().getDataString();
        Toast.makeText(getApplicationContext(), packageName, Toast.LENGTH_SHORT).show();
        try {
            new KillProcess().createShortcut(packageName, getApplicationContext());
        } catch (PackageManager.NameNotFoundException e) {
            new ErrorPrint(getApplicationContext()).print(e, true);
        }
    }
}
