/*
 * Stand-in for the shop's push-token server, which can't be had here: an HTTPS server on this
 * machine for https://www.shopfront.example/mobile/gcmreg2.php. It keeps the params of each
 * registerPushToken action it receives (the token and the device fields) and answers 200. The tests
 * start it on port 443 with the key that the build makes; the hosts file points the app's fixed host
 * at 127.0.0.1.
 */
package pushserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushTokenServer {

    /** The params of every registerPushToken action received, oldest first. */
    public final List<JSONObject> registrations = new CopyOnWriteArrayList<>();

    private final HttpsServer server;

    private PushTokenServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at the port, with the key in the PKCS12 key store. */
    public static PushTokenServer start(int port, String keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PushTokenServer pushServer = new PushTokenServer(https);
        https.createContext("/mobile/gcmreg2.php", exchange -> {
            int status = 200;
            try (InputStream body = exchange.getRequestBody()) {
                pushServer.keep(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        https.start();
        return pushServer;
    }

    private void keep(String body) throws JSONException {
        JSONArray actions = new JSONObject(body).getJSONArray("Actions");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if ("registerPushToken".equals(action.getString("name"))) {
                registrations.add(action.getJSONObject("params"));
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}
