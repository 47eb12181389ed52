package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the sign-in service, the login and register routes of the settings' api_routes:
 * {@code /v2/users/login.php} checks the user name and password (form fields username, password)
 * against the users file, and {@code /v2/users/register.php} adds a user to that file (username,
 * password, and name and email if given). Both answer 200 with {@code {"token", "user": {username,
 * name, email}}}, a new token each time; else an error {@code {"error"}}: 400 for a missing user
 * name or password, 403 for an unknown user or a wrong password, 409 for a user name that is taken.
 */
class SignInEndpoint implements HttpHandler {

    static final String LOGIN_PATH = "/v2/users/login.php";

    static final String REGISTER_PATH = "/v2/users/register.php";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final File usersFile;

    SignInEndpoint(File usersFile) {
        this.usersFile = usersFile;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        String username = params.containsKey("username") ? params.get("username").trim() : "";
        String password = params.containsKey("password") ? params.get("password") : "";
        Map<String, Object> file = StandInServer.readJson(usersFile, Map.class);
        List<Map<String, Object>> users = (List<Map<String, Object>>) file.get("users");
        Map<String, Object> user = null;
        for (Map<String, Object> u : users) {
            if (username.equalsIgnoreCase((String) u.get("username"))) user = u;
        }
        boolean register = exchange.getRequestURI().getPath().equals(REGISTER_PATH);
        if (username.isEmpty() || password.isEmpty()) {
            StandInServer.replyJson(exchange, 400, error("a user name and a password are needed"));
        } else if (register && user != null) {
            StandInServer.replyJson(exchange, 409, error("the user name " + username + " is taken"));
        } else if (register) {
            user = new LinkedHashMap<String, Object>();
            user.put("username", username);
            user.put("password", password);
            user.put("name", params.containsKey("name") ? params.get("name") : username);
            user.put("email", params.containsKey("email") ? params.get("email") : "");
            users.add(user);
            try (OutputStream out = new FileOutputStream(usersFile)) {
                out.write((GSON.toJson(file) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            StandInServer.replyJson(exchange, 200, session(user));
        } else if (user == null || !password.equals(user.get("password"))) {
            StandInServer.replyJson(exchange, 403, error("wrong user name or password"));
        } else {
            StandInServer.replyJson(exchange, 200, session(user));
        }
    }

    private static Map<String, Object> session(Map<String, Object> user) {
        Map<String, Object> data = new LinkedHashMap<String, Object>(user);
        data.remove("password");
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("token", UUID.randomUUID().toString().replace("-", ""));
        reply.put("user", data);
        return reply;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("error", message);
        return reply;
    }
}
