/*
 * Small helpers: a timestamp in Shanghai time, an equality search over a string list, and the
 * mutual-TLS socket factory that MyServer connects with.
 */
package org.daltavio;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Tool {

    public String getTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Fixing the zone gives the same text whatever the device's zone, so 12:00 UTC prints as
        // 20:00.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return simpleDateFormat.format(new Date());
    }

    boolean stringInList(String targetString, List<String> list) {
        for (String l : list) {
            // Comparing with targetString.equals tolerates null list entries but needs a non-null
            // target.
            if (targetString.equals(l)) return true;
        }
        return false;
    }

    SSLSocketFactory getSSLSocketFactory(Context context) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        String keyStorePassword = "KEYSTORE_PASSWORD";
        char[] passwordArray = keyStorePassword.toCharArray();
        System.out.println(KeyStore.getDefaultType());
        // Both assets are loaded as PKCS12 despite their .jks names; the same password opens both
        // stores and the client key.
        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        KeyStore serverStore = KeyStore.getInstance("PKCS12");

        try (InputStream client = context.getAssets().open("client.jks");
             InputStream server = context.getAssets().open("serverCert.jks")) {
            clientStore.load(client, passwordArray);
            serverStore.load(server, passwordArray);
        }

        // Only TLS 1.3 is requested, so the server has to support it.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.3");

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(clientStore, passwordArray);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server store supplies only trusted certificates, so the server's certificate must
        // chain to it; the client store supplies the key used when the server asks for one.
        trustManagerFactory.init(serverStore);

        KeyManager[] keyManagerArray = keyManagerFactory.getKeyManagers();
        TrustManager[] trustManagerArray = trustManagerFactory.getTrustManagers();

        sslContext.init(keyManagerArray, trustManagerArray, new SecureRandom());
        return sslContext.getSocketFactory();
    }
}
