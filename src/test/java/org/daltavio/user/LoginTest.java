/*
 * Robolectric tests of Login's enrol, buy and key-file sign-in paths, of Main's check of a stored
 * user, and of MyServer recovering after the memo server restarts. Enrolment goes either through
 * the UI with enrolClick or straight to the server with enrol. Sign-in goes through pick, which
 * answers Login's document request with a FileProvider Uri.
 */
package org.daltavio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.daltavio.Global;
import org.daltavio.Host;
import org.daltavio.Main;
import org.daltavio.ManageUser;
import org.daltavio.MyServer;
import org.daltavio.R;
import org.daltavio.Ui;
import org.daltavio.Why;
import org.daltavio.memo.Sole;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Application app;
    Login login;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots across tests, and each test has its own files dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * A request holding only the hello kind, used to probe the link.
     */
    static JsonObject hello() {
        JsonObject hello = new JsonObject();
        hello.addProperty("why", Why.hello.ordinal());
        return hello;
    }

    /**
     * Enrols straight against the server, without the UI, and returns the new user id; the
     * password is the key's SHA-512 hex.
     */
    String enrol(byte[] key) {
        Host.memoServer.paidCodes.add("PAID");
        JsonObject send = new JsonObject();
        send.addProperty("why", Why.userEnrol.ordinal());
        send.addProperty("enrolCode", "PAID");
        send.addProperty("userPassword", DigestUtils.sha512Hex(key));
        return Global.getMyServer(app).result(send).get("news").getAsString();
    }

    /**
     * Waits for the register thread only when one has been set. The looper is drained either way,
     * so toasts and dialogs appear.
     */
    void enrolClick(String code) throws Exception {
        ((EditText) login.findViewById(R.id.editTextLoginEnrolCode)).setText(code);
        ((Button) login.findViewById(R.id.buttonLoginEnrol)).performClick();
        if (login.register != null) Ui.until(() -> !login.register.isAlive());
        Ui.until(() -> true);
    }

    @Test
    public void registerNeedsABoughtCode() throws Exception {
        // An empty code and an unpaid one are refused with different toasts.
        enrolClick("");
        assertEquals("请填写注册码", ShadowToast.getTextOfLatestToast());
        enrolClick("NOT-PAID");
        assertEquals("注册码无效，请先购买注册码", ShadowToast.getTextOfLatestToast());

        Host.memoServer.paidCodes.add("PAID");
        enrolClick("PAID");
        // Exactly one 32-byte key file lands in the external files dir, and a copy with the same
        // name and hash lands in /sdcard/Documents.
        File[] keys = app.getExternalFilesDir("").listFiles((dir, name) -> name.endsWith(".bin"));
        assertEquals(1, keys.length);
        byte[] key = Files.readAllBytes(keys[0].toPath());
        assertEquals(32, key.length);
        assertEquals(DigestUtils.sha512Hex(key), DigestUtils.sha512Hex(Files.readAllBytes(new File("/sdcard/Documents", keys[0].getName()).toPath())));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.until(() -> true);
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.daltavio.fileprovider", shared.getAuthority());
    }

    @Test
    public void registerWithoutDocumentsStillOffersTheKey() throws Exception {
        File documents = new File("/sdcard/Documents"), away = new File("/sdcard/Documents.away");
        // Documents is renamed away for the enrol and back in finally, so later tests still find
        // it.
        assertTrue(documents.renameTo(away));
        try {
            Host.memoServer.paidCodes.add("PAID");
            enrolClick("PAID");
        } finally {
            away.renameTo(documents);
        }
        File[] keys = app.getExternalFilesDir("").listFiles((dir, name) -> name.endsWith(".bin"));
        assertEquals(1, keys.length);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Without Documents, the dialog instead ends with the key file's path in the app's own
        // dir.
        assertTrue(message.getText().toString().endsWith(keys[0].getAbsolutePath()));
    }

    @Test
    public void buyOpensThePayPage() {
        login.findViewById(R.id.textViewLoginGoBuyEnrolCode).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://pay.example/pagepay/pagepay.php", intent.getDataString());
    }

    /**
     * Clicks login, takes the OPEN_DOCUMENT request Login started for a result, and answers it
     * with a FileProvider Uri for the file.
     */
    void pick(File file) {
        ((Button) login.findViewById(R.id.button_login)).performClick();
        Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri uri = FileProvider.getUriForFile(app, "org.daltavio.fileprovider", file);
        shadowOf(login).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void keyFileLogsIn() throws Exception {
        // These 32 ASCII characters give a 32-byte key.
        byte[] key = "a key of thirty-two bytes, here.".getBytes();
        String userSole = enrol(key);
        // This file is named after the real user but holds other bytes, so its hash does not match
        // and sign-in is refused.
        File wrong = new File(app.getExternalFilesDir("wrong"), userSole + ".bin");
        Files.write(wrong.toPath(), "another key".getBytes());
        pick(wrong);
        Ui.until(() -> "用户或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new ManageUser(app).signedIn());

        // A separate subdirectory lets both files share the name <userSole>.bin.
        File right = new File(app.getExternalFilesDir("picked"), userSole + ".bin");
        Files.write(right.toPath(), key);
        pick(right);
        Ui.until(() -> new ManageUser(app).signedIn());
        Ui.until(() -> true);
        assertEquals(Sole.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored password is the key's SHA-512 hex, not the raw bytes.
        assertEquals(DigestUtils.sha512Hex(key), new ManageUser(app).getIdentity().get("userPassword").getAsString());
    }

    @Test
    public void signedInStartIsVerified() throws Exception {
        byte[] key = "key".getBytes();
        // A stored user the server accepts sends Main to Sole; one with a wrong password sends it
        // to Login.
        new ManageUser(app).set(enrol(key), DigestUtils.sha512Hex(key));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Ui.until(main::isFinishing);
        assertEquals(Sole.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        new ManageUser(app).set("10001", "wrong");
        main = Robolectric.buildActivity(Main.class).setup().get();
        Ui.until(main::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverLinkRecovers() throws Exception {
        Host.memoServer.stop();
        MyServer myServer = new MyServer(app);
        // With the server stopped, the request reports status false rather than throwing.
        JsonObject down = myServer.result(hello());
        Host.memoServer.start();
        // The first request after the restart is ignored; only the second must succeed.
        myServer.result(hello());
        JsonObject second = myServer.result(hello());
        assertFalse(down.get("status").getAsBoolean());
        assertTrue(second.get("status").getAsBoolean());
    }
}
