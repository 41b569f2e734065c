/*
 * Keeps the login name and password in the private "user" preferences and builds the identity JSON
 * that is sent to the server.
 */
package org.daltavio;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class ManageUser {

    SharedPreferences sharedPreferences;

    public ManageUser(Context context) {
        sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * 返回用户信息。
     *
     * @return 登入用户名、密码
     */
    public JsonObject getIdentity() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userSole", getUserSole());
        jsonObject.addProperty("userPassword", getUserPassword());
        return jsonObject;
    }

    public void set(String userSole, String userPassword) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userSole", userSole);
        editor.putString("userPassword", userPassword);
        // apply updates the in-memory values at once, so a signedIn call right after it already
        // sees the new name.
        editor.apply();
    }

    public void logoutLogin() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    String getUserSole() {
        // An absent name reads as "0", which signedIn treats as no user; logoutLogin clears both
        // keys so this default comes back.
        return sharedPreferences.getString("userSole", "0");
    }

    String getUserPassword() {
        return sharedPreferences.getString("userPassword", "0");
    }

    public boolean signedIn() {
        return !getUserSole().equals("0");
    }
}
