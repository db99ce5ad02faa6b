package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Stand-in for the app's five web services (www.*.example), which can't be had: an HTTPS server on
 * this machine's port 443 (stubs/hosts points the names here, the build's key store holds its
 * certificate). It makes a 4-digit code and logs it as the SMS it would send, keeps a blacklist of
 * phones and a list of units with programming override, records validated phones and issues tokens.
 */
public class Services {

    public static final Set<String> blacklist = ConcurrentHashMap.newKeySet();
    public static final Set<String> override = ConcurrentHashMap.newKeySet();
    public static final Set<String> validated = ConcurrentHashMap.newKeySet();
    /** The last code sent to each phone. */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();

    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Services::answer);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String phone = query.get("phone"), device = query.get("device"), body = null;

        if (exchange.getRequestURI().getPath().startsWith("/VerificationCode") && phone != null) {
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(phone, code);
            System.out.println("SMS to +" + phone + ": your verification code is " + code);
            body = code + " message_id=" + UUID.randomUUID();
        } else if ("blacklisted".equals(query.get("func")) && phone != null) {
            body = blacklist.contains(phone) ? "TRUE" : "FALSE";
        } else if ("validatedPhoneNumber".equals(query.get("func")) && phone != null) {
            validated.add(phone);
            body = "OK";
        } else if ("em3programming".equals(query.get("func")) && device != null) {
            body = override.contains(device) ? "TRUE" : "FALSE";
        } else if ("justAToken".equals(query.get("func")) && device != null) {
            body = String.format("%08X", random.nextInt());
        }

        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
