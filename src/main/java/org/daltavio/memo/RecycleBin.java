/*
 * Screen listing the keys of memos in the recycle bin. Each onResume asks the server for the list
 * and refreshes the adapter in place. Tapping an entry opens a popup to restore or delete that
 * memo, and either action reloads the list once the server reports success. Each request type has
 * its own thread field, and a new request of that type is ignored while the previous one is still
 * running.
 */
package org.daltavio.memo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class RecycleBin extends AppCompatActivity {
    ListView listView;
    ArrayAdapter<String> arrayAdapter;
    /**
     * Backing list shared with arrayAdapter. It is cleared and refilled in place so the adapter
     * shows the new rows after notifyDataSetChanged.
     */
    List<String> list = new ArrayList<>();
    Thread showMemoRecycle;
    Thread restoreMemo;
    Thread deleteMemo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_bin);
        ManageUser manageUser = new ManageUser(getApplicationContext());
        if (!manageUser.signedIn()) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.listViewRestoreBin);
        arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        listView.setAdapter(arrayAdapter);
    }

    void restoreMemo(String sole) {
        if (restoreMemo != null && restoreMemo.isAlive()) {
            return;
        }
        JsonObject iden = new ManageUser(this).getIdentity();
        iden.addProperty("memoSole", sole);
        iden.addProperty("why", Why.memoRestore.ordinal());
        restoreMemo = new Thread(() -> {
            JsonObject jsonObject = Global.getMyServer(getApplicationContext()).result(iden);
            runOnUiThread(() -> {
                if (jsonObject.get("status").getAsBoolean()) {
                    // After a successful restore the list is fetched again from the server and is
                    // not edited locally.
                    showMemoRecycle();
                } else {
                    Toast.makeText(this, jsonObject.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        restoreMemo.start();
    }

    void deleteMemo(String sole) {
        if (deleteMemo != null && deleteMemo.isAlive()) {
            return;
        }
        JsonObject iden = new ManageUser(this).getIdentity();
        iden.addProperty("memoSole", sole);
        iden.addProperty("why", Why.memoDelete.ordinal());
        deleteMemo = new Thread(() -> {
            JsonObject jsonObject = Global.getMyServer(getApplicationContext()).result(iden);
            runOnUiThread(() -> {
                if (jsonObject.get("status").getAsBoolean()) {
                    // Delete follows the same reload path as restore; a failure only shows the
                    // server's message.
                    showMemoRecycle();
                } else {
                    Toast.makeText(this, jsonObject.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        deleteMemo.start();
    }

    void showMemoRecycle() {
        if (showMemoRecycle != null && showMemoRecycle.isAlive()) {
            return;
        }
        // Unlike restore and delete, this request builds its identity inside the background
        // thread.
        showMemoRecycle = new Thread(() -> {
            JsonObject jsonObject = new ManageUser(this).getIdentity();
            jsonObject.addProperty("why", Why.memoRecycleBin.ordinal());
            JsonObject result = Global.getMyServer(getApplicationContext()).result(jsonObject);
            runOnUiThread(() -> {
                if (result.get("status").getAsBoolean()) {
                    // Expects news to be an object whose memoSole field is an array of strings;
                    // each element becomes one row.
                    JsonArray memos = result.get("news").getAsJsonObject().get("memoSole").getAsJsonArray();
                    list.clear();
                    for (JsonElement memo : memos) {
                        list.add(memo.getAsString());
                    }
                    arrayAdapter.notifyDataSetChanged();
                    // The listener is set again on each refresh. It looks up position in list when
                    // the popup opens, so the popup keeps the memo that was tapped.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final String sole = list.get(position);
                            PopupMenu popupMenu = new PopupMenu(RecycleBin.this.getApplicationContext(), view);
                            popupMenu.setForceShowIcon(true);
                            popupMenu.inflate(R.menu.recycle_bin_option);
                            popupMenu.setOnMenuItemClickListener(menuItem -> {
                                switch (menuItem.getItemId()) {
                                    case R.id.itemRecycleBinOptionRestore:
                                        restoreMemo(sole);
                                        break;
                                    case R.id.itemRecycleBinOptionDelete:
                                        deleteMemo(sole);
                                        break;
                                }
                                // Returning false reports the menu click as not consumed; the
                                // chosen request has already started.
                                return false;
                            });
                            popupMenu.show();
                        }
                    });
                } else {
                    Toast.makeText(this, result.get("news").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        showMemoRecycle.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.memo_recycle_bin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.itemMemoRecycleBinInformation:
                // The count is the number of rows currently loaded, not a new server query.
                new AlertDialog.Builder(this)
                        .setMessage("统计：" + list.size())
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here instead of in onCreate refreshes the list each time the screen comes back
        // to the foreground.
        showMemoRecycle();
    }
}
