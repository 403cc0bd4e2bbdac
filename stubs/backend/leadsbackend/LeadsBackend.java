/*
 * Stand-in for the leads backend that APIAdapter.BASE_URL names, a host that can't be reached here:
 * a small HTTP server on this machine with the four endpoints the app calls, written from the app's
 * callers. Its accounts and each stand's products come from data.json beside this file; the
 * thumbnails it hands out point at itself, where it serves placeholder.png.
 */
package leadsbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LeadsBackend {
    private static final String API = "/en/api/";

    private final File dataDir;
    private final JsonArray accounts;
    private final JsonObject stands;
    /** Login token handed out -> its account. */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    /** Stand uuid -> lead uuid -> the lead as last received. */
    private final Map<String, Map<String, JsonObject>> leads = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts serving on 127.0.0.1 at the given port (0: any free one). */
    public LeadsBackend(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        JsonObject data = new JsonParser().parse(new InputStreamReader(
                Files.newInputStream(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        accounts = data.getAsJsonArray("accounts");
        stands = data.getAsJsonObject("stands");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app (APIAdapter.BASE_URL). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    /** The lead last stored under this uuid on this stand, or null. */
    public JsonObject lead(String standUuid, String leadUuid) {
        return leads.getOrDefault(standUuid, new HashMap<>()).get(leadUuid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
        if (method.equals("GET") && path.startsWith("/images/")) {
            File image = new File(dataDir, new File(path).getName());
            if (!image.isFile()) {
                reply(exchange, 404, error("no such image"));
                return;
            }
            byte[] bytes = Files.readAllBytes(image.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else if (method.equals("POST") && path.equals(API + "event-accounts/login")) {
            login(exchange);
        } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("event-accounts") && parts[2].equals("stand-reservations")) {
            JsonObject account = tokens.get(parts[1]);
            if (account == null) {
                reply(exchange, 401, error("unknown token"));
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("uuids", account.getAsJsonArray("stands"));
            reply(exchange, 200, answer);
        } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("stands") && parts[2].equals("products-services")) {
            products(exchange, parts[1]);
        } else if (method.equals("POST") && parts.length == 4 && parts[0].equals("stands") && parts[2].equals("leads") && parts[3].equals("add")) {
            addLead(exchange, parts[1]);
        } else {
            reply(exchange, 404, error("no such endpoint"));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        JsonObject answer = new JsonObject();
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("username").getAsString().equals(form.get("username"))
                    && account.get("password").getAsString().equals(form.get("password"))
                    && account.get("activation_code").getAsString().equals(form.get("activation_code"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, account);
                answer.addProperty("token", token);
                reply(exchange, 200, answer);
                return;
            }
        }
        answer.add("token", JsonNull.INSTANCE);
        answer.addProperty("message", "Usuario, contraseña o código de activación incorrectos");
        reply(exchange, 401, answer);
    }

    private void products(HttpExchange exchange, String standUuid) throws IOException {
        if (!stands.has(standUuid)) {
            reply(exchange, 404, error("unknown stand"));
            return;
        }
        String images = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
        JsonArray answer = new JsonArray();
        for (JsonElement element : stands.getAsJsonArray(standUuid)) {
            JsonObject product = element.getAsJsonObject();
            JsonObject image = new JsonObject();
            image.addProperty("image_filename", product.get("image").getAsString());
            image.addProperty("thumbnail_url", images + product.get("image").getAsString());
            image.addProperty("thumbnail2x_url", images + product.get("image").getAsString());
            JsonArray imageList = new JsonArray();
            imageList.add(image);
            JsonObject item = new JsonObject();
            item.add("id", product.get("id"));
            item.add("fields", product.get("fields"));
            item.add("images", imageList);
            answer.add(item);
        }
        reply(exchange, 200, answer);
    }

    private void addLead(HttpExchange exchange, String standUuid) throws IOException {
        JsonObject lead = new JsonParser().parse(body(exchange)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        JsonArray errors = new JsonArray();
        if (!stands.has(standUuid)) {
            errors.add("unknown stand " + standUuid);
        } else if (!lead.has("uuid") || lead.get("uuid").isJsonNull() || lead.get("uuid").getAsString().isEmpty()) {
            errors.add("a lead needs a uuid");
        } else {
            leads.computeIfAbsent(standUuid, key -> new ConcurrentHashMap<>()).put(lead.get("uuid").getAsString(), lead);
            System.out.println("Lead stored on " + standUuid + ": " + lead);
        }
        // No errors come as null, a form the app accepts as well as an empty list.
        answer.add("errors", errors.size() == 0 ? JsonNull.INSTANCE : errors);
        reply(exchange, 200, answer);
    }

    private static JsonObject error(String message) {
        JsonArray errors = new JsonArray();
        errors.add(message);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        return answer;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
