/*
 * Lets a user enrol with a code or sign in with a saved key file. Enrolling makes 32 random bytes
 * as the user's secret and sends only their SHA-512 hex digest with the code. On success it writes
 * the raw bytes to "<userSole>.bin" in app storage and Documents, then offers to share the file.
 * Signing in opens a document picker, takes the user id from the file name and hashes the file's
 * bytes the same way. Once the server accepts, it keeps a copy, stores the credentials and opens
 * Sole. Each server call runs on its own thread, and its reply is handled on the UI thread.
 */
package org.daltavio.user;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;
import org.daltavio.ErrorPrint;
import org.daltavio.Global;
import org.daltavio.ManageUser;
import org.daltavio.R;
import org.daltavio.Why;
import org.daltavio.memo.Sole;

public class Login extends AppCompatActivity {
    TextView textView;
    EditText editText;
    Button buttonEnrol;
    /**
     * Request code for the storage permission request, matched in onRequestPermissionsResult.
     */
    final int mustPermission = 1;
    /**
     * Request code for the document picker; it equals mustPermission, but the two arrive through
     * different callbacks, so they don't clash.
     */
    final int selectFile=1;
    /**
     * Kept so a repeated tap is ignored while a request of the same kind is still running.
     */
    Thread verifyUserSole,register;

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow, enabled in onCreate, just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        textView = findViewById(R.id.textViewLoginGoBuyEnrolCode);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed web address to whichever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://pay.example/pagepay/pagepay.php");
                intent.setData(content_url);
                startActivity(intent);
            }
        });
        editText=findViewById(R.id.editTextLoginEnrolCode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only the read permission is checked, but read and write are requested together; the
        // answer comes back in onRequestPermissionsResult under mustPermission.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, mustPermission);
        }



        buttonEnrol=findViewById(R.id.buttonLoginEnrol);
        buttonEnrol.setOnClickListener(v->register());
        Button button=findViewById(R.id.button_login);
        button.setOnClickListener(v->login());
    }

    void register(){
        // A second tap is ignored while the previous enrolment thread is still alive.
        if (register != null && register.isAlive()) return;
        if (editText.getText().length()==0){
            Toast.makeText(getApplicationContext(),"请填写注册码",Toast.LENGTH_SHORT).show();
            return;
        }
        String enrolCode=editText.getText().toString();
        // These raw bytes are the user's secret and what the key file holds; the server is sent
        // only their SHA-512 hex digest, 128 characters long.
        byte[] userPassword=new byte[32];
        new SecureRandom().nextBytes(userPassword);
        JsonObject send=new JsonObject();
        send.addProperty("why",Why.userEnrol.ordinal());
        send.addProperty("enrolCode",enrolCode);
        send.addProperty("userPassword",DigestUtils.sha512Hex(userPassword));
        // The network call runs off the UI thread; the reply is handled in runOnUiThread because
        // toasts, dialogs and the share intent need it.
        register=new Thread(()->{
            JsonObject recv= Global.getMyServer(getApplicationContext()).result(send);
            runOnUiThread(()->{
                // On success "news" carries the new user id, which names the key file; on failure
                // it carries the message shown in the toast.
                if(recv.get("status").getAsBoolean()){
                    String userSole=recv.get("news").getAsString();
                    // file is the copy in the app's external files folder, the one later shared;
                    // file2 is a second copy in the public Documents folder.
                    File file = new File(getExternalFilesDir("") + "/" + userSole + ".bin");
                    File file2 = new File("/sdcard/Documents/" + userSole + ".bin");
                    try {
                        FileOutputStream f = new FileOutputStream(file);
                        f.write(userPassword);
                        f.close();
                        try {
                            f = new FileOutputStream(file2);
                            f.write(userPassword);
                            f.close();
                        } catch (IOException e) {
                            // No copy in Documents: the dialog names the app's own copy, which it shares.
                            new ErrorPrint(getApplicationContext()).print(e, true);
                        }
                        // Not cancellable, so it only goes away through the button that starts the
                        // share.
                        new AlertDialog.Builder(this)
                                .setMessage("现在，你应该保存文件到邮箱，文件在：" + (file2.exists() ? file2 : file).getAbsolutePath())
                                .setPositiveButton("保存", (dialog, which) -> {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    // A FileProvider content URI lets the receiving app open a
                                    // file in the app's folder, and the flags give it temporary
                                    // access.
                                    Uri contentUri = FileProvider
                                            .getUriForFile(this, "org.daltavio.fileprovider", file);
                                    shareIntent.setType("*/*");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    startActivity(Intent.createChooser(shareIntent, "选择软件"));
                                })
                                .setCancelable(false)
                                .show();
                    }
                    catch (IOException e) {
                        // If even the app copy can't be written, no dialog appears and the error
                        // is reported.
                        new ErrorPrint(getApplicationContext()).print(e, true);
                    }
                }
                else {
                    Toast.makeText(this,recv.get("news").getAsString(),Toast.LENGTH_SHORT).show();
                }
            });
        });
        register.start();
    }

    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults){
        // Any answer other than granted, including an empty result from an interrupted request,
        // shows a dialog, and cancelling it ends the process.
        if (requestCode == mustPermission) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                new AlertDialog.Builder(this)
                        .setMessage("no permission, cannot run!")
                        .setOnCancelListener(dialog -> System.exit(0)).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void login(){
        // The system picker lets the user choose the saved key file; the choice returns to
        // onActivityResult under selectFile.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, selectFile);
    }

    void verifyUserSole(String userSole,Intent intent){
        // A new login is ignored while the previous check is still running.
        if (verifyUserSole!=null&& verifyUserSole.isAlive())return;
        byte[] buffer ;
        ContentResolver cr = this.getContentResolver();
        // The whole file is read into memory on the UI thread, 1024 bytes per read, before the
        // thread starts; any failure is reported and login stops.
        try (InputStream is = cr.openInputStream(Uri.parse(intent.getDataString()))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] part = new byte[1024];
            for (int n; (n = is.read(part)) != -1; ) bytes.write(part, 0, n);
            buffer = bytes.toByteArray();
        } catch (Exception e) {
            new ErrorPrint(Login.this).print(e, true);
            return;
        }
        verifyUserSole=new Thread(()->{
            // The file holds the raw random bytes from enrolment, so hashing them again gives the
            // same digest that was sent then.
            String userPassword =DigestUtils.sha512Hex(buffer);
            JsonObject send=new JsonObject();
            send.addProperty("why",Why.userLogin.ordinal());
            send.addProperty("userSole",userSole);
            send.addProperty("userPassword",userPassword);
            JsonObject recv=Global.getMyServer(getApplicationContext()).result(send);
            runOnUiThread(()->{
                if(recv.get("status").getAsBoolean()){
                    System.out.println(Uri.parse(intent.getDataString()));
                    try {
                        // The picked file is copied into the app's folder as "<userSole>.bin". The
                        // id and digest then go to ManageUser.set, and only after that does Sole
                        // open.
                        FileOutputStream outputStream = new FileOutputStream(getExternalFilesDir("") + "/" + userSole + ".bin");
                        outputStream.write(buffer);
                        outputStream.flush();
                        outputStream.close();
                        new ManageUser(this).set(userSole,userPassword);
                        startActivity(new Intent(this,Sole.class));
                    } catch (Exception e) {
                        new ErrorPrint(getApplicationContext()).print(e, true);
                    }
                }
                else {
                    Toast.makeText(this,recv.get("news").getAsString(),Toast.LENGTH_SHORT).show();
                }
            });
        });
        verifyUserSole.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == selectFile && resultCode == Activity.RESULT_OK) {
            ContentResolver cr = this.getContentResolver();
            try {
                // The display name comes from the picked document's metadata, and only the first
                // row is used.
                Cursor cursor = cr.query(resultData.getData(), null, null, null);
                cursor.moveToNext();
                String fileShortName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                cursor.close();
                // the key file is named after the user id: "<userSole>.bin", or "<userSole>" alone
                int dot = fileShortName.indexOf(".");
                // For "a1b2.bin" the id is "a1b2"; for "x.y.bin" it is "x", since the cut is at
                // the first dot.
                String userSole = dot < 0 ? fileShortName : fileShortName.substring(0,dot);
                verifyUserSole(userSole,resultData);
            } catch (Exception e) {
                new ErrorPrint(Login.this).print(e, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
