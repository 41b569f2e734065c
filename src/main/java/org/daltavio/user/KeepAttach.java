/*
 * Sends one hello request to the user's server on a new background thread and prints the reply,
 * but only when a user is signed in and a server object is available.
 */
package org.daltavio.user;

import android.content.Context;

import com.google.gson.JsonObject;

import org.daltavio.Global;
import org.daltavio.ManageUser;
import org.daltavio.Why;

public class KeepAttach {
    public void start(Context context) {
        ManageUser manageUser = new ManageUser(context);
        if (manageUser.signedIn()) {
            JsonObject send = new JsonObject();
            send.addProperty("why", Why.hello.ordinal());
            if (Global.getMyServer(context) != null) {
                new Thread(() -> {
                    JsonObject recv = Global.getMyServer(context).result(send);
                    System.out.println("每隔10秒，服务器返回：" + recv);
                }).start();
            }
        }
    }
}
