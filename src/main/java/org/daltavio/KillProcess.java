/*
 * Gathers the app's root actions and helpers. It runs am, pm and ps through the shared shell from
 * Global.getCommand and parses their line output into package lists. It starts MyService when root
 * works, asks by notification to pin a launcher shortcut for a package, and pins it. It also
 * stores a whitelist of package names as a JSON array in the "whitelist" preferences. Package
 * names sent to the shell pass through shellQuote first. getInstallApp and getBackgroundApp catch
 * shell failures and then return a list holding one empty string.
 */
package org.daltavio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KillProcess {
    Tool tool = new Tool();

    //判断是否可以创建快捷方式
    boolean canCreateShortcut(String packageName, Context context) {
        // Returns false only when a pinned shortcut already uses the package name as its id; when
        // pinning is unsupported it returns true.
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager.isRequestPinShortcutSupported()) {
            System.out.println("可以快捷方式");
            //获取已固定的快捷方式
            List<ShortcutInfo> shortcutInfoList = shortcutManager.getPinnedShortcuts();
            System.out.println(shortcutInfoList);
            //如果快捷方式已存在
            for (ShortcutInfo info : shortcutInfoList) {
                System.out.println("快捷方式：" + info.getId());
                if (info.getId().equals(packageName))
                    return false;
            }
        }
        return true;
    }

    /**
     * IOException can come only from the echo itself; failing to start a shell returns false.
     */
    public boolean haveRoot() throws IOException {
        Command command;
        try {
            command = Global.getCommand();
        } catch (IOException e) {
            // No shell could be started: no root.
            return false;
        }
        String result = command.enterCommand("echo hello");
        // A working shell echoes "hello\n", so any output at all counts as root.
        return result.length() != 0;
    }

    public void start(Context context) throws IOException {
        if (haveRoot()) {
            //启动前台服务
            context.startForegroundService(new Intent(context, MyService.class));
        } else {
            Toast.makeText(context, "没有root权限，启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    //推送通知询问是否创建快捷方式
    public void pushCreateShortcutNotify(Context context, String packageName) {
        final String channelId = "createShortcut";
        final String notifyName = "快捷方式";
        //点击开始创建
        Intent intentStart = new Intent(context, AddShortcut.class);
        // AddShortcut reads this back with getDataString. Because the data differs per package,
        // each package gets its own PendingIntent despite the shared request code 0.
        intentStart.setData(Uri.parse(packageName));
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentStart = PendingIntent.getActivity(context, 0, intentStart, 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, notifyName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);
        // Used as the notification title if the label lookup fails.
        String appName = "未命名";
        try {
            appName = (String) context.getPackageManager().
                    getApplicationLabel(context.getPackageManager().
                            getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            new ErrorPrint(context).print(e, true);
        }
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_health_and_safety_black_48dp)
                .setContentIntent(pendingIntentStart)
                .setContentTitle(appName)
                .setContentText("需要添加快捷方式：" + packageName);

        notificationManager.notify(Global.getNewNotifyId(), builder.build());
    }

    /**
     * Does nothing when pinning is unsupported, or when a pinned shortcut already has this package
     * name as its id, which is also the id given below.
     */
    void createShortcut(String packageName, Context context) throws PackageManager.NameNotFoundException {
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        //申请固定快捷方式
        if (shortcutManager.isRequestPinShortcutSupported()) {
            //获取已固定的快捷方式
            List<ShortcutInfo> shortcutInfoList = shortcutManager.getPinnedShortcuts();
            //如果快捷方式已存在
            for (ShortcutInfo info : shortcutInfoList) {
                if (info.getId().equals(packageName))
                    return;
            }

            //名称设置为应用名称
            String appName = (String) context.getPackageManager().
                    getApplicationLabel(context.getPackageManager().
                            getApplicationInfo(packageName, 0));

            //图标设置为应用图标
            Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
            // Draws the app icon at its intrinsic size into a bitmap, since the shortcut icon is
            // built from a Bitmap.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            //快捷方式打开到启用该应用
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The extra carries the package to OpenDisableApp, which the shortcut opens.
            intent.putExtra("packageName", packageName);
            intent.setClass(context, OpenDisableApp.class);
            ShortcutInfo info = new ShortcutInfo.Builder(context, packageName).
                    setShortLabel(appName).
                    setIcon(Icon.createWithBitmap(bitmap)).
                    setIntent(intent).
                    build();
            // The system sends this PendingIntent once the shortcut has been pinned.
            PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(
                    context, 0, shortcutManager.createShortcutResultIntent(info), 0);
            shortcutManager.requestPinShortcut(info, shortcutCallbackIntent.getIntentSender());
        }
    }

    //将参数包裹为shell单引号字符串
    private static String shellQuote(String argument) {
        // Wraps the argument in single quotes and turns each inner quote into '\'' so the shell
        // reads the name as one literal word: a'b becomes 'a'\''b'.
        return "'" + argument.replace("'", "'\\''") + "'";
    }

    /**
     * Returns true when, after force-stop, grep finds no ps line mentioning the package; any
     * matching line gives false.
     */
    boolean kill(String packageName) throws IOException {
        Global.getCommand().enterCommand("am force-stop " + shellQuote(packageName));
        String string = Global.getCommand().enterCommand("ps -A|grep " + shellQuote(packageName));
        if (string.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    void disable(String packageName) throws IOException {
        Global.getCommand().enterCommand("pm disable " + shellQuote(packageName));
    }

    void enable(String packageName) throws IOException {
        Global.getCommand().enterCommand("pm enable " + shellQuote(packageName));
    }

    /**
     * Throws IOException from the shell instead of catching it. Each line such as package:com.a
     * becomes com.a by cutting up to the first colon; a line without a colon stays whole, since
     * indexOf gives -1.
     */
    List<String> listDisable() throws IOException {
        List<String> list = new ArrayList<>();
        String string = Global.getCommand().enterCommand("pm list package -d");
        System.out.println("s:" + string);
        for (String item : string.split("\n")) {
            System.out.println("s:" + item);
            item = item.substring(item.indexOf(":") + 1);
            System.out.println("add:" + item);
            list.add(item);
        }
        return list;
    }

    /**
     * Keeps app processes (u0_a users) whose name contains a dot, and takes the last
     * space-separated field as the name: the sample line below gives com.android.launcher3.
     */
    List<String> getBackgroundApp() {
        String string = "";
        try {
            string = Global.getCommand().enterCommand("ps -e|grep u0_a|grep '\\.'");
        } catch (IOException e) {
            e.printStackTrace();
        }
        //u0_a155     623   555 4123204 144936 0                   0 S com.android.launcher3

        List<String> list = new ArrayList<>();
        for (String item : string.split("\n")) {
            item = item.substring(item.lastIndexOf(" ") + 1);
            //跳过以“.”打头的名称
            if (item.startsWith("."))
                continue;
            // A process suffix is cut off, so com.app:remote counts as com.app; duplicates are
            // kept.
            if (item.contains(":"))
                item = item.substring(0, item.indexOf(":"));
            list.add(item);
        }
        return list;
    }

    //带杀后台和安装列表的包名列表
    List<String> getNoStopApp() {
        // Only background names that also appear among third-party installs are returned, so
        // system processes drop out.
        List<String> installApp = getInstallApp();
        List<String> listNoStopApp = new ArrayList<>();
        for (String backApp : getBackgroundApp()) {
            if (tool.stringInList(backApp, installApp))
                listNoStopApp.add(backApp);
        }
        return listNoStopApp;
    }

    List<String> getInstallApp() {
        String string = "";
        try {
            // -3 lists third-party packages only. On IOException, including no shell, the result is
            // a single empty string.
            string = Global.getCommand().enterCommand("pm list package -3");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The trailing newline from enterCommand leaves no empty last element, because split drops
        // trailing empty strings.
        String[] stringList = string.split("\n");
        List<String> list = new ArrayList<>();
        //去掉前面“package:”部分
        for (String item : stringList)
            list.add(item.substring(item.indexOf(":") + 1));

        return list;
    }


    /**
     * Toggles rather than only adding: a listed package is removed, any other is appended, and the
     * whole list is rewritten as JSON, e.g. ["com.a","com.b"].
     */
    void addWhitelist(Context context, String packageName) {
        List<String> list = getWhitelist(context);
        if (new Tool().stringInList(packageName, list))
            list.remove(packageName);
        else
            list.add(packageName);
        //写入新的白名单
        JsonArray jsonArray = new JsonArray();
        for (String item : list)
            jsonArray.add(item);
        SharedPreferences.Editor editor = context.getSharedPreferences("whitelist", Context.MODE_PRIVATE).edit();
        editor.putString("package", jsonArray.toString());
        editor.apply();
    }

    /**
     * With no stored value, the default "[]" parses to an empty list; entries come back in stored
     * order.
     */
    List<String> getWhitelist(Context context) {
        List<String> list = new ArrayList<>();
        //使用json
        JsonArray jsonArray = JsonParser.parseString(context.getSharedPreferences("whitelist", Context.MODE_PRIVATE).
                getString("package", new JsonArray().toString())).getAsJsonArray();
        for (JsonElement item : jsonArray) {
            list.add(item.getAsString());
        }
        return list;
    }

}
