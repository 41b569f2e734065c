/*
 * Prepares shared state before app code runs. The package list is copied over the file named by
 * DEVICE_STATE. Each listed package is registered in Robolectric's shadow package manager with a
 * label, a launcher activity and an icon. The memo server lives in a static field. Test setups
 * call start before every test, so the copy and the registration repeat each time, while the
 * server is built and started only on the first call.
 */
package org.daltavio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import memoserver.MemoServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, done before the app runs under Robolectric: the device stand-in's state
 * (stubs/device) is laid anew and its packages installed into the package manager, the device's
 * /sdcard/Documents is made, and the memo server stand-in is started once.
 */
public class Host {
    public static MemoServer memoServer;

    public static void start() throws Exception {
        Path packages = Paths.get("stubs/device/packages.txt");
        // This file is overwritten on every call with the listed packages.
        Files.copy(packages, Paths.get(System.getenv("DEVICE_STATE")), StandardCopyOption.REPLACE_EXISTING);
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        for (String line : Files.readAllLines(packages)) {
            // Each line is split on runs of whitespace: field 0 is the package name and field 1 is
            // its label.
            String[] field = line.trim().split("\\s+");
            // The app's own package is already installed by Robolectric.
            if (line.startsWith("#") || field[0].equals(context.getPackageName())) continue;
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = field[0];
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = field[0];
            packageInfo.applicationInfo.nonLocalizedLabel = field[1];
            packageManager.installPackage(packageInfo);
            // The MAIN/LAUNCHER filter lets launch-intent lookups find <package>.MainActivity.
            ComponentName activity = new ComponentName(field[0], field[0] + ".MainActivity");
            packageManager.addActivityIfNotPresent(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(activity, filter);
            packageManager.setApplicationIcon(field[0], new BitmapDrawable(context.getResources(),
                    Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        }
        new File("/sdcard/Documents").mkdirs();
        // Tests reuse, stop and restart this one server.
        if (memoServer == null) {
            memoServer = new MemoServer();
            memoServer.start();
        }
    }
}
