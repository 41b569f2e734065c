/*
 * Acts as a one-line root terminal. When the input field gains a newline, the text before the last
 * newline is run in the shared shell from Global.getCommand, the output replaces the text view's
 * content, and the field is cleared. Multi-line input is not run.
 */
package org.daltavio;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class EnterCommand extends AppCompatActivity {
    EditText editText;
    TextView textView;

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_command);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editText = findViewById(R.id.editTextEnterCommand);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a newline triggers a run. Clearing the field below calls back here with
                // empty text, so it does not loop.
                if (s.toString().contains("\n")) {
                    try {
                        String inputString = s.toString();
                        //去除末尾的换行
                        inputString = inputString.substring(0, inputString.lastIndexOf("\n"));
                        // Pasted text such as 'a\nb\n' still holds a newline after trimming, so it
                        // returns here unrun and stays in the field.
                        if (inputString.contains("\n")) {
                            System.out.println("包含回车");
                            return;
                        }

                        String resultString = Global.getCommand().enterCommand(inputString);
                        textView.setText(resultString);
                        editText.setText("");
                    } catch (IOException e) {
                        new ErrorPrint(getApplicationContext()).print(e, true);
                    }
                }
            }
        });
        // Assigned after the listener is added; the listener only reads it on later edits, after
        // onCreate has returned.
        textView = findViewById(R.id.textViewEnterCommand);
        textView.setMovementMethod(new ScrollingMovementMethod());
    }
}
