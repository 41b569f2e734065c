/*
 * Foreground service that posts a notification with shortcut actions and repeats a work round
 * every 10 seconds. onCreate sets the static running flag, creates the channel, and builds pending
 * intents for EnterCommand, DisableList, Sole and Add. It adds the memo actions only for a
 * signed-in user, enters the foreground, then runs the first round itself. Each round runs
 * KeepAttach and OptimizationBackground, then schedules the next one-shot task on the timer, so
 * later rounds run on the timer thread. onDestroy ends the chain by cancelling the timer.
 */
package org.daltavio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.Builder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.daltavio.memo.Add;
import org.daltavio.memo.Sole;
import org.daltavio.user.KeepAttach;

/**
 * 前台服务，每 10 秒执行一次保持连接与后台优化。
 */
public class MyService extends Service {

    /**
     * Set in onCreate; being static, it can be read without a reference to the service.
     */
    static boolean isRun = false;

    KeepAttach keepAttach = new KeepAttach();
    OptimizationBackground optimizationBackground = new OptimizationBackground();
    /**
     * A single Timer has one thread, so each round finishes before the next scheduled task can
     * start.
     */
    Timer timer = new Timer();

    Action actionEnterCommand, actionDisableList, actionShowMemo, actionAddMemo;
    NotificationManager notificationManager;
    Builder builder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRun = true;

        NotificationChannel notificationChannel = new NotificationChannel("serviceNotify", "服务通知", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent intentEnterCommand = new Intent(getApplicationContext(), EnterCommand.class);
        // All four pending intents use request code 0 but name different activities, so they stay
        // distinct.
        PendingIntent pendingIntentEnterCommand = PendingIntent.getActivity(getApplicationContext(), 0, intentEnterCommand, 0);
        actionEnterCommand = new Action(null, "输入命令", pendingIntentEnterCommand);

        Intent intentDisableList = new Intent(getApplicationContext(), DisableList.class);
        // NEW_TASK with CLEAR_TASK opens the activity from the notification as the only one in a
        // fresh task.
        intentDisableList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentDisableList = PendingIntent.getActivity(getApplicationContext(), 0, intentDisableList, 0);
        actionDisableList = new Action(null, "禁用列表", pendingIntentDisableList);

        Intent intentShowMemo = new Intent(this, Sole.class);
        intentShowMemo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentShowMemo = PendingIntent.getActivity(this, 0, intentShowMemo, 0);
        actionShowMemo = new Action(null, "显示记录", pendingIntentShowMemo);

        Intent intentAddMemo = new Intent(this, Add.class);
        intentAddMemo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentAddMemo = PendingIntent.getActivity(this, 0, intentAddMemo, 0);
        actionAddMemo = new Action(null, "添加记录", pendingIntentAddMemo);

        builder = new Builder(this, "serviceNotify")
                .setSmallIcon(R.drawable.ic_health_and_safety_black_48dp)
                .setContentTitle("禁止列表")
                .setOnlyAlertOnce(true)
                .addAction(actionEnterCommand)
                .setContentIntent(pendingIntentDisableList);
        // The memo actions are chosen once here, so signing in later does not add them until the
        // service is created again.
        if (new ManageUser(getApplicationContext()).signedIn()) {
            builder.addAction(actionShowMemo).addAction(actionAddMemo);
        }

        // startForeground has to follow startForegroundService promptly, so it runs before the
        // first round, which may take long.
        startForeground(Global.getNewNotifyId(), builder.build());

        whileRun();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled on the timer's own thread, after any round under way, so no round schedules on a
        // cancelled timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
            }
        }, 0);
    }

    void whileRun() {
        keepAttach.start(getApplicationContext());
        try {
            optimizationBackground.start(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                whileRun();
            }
        }, 10000);
    }
}
