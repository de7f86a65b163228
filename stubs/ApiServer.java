// Stand-in for the app's server, which can't be had here: a small working replacement of the API
// that the app calls (https://api.service.example/v1/<name>, and plain http for check). It keeps
// users and their followed accounts in memory and reads the posts from a feed file at each check.
// Feed: one tab-separated line a post (platform, username, post id, text, image_thumb, image,
// share_date in Unix seconds, url, profile_image), or "platform<TAB>username<TAB>locked".
// Any /images/ path answers the placeholder PNG given at start.
// Run: java stubs/ApiServer.java <feed> <keystore.p12> <keystore password> <image.png>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    // name, must, minutes
    static final String[][] CONTROL_TIMES = {{"3 hours", "1", "180"}, {"1 hour", "2", "60"},
            {"45 minutes", "3", "45"}, {"30 minutes", "4", "30"}, {"15 minutes", "5", "15"}, {"5 minutes", "6", "5"}};

    static class User {
        int id;
        String name, email, password, apiKey, createdAt;
        // platform, username, control_time, last_action, createdAt
        List<String[]> following = new ArrayList<>();
    }

    final Map<String, User> users = new HashMap<>();
    final Path feed;
    final byte[] image;

    ApiServer(Path feed, byte[] image) {
        this.feed = feed;
        this.image = image;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], args[2], args[3]);
        System.out.println("serving http on 80 and https on 443");
    }

    public static void start(String feed, String keystore, String password, String image) throws Exception {
        ApiServer api = new ApiServer(Paths.get(feed), Files.readAllBytes(Paths.get(image)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress(80), 0), https}) {
            server.createContext("/", api::handle);
            server.start();
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/images/")) {
            body = image;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            body = answer(name, form, exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    synchronized String answer(String name, Map<String, String> form, String auth) throws IOException {
        if (name.equals("login")) {
            return login(form.getOrDefault("email", ""), form.getOrDefault("password", ""));
        }
        User user = users.get(form.get("email"));
        if (user == null || !user.apiKey.equals(auth)) {
            return error("Not signed in");
        }
        String platform = form.get("platform");
        String username = form.get("username");
        String[] account = find(user, platform, name.equals("editAccount") ? form.get("username_old") : username);
        switch (name) {
            case "addAccountControl":
                if (account != null) {
                    return error("already_added");
                }
                for (String[] line : feed()) {
                    if (line.length == 3 && line[0].equals(platform) && line[1].equals(username) && line[2].equals("locked")) {
                        return error("account_locked");
                    }
                }
                return "{\"error\":false}";
            case "addAccount":
                user.following.add(new String[]{platform, username, form.get("control_time"), "-", Instant.now().toString()});
                return "{\"error\":false}";
            case "editAccount":
                if (account == null) {
                    return error("not_found");
                }
                account[1] = form.get("username_new");
                account[2] = form.get("control_time_new");
                return "{\"error\":false}";
            case "deleteAccount":
                user.following.remove(account);
                return "{\"error\":false}";
            case "check":
                return check(account, platform, username, form.getOrDefault("last_action", "-"));
        }
        return error("Unknown request");
    }

    String login(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            return error("Email and password are needed");
        }
        User user = users.get(email);
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.name = email.split("@")[0];
            user.email = email;
            user.password = password;
            user.apiKey = UUID.randomUUID().toString().replace("-", "");
            user.createdAt = Instant.now().toString();
            users.put(email, user);
        } else if (!user.password.equals(password)) {
            return error("Wrong password");
        }
        StringBuilder json = new StringBuilder("{\"error\":false,\"user_id\":" + user.id + ",\"name\":" + quote(user.name)
                + ",\"email\":" + quote(user.email) + ",\"api_key\":" + quote(user.apiKey)
                + ",\"createdAt\":" + quote(user.createdAt) + ",\"control_times\":[");
        for (int i = 0; i < CONTROL_TIMES.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(CONTROL_TIMES[i][0]))
                    .append(",\"must\":").append(CONTROL_TIMES[i][1])
                    .append(",\"control_time\":").append(CONTROL_TIMES[i][2]).append("}");
        }
        json.append("],\"following\":[");
        for (int i = 0; i < user.following.size(); i++) {
            String[] a = user.following.get(i);
            json.append(i > 0 ? "," : "").append("{\"platform\":").append(quote(a[0]))
                    .append(",\"username\":").append(quote(a[1])).append(",\"control_time\":").append(quote(a[2]))
                    .append(",\"last_action\":").append(quote(a[3])).append(",\"createdAt\":").append(quote(a[4])).append("}");
        }
        return json.append("]}").toString();
    }

    // The posts after last_action (all when it is "-" or not in the feed), oldest first
    String check(String[] account, String platform, String username, String last_action) throws IOException {
        List<String[]> posts = new ArrayList<>();
        for (String[] line : feed()) {
            if (line.length == 9 && line[0].equals(platform) && line[1].equals(username)) {
                posts.add(line);
            }
        }
        posts.sort(Comparator.comparingLong(p -> Long.parseLong(p[6])));
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i)[2].equals(last_action)) {
                posts = posts.subList(i + 1, posts.size());
                break;
            }
        }
        if (posts.isEmpty()) {
            return "{\"change_status\":\"false\"}";
        }
        List<String> data = new ArrayList<>();
        for (String[] p : posts) {
            data.add(String.join("_-_]", p[2], p[3], p[4], p[5], p[6], p[7], p[8]));
        }
        if (account != null) {
            account[3] = posts.get(posts.size() - 1)[2];
        }
        return "{\"change_status\":\"true\",\"data\":" + quote(String.join("]]", data)) + "}";
    }

    List<String[]> feed() throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(feed, StandardCharsets.UTF_8)) {
            lines.add(line.split("\t"));
        }
        return lines;
    }

    static String[] find(User user, String platform, String username) {
        for (String[] a : user.following) {
            if (a[0].equals(platform) && a[1].equals(username)) {
                return a;
            }
        }
        return null;
    }

    static String error(String message) {
        return "{\"error\":true,\"message\":" + quote(message) + "}";
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
