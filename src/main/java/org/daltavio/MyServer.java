/*
 * Client for line-based JSON exchanges over a TLS socket built from Tool's factory. The
 * constructor connects once. result writes the request as one line, reads one reply line and
 * parses it. When the socket is closed or its streams were never opened, result starts a reconnect
 * and returns a failure object for that call without sending, so the caller's next call uses the
 * new socket.
 */
package org.daltavio;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MyServer extends ReturnJSON {

    public String server = "memo-server.example";
    /**
     * Seconds, used for both the connect timeout and the read timeout, so a silent server makes
     * readLine throw after 3 s.
     */
    int timeOut = 3;
    SSLSocket sslSocket;
    SSLSocketFactory sslSocketFactory;
    PrintWriter printWriter;
    BufferedReader bufferedReader;

    public MyServer(Context context) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        sslSocketFactory = new Tool().getSSLSocketFactory(context);
        connect();
    }

    void connect() {
        InetSocketAddress inetSocketAddress = new InetSocketAddress(this.server, 1234);
        try {
            sslSocket = (SSLSocket) sslSocketFactory.createSocket();
            sslSocket.connect(inetSocketAddress, timeOut * 1000);
            sslSocket.setSoTimeout(timeOut * 1000);

            printWriter = new PrintWriter(sslSocket.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public JsonObject result(JsonObject object) {
        String readLine;
        if (sslSocket.isClosed()) {
            connect();
            return failure_JSON("连接已关闭，请稍后再试");
        }

        if (printWriter == null || bufferedReader == null) {
            connect();
            return failure_JSON("网络开小差了哦");
        }

        printWriter.println(object.toString());
        printWriter.flush();
        try {
            readLine = bufferedReader.readLine();
            // A null line means the server ended the stream; closing the socket here makes the
            // next result call reconnect.
            if (readLine == null) {
                sslSocket.close();
                return failure_JSON("服务器返回：无");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sslSocket.close();
                return failure_JSON(e.getMessage());
            } catch (IOException e1) {
                e1.printStackTrace();
                return failure_JSON(e.getMessage());
            }
        }
        return JsonParser.parseString(readLine).getAsJsonObject();
    }
}
