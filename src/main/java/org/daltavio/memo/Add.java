/*
 * Screen for writing a new memo. The typed text is encrypted with the user's key and sent to the
 * server with the user's identity, and the screen closes once the server reports success. Back and
 * the up button both call writeMemo instead of leaving directly, and an empty text just closes the
 * screen. On failure the server's message is shown and the screen stays open.
 */
package org.daltavio.memo;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import org.daltavio.ErrorPrint;
import org.daltavio.Global;
import org.daltavio.ManageUser;
import org.daltavio.R;
import org.daltavio.UserKey;
import org.daltavio.Why;

public class Add extends AppCompatActivity {
    EditText editText;
    boolean can_add_memo = true;
    Thread writeMemo;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                writeMemo();
                // Returning false after starting the save keeps Back from closing the screen here.
                // finish runs only from writeMemo's empty-text path or from its success callback.
                return false;
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                writeMemo();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_memo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    void writeMemo() {
        // Ignores repeat presses while an upload is still running, so the same memo is not sent
        // twice.
        if (writeMemo != null && writeMemo.isAlive()) {
            return;
        }
        String text = editText.getText().toString();
        if (text.length() == 0) {
            finish();
            return;
        }
        String encryptData = null;
        try {
            encryptData=new UserKey(this).encrypt(text);
        } catch (Exception e) {
            new ErrorPrint(this).print(e,true);
            // When encryption fails, the error is reported and nothing is sent, so the screen
            // stays open with the text intact.
            return;
        }
        JsonObject iden = new ManageUser(this).getIdentity();
        iden.addProperty("memoContent", encryptData);
        iden.addProperty("why", Why.memoAdd.ordinal());
        // The server call runs on a background thread. Its result is handled through runOnUiThread
        // because finish and Toast must run on the UI thread.
        this.writeMemo = new Thread(() -> {
            JsonObject result = Global.getMyServer(getApplicationContext()).result(iden);
            runOnUiThread(() -> {
                can_add_memo = true;
                if (result.get("status").getAsBoolean()) {
                    finish();
                } else {
                    Toast.makeText(Add.this, result.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        this.writeMemo.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_memo);
        ManageUser manageUser = new ManageUser(getApplicationContext());
        // Without a signed-in user the screen closes before editText is looked up.
        if (!manageUser.signedIn()) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editText = findViewById(R.id.editText_add_memo);
        System.out.println(getPackageName());
    }
}
