/*
 * Stand-in for the Miso web service (gomiso.com), which no longer exists. JDK only, run from the
 * project folder as its own process:  java stubs/server/MisoServer.java DATAFILE
 * It listens on 127.0.0.77, http on port 80 (/oauth/..., /photos/...) and https on port 443
 * (/api/oauth/v1/...) with the key in stubs/gomiso.jks; the app reaches it as gomiso.com through
 * the hosts file stubs/hosts. Sign-in is plain: request_token hands out a fresh token, authorize
 * redirects at once to the callback with a verifier, access_token gives the data file's user's
 * token. Every request's oauth_signature is checked as OAuth 1.0a does, with the consumer secret
 * and the secret of the token it names (none for request_token, the secret handed out with the
 * request token for access_token, the access token's for the API), and answered 401 otherwise. The
 * follows and check-ins come from DATAFILE (see stubs/miso-data.txt), read on each request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MisoServer {

    static Path dataFile;

    /** Request token to the callback it was asked with, and to its verifier once authorized. */
    static final Map<String, String> callbacks = new ConcurrentHashMap<>();

    static final Map<String, String> verifiers = new ConcurrentHashMap<>();

    /** Request token to the secret handed out with it. */
    static final Map<String, String> secrets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        dataFile = Path.of(args[0]);
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "gomiso.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        InetAddress address = InetAddress.getByName("127.0.0.77");
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", exchange -> handle(exchange, "http"));
        https.createContext("/", exchange -> handle(exchange, "https"));
        http.start();
        https.start();
    }

    static void handle(HttpExchange exchange, String scheme) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<>();
            for (String param : (query == null ? "" : query).split("&")) {
                String[] kv = param.split("=", 2);
                params.putIfAbsent(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (path.startsWith("/photos/")) {
                Path photo = Path.of("stubs", "photos").resolve(Path.of(path).getFileName().toString());
                reply(exchange, Files.exists(photo) ? 200 : 404, Files.exists(photo) ? Files.readAllBytes(photo) : new byte[0]);
                return;
            }
            if (path.equals("/oauth/authorize")) {
                String token = params.get("oauth_token");
                if (token == null || !callbacks.containsKey(token)) {
                    reply(exchange, 401, "unknown request token");
                    return;
                }
                String verifier = "verifier-" + UUID.randomUUID();
                verifiers.put(token, verifier);
                exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                reply(exchange, 302, "");
                return;
            }

            List<String[]> data = readData();
            String[] consumer = record(data, "consumer").get(0);
            String[] user = record(data, "user").get(0);
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            // OAuth parameters are read only from the query string, so a request signed through
            // the Authorization header or a form body, both allowed by OAuth 1.0a, is answered 401
            // here.
            if (!signed(scheme + "://" + host + path, query, params.get("oauth_token"), consumer, user)) {
                reply(exchange, 401, "bad signature");
                return;
            }
            if (path.equals("/oauth/request_token")) {
                String token = "request-" + UUID.randomUUID();
                String secret = "secret-" + UUID.randomUUID();
                callbacks.put(token, params.get("oauth_callback"));
                secrets.put(token, secret);
                reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            } else if (path.equals("/oauth/access_token")) {
                String verifier = verifiers.remove(params.get("oauth_token"));
                if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
                    reply(exchange, 401, "not authorized");
                    return;
                }
                callbacks.remove(params.get("oauth_token"));
                secrets.remove(params.get("oauth_token"));
                reply(exchange, 200, "oauth_token=" + user[1] + "&oauth_token_secret=" + user[2]);
            } else if (!user[1].equals(params.get("oauth_token"))) {
                reply(exchange, 401, "bad access token");
            } else if (path.equals("/api/oauth/v1/users/follows.json")) {
                StringBuilder out = new StringBuilder();
                for (String[] f : record(data, "follow")) {
                    out.append(out.length() == 0 ? "" : ",").append("{\"user\":{\"id\":").append(f[1])
                        .append(",\"username\":").append(json(f[2])).append(",\"full_name\":").append(json(f[3]))
                        .append(",\"url\":").append(json(f[4])).append(",\"tagline\":").append(json(f[5]))
                        .append(",\"profile_image_url\":").append(json(f[6]))
                        .append(",\"twitter\":").append(f[7].equals("-") ? "null" : "{\"id\":" + json(f[7]) + "}")
                        .append(",\"facebook\":").append(f[8].equals("-") ? "null" : "{\"id\":" + json(f[8]) + "}")
                        .append("}}");
                }
                reply(exchange, 200, "[" + out + "]");
            } else if (path.equals("/api/oauth/v1/checkins.json")) {
                List<String[]> checkins = new ArrayList<>();
                for (String[] c : record(data, "checkin")) {
                    if (c[1].equals(params.get("user_id"))) {
                        checkins.add(c);
                    }
                }
                // newest first; the times sort as text
                checkins.sort((a, b) -> b[2].compareTo(a[2]));
                int count = Integer.parseInt(params.getOrDefault("count", "20"));
                StringBuilder out = new StringBuilder();
                for (String[] c : checkins.subList(0, Math.min(count, checkins.size()))) {
                    out.append(out.length() == 0 ? "" : ",").append("{\"checkin\":{\"media_title\":").append(json(c[3]))
                        .append(",\"created_at\":").append(json(c[2])).append(",\"comment\":").append(json(c[4])).append("}}");
                }
                reply(exchange, 200, "[" + out + "]");
            } else {
                reply(exchange, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, e.toString());
        }
    }

    /**
     * The signature of the raw query pairs, sorted, with the consumer secret and the secret of
     * the token the request names: the access token's, a request token's, or none.
     */
    static boolean signed(String url, String query, String token, String[] consumer, String[] user) throws Exception {
        if (query == null) {
            return false;
        }
        List<String> params = new ArrayList<>();
        String signature = null;
        for (String param : query.split("&")) {
            if (param.startsWith("oauth_signature=")) {
                signature = param.substring("oauth_signature=".length());
            } else {
                params.add(param);
            }
        }
        // oauth_timestamp and oauth_nonce enter the signature but are not checked otherwise,
        // whereas RFC 5849 has a server check both.
        if (signature == null || !params.contains("oauth_consumer_key=" + consumer[1])) {
            return false;
        }
        // The pairs are sorted as they arrive, still in the client's own percent-encoding, rather
        // than decoded, re-encoded and then ordered by name and value as RFC 5849 does.
        Collections.sort(params);
        String tokenSecret = token == null ? "" : token.equals(user[1]) ? user[2] : secrets.get(token);
        if (tokenSecret == null) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((consumer[2] + "&" + tokenSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The method is fixed as GET, and the base URL drops any port from the Host header,
        // whereas RFC 5849 keeps a port that is not the scheme's default.
        String base = "GET&" + encode(url) + "&" + encode(String.join("&", params));
        return signature.equals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
    }

    /** Letters, digits and "-._" stay; every other UTF-8 byte becomes %XX. */
    static String encode(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // The tilde is encoded here as %7E, though RFC 3986, which RFC 5849 follows, leaves it
            // unreserved.
            if (Character.isLetterOrDigit(b) || "-._".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append(String.format("%%%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    static String json(String value) {
        return value.equals("-") ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static List<String[]> readData() throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                records.add(line.split("\\|", -1));
            }
        }
        return records;
    }

    static List<String[]> record(List<String[]> data, String kind) {
        List<String[]> records = new ArrayList<>();
        for (String[] r : data) {
            if (r[0].equals(kind)) {
                records.add(r);
            }
        }
        return records;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
