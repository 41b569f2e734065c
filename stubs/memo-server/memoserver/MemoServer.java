// Stand-in for the memo server that the app reaches at memo-server.example:1234 (stubs/memo-server/hosts
// points that name at this machine): TLS 1.3 with its own key (server.p12), asking for the app's
// client certificate (clientCert.p12); one JSON object a line each way, "why" being the ordinal of
// org.daltavio.Why. Registration codes are bought on the pay page, which is not here: every code is
// refused unless it is in paidCodes, which nothing but the tests fills.
package memoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.daltavio.Tool;
import org.daltavio.Why;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class MemoServer {
    static final String DIR = "stubs/memo-server/";
    static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

    public final Set<String> paidCodes = ConcurrentHashMap.newKeySet();
    final Map<String, String> users = new ConcurrentHashMap<>();
    final Map<Integer, JsonObject> memos = new TreeMap<>();
    final AtomicInteger nextUser = new AtomicInteger(10001);
    int nextMemo = 1;
    SSLServerSocket serverSocket;

    public synchronized void start() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("server.p12"), PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("clientCert.p12"));
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", 1234));
        serverSocket.setEnabledProtocols(new String[]{"TLSv1.3"});
        serverSocket.setNeedClientAuth(true);
        SSLServerSocket listening = serverSocket;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listening.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
    }

    static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + name)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter writer = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = reader.readLine()) != null && !serverSocket.isClosed()) {
                JsonObject answer;
                try {
                    answer = answer(JsonParser.parseString(line).getAsJsonObject());
                } catch (RuntimeException e) {
                    answer = reply(false, "请求无效：" + e.getMessage());
                }
                writer.println(answer);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    static JsonObject reply(boolean status, Object news) {
        JsonObject object = new JsonObject();
        object.addProperty("status", status);
        if (news instanceof JsonElement) object.add("news", (JsonElement) news);
        else object.addProperty("news", String.valueOf(news));
        return object;
    }

    JsonObject answer(JsonObject request) {
        int why = request.get("why").getAsInt();
        Why asked = why >= 0 && why < Why.values().length ? Why.values()[why] : null;
        if (asked == null || asked == Why.memoCount)
            return reply(false, "未知请求：" + why);
        switch (asked) {
            case hello:
                return reply(true, "hello");
            case userEnrol:
                if (!paidCodes.remove(request.get("enrolCode").getAsString()))
                    return reply(false, "注册码无效，请先购买注册码");
                String userSole = String.valueOf(nextUser.getAndIncrement());
                users.put(userSole, request.get("userPassword").getAsString());
                return reply(true, userSole);
            default:
        }
        String user = request.get("userSole").getAsString();
        if (!request.get("userPassword").getAsString().equals(users.get(user)))
            return reply(false, "用户或密码错误");
        if (asked == Why.userLogin) return reply(true, "登录成功");
        synchronized (memos) {
            return memo(asked, user, request);
        }
    }

    JsonObject memo(Why why, String user, JsonObject request) {
        String time = new Tool().getTime();
        if (why == Why.memoAdd) {
            JsonObject memo = new JsonObject();
            memo.addProperty("user", user);
            memo.add("memoContent", request.get("memoContent"));
            memo.addProperty("memoCreateTime", time);
            memo.addProperty("memoAlterTime", time);
            memo.addProperty("recycled", false);
            memos.put(nextMemo, memo);
            return reply(true, String.valueOf(nextMemo++));
        }
        if (why == Why.memoTitle || why == Why.memoRecycleBin) {
            JsonArray ids = new JsonArray();
            memos.forEach((id, memo) -> {
                if (memo.get("user").getAsString().equals(user)
                        && memo.get("recycled").getAsBoolean() == (why == Why.memoRecycleBin))
                    ids.add(String.valueOf(id));
            });
            JsonObject news = new JsonObject();
            news.add("memoSole", ids);
            return reply(true, news);
        }
        int id;
        try {
            id = Integer.parseInt(request.get("memoSole").getAsString());
        } catch (NumberFormatException e) {
            id = 0; // an id that this server never gave
        }
        JsonObject memo = memos.get(id);
        if (memo == null || !memo.get("user").getAsString().equals(user))
            return reply(false, "没有这条记录");
        switch (why) {
            case memoContentSpecify:
                JsonObject news = memo.deepCopy();
                news.remove("user");
                news.remove("recycled");
                return reply(true, news);
            case memoAlter:
                memo.add("memoContent", request.get("memoContent"));
                memo.addProperty("memoAlterTime", time);
                return reply(true, "已修改");
            case memoRecycle:
            case memoRestore:
                memo.addProperty("recycled", why == Why.memoRecycle);
                return reply(true, why == Why.memoRecycle ? "已移到回收站" : "已恢复");
            default:
                memos.remove(id);
                return reply(true, "已删除");
        }
    }
}
