/*
 * Screen for editing one memo, chosen by the memoSole extra. On creation it fetches that memo from
 * the server, decrypts it and fills the editor. Leaving by Back or the up button calls alterMemo,
 * which re-encrypts and uploads only changed, non-empty text and closes on success. The menu also
 * shows an info dialog, moves the memo to the recycle bin, or deletes the line under the cursor.
 * Each server request has its own thread field, and its result is applied on the UI thread.
 */
package org.daltavio.memo;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import org.daltavio.ErrorPrint;
import org.daltavio.Global;
import org.daltavio.ManageUser;
import org.daltavio.R;
import org.daltavio.UserKey;
import org.daltavio.Why;

public class Alter extends AppCompatActivity {
    EditText editText;
    /**
     * Key of the memo, sent with every request; it is read from the launching intent in onCreate.
     */
    String memoSole;
    String createTime;//创建时间
    String alterTime;

    Thread querySpecifyMemo;
    /**
     * Decrypted text as loaded from the server. It stays null until a load succeeds and is the
     * baseline alterMemo compares the editor against.
     */
    String memo;
    Thread alterMemo;
    Thread recycleMemo;//回收站

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                alterMemo();
                break;
            case R.id.itemAlterMemoInformation:
                StringBuilder string = new StringBuilder();
                // The character count comes from the editor's current text, so it includes edits
                // that are not yet saved.
                string.append("唯一：").append(memoSole).append("\n")
                        .append("创建：").append(createTime).append("\n")
                        .append("修改：").append(alterTime).append("\n")
                        .append("字数：").append(editText.getText().toString().length());
                new AlertDialog.Builder(this)
                        .setMessage(string)
                        .show();
                break;
            case R.id.itemAlterMemoDelete:
                recycleMemo(memoSole);
                break;
            case R.id.itemAlterMemoDeleteLine:
                deleteLine();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alter_memo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    void recycleMemo(String sole) {
        if (recycleMemo != null && recycleMemo.isAlive()) {
            return;
        }
        // Saves pending edits first. If the text is unchanged, alterMemo calls finish, yet the
        // recycle request below is still built and sent.
        alterMemo();
        JsonObject iden = new ManageUser(this).getIdentity();
        iden.addProperty("memoSole", sole);
        iden.addProperty("why", Why.memoRecycle.ordinal());
        recycleMemo = new Thread(() -> {
            JsonObject result = Global.getMyServer(getApplicationContext()).result(iden);
            runOnUiThread(() -> {
                if (result.get("status").getAsBoolean()) {
                    finish();
                } else {
                    Toast.makeText(this, result.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        recycleMemo.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                alterMemo();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_memo);
        ManageUser manageUser = new ManageUser(getApplicationContext());
        if (!manageUser.signedIn()) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        memoSole = getIntent().getStringExtra("memoSole");
        editText = findViewById(R.id.editText_alter_memo);
        // The load starts only after memoSole and editText are set, because the request and its
        // callback use both.
        querySpecifyMemo();
    }

    void alterMemo() {
        if (alterMemo != null && alterMemo.isAlive()) {
            return;
        }
        // An empty editor after a successful load returns without saving or closing, so clearing a
        // memo keeps the screen open.
        if (editText.length() == 0 && memo != null) {
            return;
        }
        // No baseline was loaded (the load is still running, failed, or could not be decrypted),
        // so the screen closes without sending anything.
        if (memo == null) {
            finish();
            return;
        }
        // Unchanged text closes without a server request.
        if (editText.getText().toString().equals(memo)) {
            finish();
            return;
        }
        String text = editText.getText().toString();
        String encryptData = null;
        try {
            encryptData=new UserKey(this).encrypt(text);
        } catch (Exception e) {
            new ErrorPrint(this).print(e,true);
            return;
        }
        JsonObject iden = new ManageUser(this).getIdentity();
        iden.addProperty("why", Why.memoAlter.ordinal());
        iden.addProperty("memoSole", memoSole);
        iden.addProperty("memoContent", encryptData);
        // The upload runs off the UI thread. Success closes the screen; failure shows the server's
        // message and leaves the edit in place.
        alterMemo = new Thread(() -> {
            JsonObject jsonObject = Global.getMyServer(getApplicationContext()).result(iden);
            runOnUiThread(() -> {
                if (jsonObject.get("status").getAsBoolean()) {
                    finish();
                } else {
                    Toast.makeText(this, jsonObject.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        alterMemo.start();
    }

    /**
     * Removes the line holding the cursor, together with the newline before it, but keeps the
     * newline after it.
     */
    void deleteLine() {
        Editable string = editText.getText();
        int length = string.length();
        int start = editText.getSelectionStart();
        int end = start;
        System.out.println("start:" + start);
        System.out.println("length:" + length);
        // Empty text shows a toast and deletes nothing; the scans below rely on length being at
        // least 1.
        if (length == 0) {
            Toast.makeText(this.getApplicationContext(), "长度为0", Toast.LENGTH_SHORT).show();
            return;
        }
        // Scans forward from the cursor to the next newline or the end of the text. end is
        // exclusive, so that newline survives the delete.
        while (end != length) {
            if (string.charAt(end) == '\n') {
                break;
            } else {
                end++;
                System.out.println("++end");
            }
        }

        // Scans backward to the previous newline or to 0, and a newline found there is included in
        // the deletion. Example: in "ab\ncd" with the cursor at 4, end reaches 5 and start stops
        // at 2, leaving "ab". With the cursor at 1, start reaches 0 and end is 2, leaving "\ncd".
        while (true) {
            if (start == 0) {
                break;
            } else {
                // When the cursor sits on the line's closing newline or at the end of the text,
                // step back one so charAt stays in range and the scan starts inside the line; a step
                // back to 0 ends the scan there.
                if (start == end) {
                    start--;
                }
                if (start == length) {
                    start--;
                }
                if (start == 0 || string.charAt(start) == '\n') {
                    break;
                } else {
                    start--;
                    System.out.println("--start");
                }
            }
            System.out.println("start:" + start);
        }
        System.out.println("delete start:" + start);
        System.out.println("delete end:" + end);
        string.delete(start, end);
    }

    /**
     * Loads the memo. On success it sets createTime, alterTime and memo. If decryption fails, memo
     * stays null, so leaving the screen finishes without saving.
     */
    void querySpecifyMemo() {
        // A second call while a load is still running is ignored.
        if (querySpecifyMemo != null && querySpecifyMemo.isAlive()) {
            return;
        }
        ManageUser manageUser = new ManageUser(this);
        JsonObject jsonObject_to_server = manageUser.getIdentity();
        jsonObject_to_server.addProperty("memoSole", memoSole);
        jsonObject_to_server.addProperty("why", Why.memoContentSpecify.ordinal());
        querySpecifyMemo = new Thread() {

            @Override
            public void run() {
                super.run();
                JsonObject jsonObject = Global.getMyServer(getApplicationContext()).result(jsonObject_to_server);
                // The fields are written on the UI thread. The two times are set before
                // decryption, so they are filled even when decryption fails.
                runOnUiThread(() -> {
                    if (jsonObject.get("status").getAsBoolean()) {
                        JsonObject news = jsonObject.get("news").getAsJsonObject();
                        String memoContent = news.get("memoContent").getAsString();
                        createTime = news.get("memoCreateTime").getAsString();
                        alterTime = news.get("memoAlterTime").getAsString();
                        String decryptData = null;
                        try {
                            decryptData=new UserKey(Alter.this).decrypt(memoContent);
                        } catch (Exception e) {
                            new ErrorPrint(Alter.this).print(e,true);
                            return;
                        }
                        memo=decryptData;
                        editText.setText(decryptData);
                        // Puts the cursor at the end of the loaded text.
                        editText.setSelection(decryptData.length());
                    } else {
                        Toast.makeText(Alter.this, jsonObject.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        querySpecifyMemo.start();
    }
}
