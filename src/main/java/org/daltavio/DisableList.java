/*
 * Shows, by label, the packages the package manager reports as disabled, and refreshes the list on
 * every resume. Tapping an entry enables the package through the root shell, opens its launch
 * activity if it has one, and closes this screen. The menu leads to AddWhitelist. Names and
 * packages are kept as parallel lists so a click position maps back to a package.
 */
package org.daltavio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DisableList extends AppCompatActivity {
    ListView listView;
    /**
     * Backs the adapter, so query() clears and refills it in place.
     */
    List<String> listDisableName = new ArrayList<>();
    List<String> listDisablePackage = new ArrayList<>();
    ArrayAdapter<String> arrayAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.disable_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.itemDisableListAddWhitelist) {
            startActivity(new Intent(getApplicationContext(), AddWhitelist.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disable_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.listViewDisableList);
        arrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1,
                listDisableName
        );
        listView.setAdapter(arrayAdapter);
        // Click positions index listDisablePackage directly, relying on the parallel lists built
        // in query().
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String packageName = listDisablePackage.get(position);
                //启用应用
                try {
                    // Launching is still tried when enabling fails; the error goes to ErrorPrint.
                    new KillProcess().enable(packageName);
                } catch (IOException e) {
                    new ErrorPrint(getApplicationContext()).print(e, true);
                }
                //打开应用
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                // Packages without a launcher activity give null here and are only enabled.
                if (launchIntent != null)
                    startActivity(launchIntent);
                // The screen closes either way, and the next visit rebuilds the list in onResume.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here brings the list up to date after returning from AddWhitelist or from an
        // enabled app.
        query();
    }

    void query() {
        listDisableName.clear();
        try {
            listDisablePackage = new KillProcess().listDisable();
        } catch (IOException e) {
            new ErrorPrint(getApplicationContext()).print(e, true);
        }
        for (String item : listDisablePackage) {
            // With no disabled packages the shell output is empty, and split yields a single empty
            // string, which this skips.
            if (item.length() == 0)
                continue;
            PackageManager packageManager = getPackageManager();
            try {
                String appName = (String) packageManager.
                        getApplicationLabel(packageManager.
                                getApplicationInfo(item, 0));
                listDisableName.add(appName);
            } catch (PackageManager.NameNotFoundException e) {
                new ErrorPrint(getApplicationContext()).print(e, true);
                // The package name stands in for its label, so names keep the packages' positions.
                listDisableName.add(item);
            }
        }
        arrayAdapter.notifyDataSetChanged();
    }
}
