/*
 * Shows the contents of error.txt from the app's external files directory in one text view, or the
 * IOException's text when that file can't be read.
 */
package org.daltavio;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 显示 ErrorPrint 写入 error.txt 的错误详情。
 */
public class ShowError extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_error);
        TextView textView = findViewById(R.id.textViewShowError);
        try {
            // The bytes are decoded with the platform default charset.
            textView.setText(new String(Files.readAllBytes(new File(getExternalFilesDir("") + "/error.txt").toPath())));
        } catch (IOException e) {
            textView.setText(e.toString());
        }
    }
}
