/*
 * Main memo list. Each time the screen resumes, it fetches the keys of the user's memos from the
 * server and shows them. Tapping a key opens the edit screen with that key as the memoSole extra.
 * The options menu opens the add screen or the recycle bin, shows how many memos are listed, or
 * logs out and returns to the login screen. Only one list request runs at a time.
 */
package org.daltavio.memo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.daltavio.Global;
import org.daltavio.ManageUser;
import org.daltavio.R;
import org.daltavio.Why;
import org.daltavio.user.Login;

public class Sole extends AppCompatActivity {
    Thread showMemo;
    ListView listView;
    ArrayAdapter<String> arrayAdapter;
    /**
     * Backing list shared with arrayAdapter; it is cleared and refilled in place on each load.
     */
    List<String> list = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_memo);
        ManageUser manageUser = new ManageUser(getApplicationContext());
        if (!manageUser.signedIn()) {
            finish();
            return;
        }
        arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        listView = findViewById(R.id.listViewShowMemo);
        listView.setAdapter(arrayAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up changes made on the add, edit and recycle-bin screens this
        // one opens.
        showMemo();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemShowTitleInformation:
                new AlertDialog.Builder(this)
                        .setMessage("字数：" + list.size())
                        .show();
                break;
            case R.id.itemAddMemo:
                startActivity(new Intent(this, Add.class));
                break;
            case R.id.itemGoRecycleBin:
                startActivity(new Intent(this, RecycleBin.class));
                break;
            case R.id.itemLogout:
                // Calls logoutLogin, then opens Login and finishes this screen so Back does not
                // return to it.
                new ManageUser(this).logoutLogin();

                startActivity(new Intent(this, Login.class));
                finish();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_title, menu);
        return super.onCreateOptionsMenu(menu);
    }


    void showMemo() {
        if (showMemo != null && showMemo.isAlive()) {
            return;
        }
        showMemo = new Thread(() -> {
            JsonObject jsonObject = new ManageUser(this).getIdentity();
            jsonObject.addProperty("why", Why.memoTitle.ordinal());
            JsonObject result = Global.getMyServer(getApplicationContext()).result(jsonObject);
            runOnUiThread(() -> {
                if (result.get("status").getAsBoolean()) {
                    // Reads news.memoSole as an array of strings; each element becomes one row.
                    JsonArray memos = result.get("news").getAsJsonObject().get("memoSole").getAsJsonArray();
                    list.clear();
                    for (JsonElement memo : memos) {
                        list.add(memo.getAsString());
                    }
                    arrayAdapter.notifyDataSetChanged();

                    // The listener is set again after each load. It reads list when tapped, so it
                    // passes the key shown in the tapped row.
                    listView.setOnItemClickListener((parent, view, position, id) -> {
                        Intent in = new Intent(getApplicationContext(), Alter.class);
                        in.putExtra("memoSole", list.get(position));
                        startActivity(in);
                    });
                } else {
                    Toast.makeText(this, result.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        showMemo.start();
    }
}
