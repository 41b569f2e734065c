/*
 * With root, ends background apps that are not in a standard task, not this app and not
 * whitelisted. It gathers the whitelist, the installed packages, the packages of standard tasks
 * from "am stack list" and KillProcess's no-stop list, then filters the last into a kill list. For
 * each package whose kill returns false, it may post a shortcut notice and then disables the
 * package.
 */
package org.daltavio;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OptimizationBackground {
    KillProcess killProcess = new KillProcess();

    void start(Context context) throws IOException {
        if (!killProcess.haveRoot()) return;

            List<String> whitelist = killProcess.getWhitelist(context.getApplicationContext());
            System.out.println("白名单：" + whitelist);
            List<String> installApp = killProcess.getInstallApp();
            System.out.println("安装列表：" + installApp);
            String stackList = Global.getCommand().enterCommand("am stack list");
            List<String> taskApp = new ArrayList<>();
            // Stacks are separated by blank lines. Each standard one yields the text between the
            // first ": " and the next "/", so "id: com.a.b/.Main" gives "com.a.b", which is kept
            // only if installed.
            for (String stack : stackList.split("\n\n")) {
                if (stack.contains("ActivityType=standard")) {
                    stack = stack.substring(stack.indexOf(": ") + 2);
                    stack = stack.substring(0, stack.indexOf("/"));
                    if (new Tool().stringInList(stack, installApp)) taskApp.add(stack);
                }
            }
            System.out.println("任务列表：" + taskApp);
            List<String> background = killProcess.getNoStopApp();
            System.out.println("后台列表：" + background);
            List<String> kill = new ArrayList<>();
            for (String backgroundPackageName : background) {
                if (!new Tool().stringInList(backgroundPackageName, taskApp) &&
                        !backgroundPackageName.equals(context.getPackageName()) &&
                        !new Tool().stringInList(backgroundPackageName, whitelist)) {
                    kill.add(backgroundPackageName);
                }
            }
            System.out.println("杀死列表：" + kill);
            for (String killPackageName : kill) {
                if (!killProcess.kill(killPackageName)) {
                    if (killProcess.canCreateShortcut(killPackageName, context)) {
                        killProcess.pushCreateShortcutNotify(context, killPackageName);
                    }
                    killProcess.disable(killPackageName);
                }
            }
    }
}
