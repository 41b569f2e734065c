/*
 * Robolectric tests of the memo activities and KeepAttach against the shared memo server. Setup
 * leaves a key file, UserKey and ManageUser in agreement with what the server holds for the new
 * user. Helper methods send requests straight through Global.getMyServer. They seed memos and
 * check results the activities cannot show, such as that stored content is encrypted.
 */
package org.daltavio.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.daltavio.Global;
import org.daltavio.Host;
import org.daltavio.ManageUser;
import org.daltavio.R;
import org.daltavio.Ui;
import org.daltavio.UserKey;
import org.daltavio.Why;
import org.daltavio.user.KeepAttach;
import org.daltavio.user.Login;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MemoTest {
    Application app;

    /** Enrols a user with a paid code and signs it in, as Login leaves a signed-in user. */
    @Before
    public void signIn() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // The key's SHA-512 hex serves both as the server password and as the password stored
        // locally.
        byte[] key = new byte[32];
        new java.util.Random().nextBytes(key);
        // Enrolment succeeds only with a code in the server's paid set.
        Host.memoServer.paidCodes.add("PAID");
        JsonObject send = new JsonObject();
        send.addProperty("enrolCode", "PAID");
        send.addProperty("userPassword", DigestUtils.sha512Hex(key));
        String userSole = ask(Why.userEnrol, send).get("news").getAsString();
        // The key is saved as <userSole>.bin in the external files dir, where enrolment through
        // Login also leaves its key.
        Files.write(new File(app.getExternalFilesDir(""), userSole + ".bin").toPath(), key);
        new ManageUser(app).set(userSole, DigestUtils.sha512Hex(key));
    }

    /**
     * The kind is sent as the enum ordinal, so the order of Why's constants is part of the request
     * format.
     */
    JsonObject ask(Why why, JsonObject send) {
        send.addProperty("why", why.ordinal());
        return Global.getMyServer(app).result(send);
    }

    /**
     * A null memoSole serves the list requests.
     */
    JsonObject ask(Why why, String memoSole) {
        JsonObject send = new ManageUser(app).getIdentity();
        if (memoSole != null) send.addProperty("memoSole", memoSole);
        return ask(why, send);
    }

    /**
     * The text is encrypted locally before sending; returns the new memo's id.
     */
    String add(String text) throws Exception {
        JsonObject send = new ManageUser(app).getIdentity();
        send.addProperty("memoContent", new UserKey(app).encrypt(text));
        return ask(Why.memoAdd, send).get("news").getAsString();
    }

    String content(String memoSole) throws Exception {
        JsonObject news = ask(Why.memoContentSpecify, memoSole).get("news").getAsJsonObject();
        return new UserKey(app).decrypt(news.get("memoContent").getAsString());
    }

    /**
     * Reads the memoSole id array from a list reply such as memoTitle or memoRecycleBin.
     */
    JsonArray ids(Why why) {
        return ask(why, (String) null).get("news").getAsJsonObject().get("memoSole").getAsJsonArray();
    }

    String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Consumes the next started intent.
     */
    String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void memoListOpensMemosAndLeadsOn() throws Exception {
        // Of the two memos, one is recycled, so the list must show only the kept id.
        String kept = add("一");
        ask(Why.memoRecycle, add("二"));
        Sole sole = Robolectric.buildActivity(Sole.class).setup().get();
        ListView listView = sole.findViewById(R.id.listViewShowMemo);
        // The list fills in later, so the test polls.
        Ui.until(() -> listView.getCount() == 1);
        assertEquals(kept, listView.getItemAtPosition(0));
        listView.performItemClick(null, 0, 0);
        Intent alter = shadowOf(sole).getNextStartedActivity();
        assertEquals(kept, alter.getStringExtra("memoSole"));

        Ui.menu(sole, R.id.itemShowTitleInformation);
        assertEquals("字数：1", dialogMessage());
        Ui.menu(sole, R.id.itemAddMemo);
        assertEquals(Add.class.getName(), started(sole));
        Ui.menu(sole, R.id.itemGoRecycleBin);
        assertEquals(RecycleBin.class.getName(), started(sole));
        // Logout clears the stored user, opens Login and finishes.
        Ui.menu(sole, R.id.itemLogout);
        assertEquals(Login.class.getName(), started(sole));
        assertFalse(new ManageUser(app).signedIn());
        assertTrue(sole.isFinishing());
    }

    @Test
    public void addedMemoIsSentEncrypted() throws Exception {
        Add empty = Robolectric.buildActivity(Add.class).setup().get();
        // Leaving an empty Add finishes the activity and stores nothing.
        back(empty);
        assertTrue(empty.isFinishing());
        assertEquals(0, ids(Why.memoTitle).size());

        Add add = Robolectric.buildActivity(Add.class).setup().get();
        ((EditText) add.findViewById(R.id.editText_add_memo)).setText("买牛奶");
        back(add);
        Ui.until(add::isFinishing);
        String memoSole = ids(Why.memoTitle).get(0).getAsString();
        // The server's reply must not hold the plain text; only decrypting with the local key
        // gives it back.
        assertFalse(ask(Why.memoContentSpecify, memoSole).toString().contains("买牛奶"));
        assertEquals("买牛奶", content(memoSole));
    }

    @Test
    public void memoIsEditedAndRecycled() throws Exception {
        // ab, cd and ef with two newlines make 8 characters, the count the info dialog ends with.
        String memoSole = add("ab\ncd\nef");
        Intent intent = new Intent(app, Alter.class).putExtra("memoSole", memoSole);
        Alter alter = Robolectric.buildActivity(Alter.class, intent).setup().get();
        EditText editText = alter.findViewById(R.id.editText_alter_memo);
        Ui.until(() -> editText.getText().toString().equals("ab\ncd\nef"));

        Ui.menu(alter, R.id.itemAlterMemoInformation);
        assertTrue(dialogMessage().startsWith("唯一：" + memoSole + "\n创建："));
        assertTrue(dialogMessage().endsWith("字数：8"));
        // Offset 4 falls between c and d, inside the second line, so deleting the line removes cd
        // and one newline, leaving ab and ef.
        editText.setSelection(4);
        Ui.menu(alter, R.id.itemAlterMemoDeleteLine);
        assertEquals("ab\nef", editText.getText().toString());
        // BACK saves the edit, as the reread content shows.
        back(alter);
        Ui.until(alter::isFinishing);
        assertEquals("ab\nef", content(memoSole));

        Alter again = Robolectric.buildActivity(Alter.class, intent).setup().get();
        EditText againText = again.findViewById(R.id.editText_alter_memo);
        Ui.until(() -> againText.length() > 0);
        // a one-character line with the cursor after it
        againText.setText("a");
        againText.setSelection(1);
        Ui.menu(again, R.id.itemAlterMemoDeleteLine);
        // The whole text is that one line, so nothing remains.
        assertEquals("", againText.getText().toString());
        Ui.menu(again, R.id.itemAlterMemoDelete);
        // recycleMemo is the activity's worker thread. Waiting for it to end and for the activity
        // to finish keeps the server queries below from racing it.
        Ui.until(() -> !again.recycleMemo.isAlive() && again.isFinishing());
        // Deleting moves the memo to the recycle bin rather than removing it.
        assertEquals(1, ids(Why.memoRecycleBin).size());
        assertEquals(0, ids(Why.memoTitle).size());
    }

    /**
     * Clicks with a row view from the adapter rather than null, and returns the latest popup
     * shown.
     */
    PopupMenu popup(ListView listView, int position) {
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void recycleBinRestoresAndDeletes() throws Exception {
        String restored = add("一");
        String deleted = add("二");
        ask(Why.memoRecycle, restored);
        ask(Why.memoRecycle, deleted);
        RecycleBin bin = Robolectric.buildActivity(RecycleBin.class).setup().get();
        ListView listView = bin.findViewById(R.id.listViewRestoreBin);
        Ui.until(() -> listView.getCount() == 2);
        Ui.menu(bin, R.id.itemMemoRecycleBinInformation);
        assertEquals("统计：2", dialogMessage());

        // Restoring row 0 is expected to bring the restored memo back among the titles.
        popup(listView, 0).getMenu().performIdentifierAction(R.id.itemRecycleBinOptionRestore, 0);
        // the second row's popup is opened before the restore reloads the list
        PopupMenu second = popup(listView, 1);
        Ui.until(() -> listView.getCount() == 1);
        assertEquals(restored, ids(Why.memoTitle).get(0).getAsString());
        // The popup opened before the reload still deletes the other memo for good: fetching its
        // content then reports failure.
        second.getMenu().performIdentifierAction(R.id.itemRecycleBinOptionDelete, 0);
        Ui.until(() -> listView.getCount() == 0);
        assertFalse(ask(Why.memoContentSpecify, deleted).get("status").getAsBoolean());
    }

    @Test
    public void signedInUserKeepsAttached() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new KeepAttach().start(app);
            // Ui.until gives up after about five seconds, so the first reply must come sooner than
            // one 10-second period.
            Ui.until(() -> printed.toString().contains("每隔10秒，服务器返回：{\"status\":true,\"news\":\"hello\"}"));
        } finally {
            System.setOut(out);
        }
    }
}
