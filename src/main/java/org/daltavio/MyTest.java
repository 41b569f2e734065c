/*
 * Debug screen that prints KillProcess's no-stop list and background package list to standard
 * output when created.
 */
package org.daltavio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MyTest extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_test);

        System.out.println("已安装后台包：" + new KillProcess().getNoStopApp());
        System.out.println("所有后台包：" + new KillProcess().getBackgroundApp());
    }
}
