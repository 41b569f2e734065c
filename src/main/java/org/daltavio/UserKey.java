/*
 * Encrypts strings with AES using a per-user key read from a file named after the stored user name
 * in the app's external files folder. getKey loads the file once and caches the bytes. encrypt
 * returns Base64 of the ciphertext, and decrypt reverses it with the same key.
 */
package org.daltavio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class UserKey {
    Context context;
    SharedPreferences sharedPreferences;

    public UserKey(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static void main(String[] args) {
        System.out.println("1234567890123456");
    }

    byte[] key = null;

    byte[] getKey() throws IOException {
        if (key != null) return key;
        // The file follows the current user, so user "alice" reads alice.bin; the cache belongs to
        // this instance, so a new instance is needed after the user changes.
        File file = new File(context.getExternalFilesDir("").getAbsolutePath() + "/" + new ManageUser(context).getUserSole() + ".bin");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // The key length equals the file size and must be 16, 24 or 32 bytes, or cipher init
            // throws InvalidKeyException.
            byte[] b = new byte[inputStream.available()];
            if (inputStream.read(b) == -1) return null;
            key = b;
            return b;
        }
    }

    public String encrypt(String str) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, IOException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"));
        // Uses the platform default charset, and decrypt rebuilds the string with that same
        // default.
        byte[] bytes = cipher.doFinal(str.getBytes());
        return Base64.getEncoder().encodeToString(bytes);
    }

    public String decrypt(String str) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, IOException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(str)));
    }
}
