/*
 * Lists installed third-party packages by label and lets a tap toggle the tapped package in the
 * stored whitelist. start() rebuilds two parallel lists: labels shown by the adapter, and package
 * names at matching positions. It runs on every resume and again after each toggle, so the
 * whitelist marker stays current. Failed package lookups are reported through ErrorPrint.
 */
package org.daltavio;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class AddWhitelist extends AppCompatActivity {
    ListView listView;
    /**
     * Backs the adapter, so it is cleared and refilled in place; assigning a new list would leave
     * the adapter showing the old one.
     */
    List<String> listAppName = new ArrayList<>();
    /**
     * Index i holds the package whose label is at index i of listAppName, which click positions
     * rely on.
     */
    List<String> listPackage = new ArrayList<>();
    ArrayAdapter<String> arrayAdapter;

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
        setContentView(R.layout.activity_add_whitelist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.listViewAddWhitelist);
        arrayAdapter = new ArrayAdapter<String>(
                this.getApplicationContext(), android.R.layout.simple_list_item_1,
                listAppName
        );
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // addWhitelist toggles: a whitelisted package is removed and any other is added.
            new KillProcess().addWhitelist(getApplicationContext(), listPackage.get(position));
            try {
                start();
            } catch (PackageManager.NameNotFoundException e) {
                new ErrorPrint(getApplicationContext()).print(e, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            start();
        } catch (PackageManager.NameNotFoundException e) {
            new ErrorPrint(getApplicationContext()).print(e, true);
        }
    }

    void start() throws PackageManager.NameNotFoundException {
        listAppName.clear();
        listPackage.clear();
        List<String> whitePackageList = new KillProcess().getWhitelist(getApplicationContext());
        // When the shell fails, getInstallApp returns one empty string, whose lookup below throws
        // NameNotFoundException and ends the loop.
        listPackage = new KillProcess().getInstallApp();
        for (String item : listPackage) {
            String appName = (String) getPackageManager().
                    getApplicationLabel(getPackageManager().
                            getApplicationInfo(item, 0));
            // Whitelisted packages keep their label plus a marker suffix, so the list shows both
            // states.
            if (new Tool().stringInList(item, whitePackageList))
                appName += "（白名单）";
            listAppName.add(appName);
        }
        arrayAdapter.notifyDataSetChanged();
    }
}
