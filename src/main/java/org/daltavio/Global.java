/*
 * Holds process-wide shared state: a notification id counter, the lazily created root shell
 * Command, and a MyServer that is built on a worker thread the first time it is requested.
 */
package org.daltavio;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class Global {
    private static int intNotifyId = 1;

    /**
     * Post-increment: the first call returns 1 and the next returns 2, so each notification in the
     * process gets its own id.
     */
    public static int getNewNotifyId() {
        return intNotifyId++;
    }

    private static Command command = null;

    /**
     * Throws IOException ("没有root权限") if the shell could not be started; the next call tries
     * again. Otherwise every caller shares the same Command, and so the same root shell.
     */
    public static Command getCommand() throws IOException {
        if (command == null) {
            try {
                command = new Command();
            } catch (IOException e) {
                e.printStackTrace();
                throw new IOException("没有root权限", e);
            }
        }
        return command;
    }

    // 服务器在子线程中创建，只创建一次
    private static MyServer myServer = null;

    public static MyServer getMyServer(Context context) {
        if (myServer == null) {
            // The caller blocks on join below, so this method returns only after construction
            // ends. If the constructor throws, myServer stays null and null is returned.
            Thread thread = new Thread(() -> {
                try {
                    myServer = new MyServer(context);
                } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
                    e.printStackTrace();
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return myServer;
    }
}
