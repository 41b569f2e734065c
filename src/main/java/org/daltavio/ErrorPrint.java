/*
 * Reports an exception three ways. The stack trace goes to standard error and is also written to
 * error.txt in the app's external files directory. When urgent, a high-importance notification
 * shows the message and opens ShowError on tap. Each instance holds only the context used for the
 * file path and system services.
 */
package org.daltavio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.PrintWriter;

public class ErrorPrint {
    private Context context;
    static int intNotifyId = 1;

    public ErrorPrint(Context context) {
        this.context = context;
    }


    public void print(Exception exception, boolean urgent) {
        //打印
        exception.printStackTrace();
        //记录到文件
        writeError(exception);
        //推送错误详情
        if (urgent)
            pushErrorNotify(exception);
    }

    private void writeError(Exception exception) {
        try {
            // getExternalFilesDir("") names the app's own external files directory; the file is
            // created on first use.
            final File file = new File(context.getExternalFilesDir("") + "/error.txt");
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    System.out.println("cannot create file: " + file.getAbsolutePath());
                }
            }
            // A PrintWriter on a File truncates it, so error.txt holds only the most recent
            // exception.
            PrintWriter printWriter = new PrintWriter(file);
            exception.printStackTrace(printWriter);
            printWriter.flush();
            printWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pushErrorNotify(Exception exception) {
        //点击打开错误详情
        Intent intentOpenError = new Intent(context, ShowError.class);
        // Every error notification uses this same request code and intent, so all of them open the
        // same ShowError screen.
        PendingIntent pendingIntentOpenError = PendingIntent.getActivity(context, 0, intentOpenError, 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelId = "errorNotifyId";
        final String notifyName = "错误";
        // Creating a channel that already exists is allowed, so this runs for every notification.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, notifyName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_health_and_safety_black_48dp)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntentOpenError)
                .setContentTitle("软件错误")
                .setContentText(exception.getMessage());

        // A fresh id per notification keeps earlier error notifications from being replaced.
        notificationManager.notify(Global.getNewNotifyId(), builder.build());
    }
}
