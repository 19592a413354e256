/*
 * Stand-in for the app's backend (https://backend.example:9100), which cannot be had: a small
 * working replacement on the JDK's HttpsServer and Gson. It keeps users, tokens, readings and
 * password recovery codes in memory, serves TLS with the app's own keystore, and answers the
 * routes, fields, status codes and errors that ApiClient, the api tasks and the account screens
 * use. It sends no e-mail: recovery codes are printed on the console.
 *
 * Run: java backend.BackendServer <keystore> [port] [codeLifetimeSeconds] [user=name:email:password ...]
 * Users given on the command line exist from the start, with their e-mail confirmed.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    static class User {
        String username, email, password, accessToken, refreshToken, code;
        boolean confirmed;
        long codeExpires;
        final Map<String, JsonObject> readings = new LinkedHashMap<>();
        final Map<String, Long> changed = new LinkedHashMap<>();
    }

    final List<User> users = new ArrayList<>();
    final long codeLifetimeMillis;
    final SecureRandom random = new SecureRandom();

    BackendServer(long codeLifetimeSeconds) {
        codeLifetimeMillis = codeLifetimeSeconds * 1000;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        BackendServer backend = new BackendServer(args.length > 2 ? Long.parseLong(args[2]) : 900);
        for (int i = 3; i < args.length; i++) {
            String[] u = args[i].substring("user=".length()).split(":");
            backend.newUser(u[0], u[1], u[2]).confirmed = true;
        }
        char[] password = "KEYSTORE_PASSWORD".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("Backend listening on https://127.0.0.1:" + port);
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static JsonObject error(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return body;
    }

    static JsonObject response(String response) {
        JsonObject body = new JsonObject();
        body.addProperty("response", response);
        return body;
    }

    User newUser(String username, String email, String password) {
        User user = new User();
        user.username = username;
        user.email = email;
        user.password = password;
        users.add(user);
        return user;
    }

    User find(String identifier) {
        for (User user : users) {
            if (user.username.equalsIgnoreCase(identifier) || user.email.equalsIgnoreCase(identifier)) return user;
        }
        return null;
    }

    String notFound(String identifier) {
        return identifier.contains("@") ? "Error.Passport.Email.NotFound" : "Error.Passport.Username.NotFound";
    }

    JsonObject session(User user) {
        user.accessToken = UUID.randomUUID().toString();
        user.refreshToken = UUID.randomUUID().toString();
        JsonObject body = new JsonObject();
        body.addProperty("username", user.username);
        body.addProperty("email", user.email);
        body.addProperty("accessToken", user.accessToken);
        body.addProperty("refreshToken", user.refreshToken);
        body.addProperty("confirmed", user.confirmed);
        body.addProperty("isEmailConfirmed", user.confirmed);
        return body;
    }

    synchronized void handle(HttpExchange exchange) {
        int status;
        JsonElement body;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement request = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            String path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            User caller = null;
            for (User user : users) {
                if (user.accessToken != null && ("Bearer " + user.accessToken).equals(authorization)) caller = user;
            }
            if (path.startsWith("/api/reading/") || path.equals("/api/user/checkUserConfirmation")
                    || path.equals("/api/user/changePassword") || path.equals("/api/user/changeUsername")) {
                if (caller == null) {
                    reply(exchange, 401, error("Error.Auth.Unauthorized"));
                    return;
                }
            }
            Object[] result = route(path, exchange.getRequestURI().getRawQuery(), request, caller);
            status = (Integer) result[0];
            body = (JsonElement) result[1];
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = error(e.toString());
        }
        reply(exchange, status, body);
    }

    Object[] route(String path, String query, JsonElement request, User caller) {
        JsonObject in = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
        long now = System.currentTimeMillis();
        switch (path) {
            case "/auth/local": {
                String identifier = in.get("identifier").getAsString();
                User user = find(identifier);
                if (user == null) return new Object[]{404, error(notFound(identifier))};
                if (user.password == null) return new Object[]{401, error("Error.Passport.Password.NotSet")};
                if (!user.password.equals(in.get("password").getAsString()))
                    return new Object[]{401, error("Error.Passport.Password.Wrong")};
                return new Object[]{200, session(user)};
            }
            case "/api/user/checkUsername":
                return available("username", find(in.get("username").getAsString()) == null);
            case "/api/user/checkEmail":
                return available("email", find(in.get("email").getAsString()) == null);
            case "/api/user/register": {
                if (find(in.get("username").getAsString()) != null) return new Object[]{409, error("Error.Username.Exists")};
                if (find(in.get("email").getAsString()) != null) return new Object[]{409, error("Error.Email.Exists")};
                User user = newUser(in.get("username").getAsString(), in.get("email").getAsString(), in.get("password").getAsString());
                return new Object[]{201, session(user)};
            }
            case "/api/user/checkUserConfirmation": {
                JsonObject body = new JsonObject();
                body.addProperty("username", caller.username);
                body.addProperty("isConfirmed", caller.confirmed);
                return new Object[]{200, body};
            }
            case "/api/user/changeUsername": {
                String newUsername = in.get("newUsername").getAsString();
                if (find(newUsername) != null) return new Object[]{409, error("Error.Username.Exists")};
                caller.username = newUsername;
                JsonObject body = response("Auth.Username.Changed");
                body.addProperty("username", newUsername);
                return new Object[]{200, body};
            }
            case "/api/user/changePassword": {
                if (!caller.password.equals(in.get("oldPassword").getAsString()))
                    return new Object[]{401, error("Error.Passport.Password.Wrong")};
                if (caller.password.equals(in.get("newPassword").getAsString()))
                    return new Object[]{400, error("Error.Passport.Password.SamePassword")};
                caller.password = in.get("newPassword").getAsString();
                return new Object[]{200, response("Auth.Password.Changed")};
            }
            case "/api/user/getRecoverPasswordCode": {
                String identifier = in.get("identifier").getAsString();
                User user = find(identifier);
                if (user == null) return new Object[]{404, error(notFound(identifier))};
                if (user.code != null && now < user.codeExpires)
                    return new Object[]{200, response("RecoverPassword.Code.Valid")};
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                user.code = code.toString();
                user.codeExpires = now + codeLifetimeMillis;
                System.out.println("Recovery code for " + user.username + ": " + user.code);
                return new Object[]{200, response("RecoverPassword.Code.Sent")};
            }
            case "/api/user/recoverPassword": {
                String identifier = in.get("identifier").getAsString();
                User user = find(identifier);
                if (user == null) return new Object[]{404, error(notFound(identifier))};
                if (user.code == null) return new Object[]{404, error("Error.RecoverPassword.NotFound")};
                if (!user.code.equalsIgnoreCase(in.get("code").getAsString()))
                    return new Object[]{400, error("Error.RecoverPassword.Code.Invalid")};
                if (now >= user.codeExpires) return new Object[]{400, error("Error.RecoverPassword.Code.Expired")};
                if (in.get("password").getAsString().equals(user.password))
                    return new Object[]{400, error("Error.Passport.Password.SamePassword")};
                user.password = in.get("password").getAsString();
                user.code = null;
                JsonObject body = session(user);
                body.addProperty("response", "RecoverPassword.Password.Changed");
                return new Object[]{200, body};
            }
            case "/api/reading/upload":
            case "/api/reading/sendChanges": {
                for (JsonElement element : request.getAsJsonArray()) {
                    JsonObject reading = element.getAsJsonObject();
                    String date = reading.get("RecordDate").getAsString().substring(0, 10);
                    reading.addProperty("RecordDate", date + "T00:00:00.000Z");
                    // The app always reads Notes as a string; a reading sent without one (or with null) keeps "".
                    if (!reading.has("Notes") || reading.get("Notes").isJsonNull()) reading.addProperty("Notes", "");
                    caller.readings.put(date, reading);
                    caller.changed.put(date, now);
                }
                JsonObject body = new JsonObject();
                body.addProperty("SyncDate", iso(now));
                return new Object[]{200, body};
            }
            case "/api/reading/getChanges": {
                String since = query == null ? "" : query.replaceFirst("^LastSyncDate=", "");
                JsonArray readings = new JsonArray();
                for (Map.Entry<String, JsonObject> entry : caller.readings.entrySet()) {
                    if (iso(caller.changed.get(entry.getKey())).compareTo(since) > 0) readings.add(entry.getValue());
                }
                JsonObject body = new JsonObject();
                body.add("Readings", readings);
                body.addProperty("SyncDate", iso(now));
                return new Object[]{200, body};
            }
            default:
                return new Object[]{404, error("Error.NotFound")};
        }
    }

    static Object[] available(String field, boolean available) {
        JsonObject body = new JsonObject();
        body.addProperty(field, available ? "available" : "unavailable");
        return new Object[]{200, body};
    }

    static void reply(HttpExchange exchange, int status, JsonElement body) {
        try {
            byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
