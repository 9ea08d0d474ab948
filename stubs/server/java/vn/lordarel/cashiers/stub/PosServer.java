// Stand-in for the POS server, which cannot be had: a small in-memory server speaking the app's API
// (ServerApi.kt) on 127.0.0.1, with its data loaded from a seed JSON file.
package vn.lordarel.cashiers.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PosServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] EVENT_KEYS =
            {"PartitionKey", "RowKey", "Timestamp", "ETag", "RoomId", "Position", "Version", "JsonContent"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final JsonObject retailer = new JsonObject();
    private final JsonObject settings;
    private final Map<Integer, JsonObject> branches = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> rooms = new HashMap<>();
    private final Map<Integer, Map<String, JsonObject>> events = new HashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> products = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** QR code payments received per branch and not yet reported to the app. */
    private final Map<Integer, List<JsonObject>> qrCodePayments = new HashMap<>();
    /** The shop's extras (toppings), and its combo products by Id, each with its Components (ItemId, Quantity, QuantityLargeUnit). */
    private final List<JsonObject> extras = new ArrayList<>();
    private final Map<Integer, JsonObject> combos = new LinkedHashMap<>();

    private static final class Session {
        final JsonObject user;
        int branchId;
        Session(JsonObject user, int branchId) { this.user = user; this.branchId = branchId; }
    }

    /** An error answer: HTTP status and ServiceStack ResponseStatus. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private PosServer(int port, JsonObject seed) throws IOException {
        for (String k : new String[]{"Id", "Name", "Logo", "Address", "Phone"}) retailer.add(k, seed.getAsJsonObject("Retailer").get(k));
        settings = seed.has("Settings") ? seed.getAsJsonObject("Settings") : new JsonObject();
        for (JsonElement e : seed.getAsJsonArray("Products")) products.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("Combos")) combos.put(e.getAsJsonObject().get("Id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("Extras")) storeExtra(e.getAsJsonObject());
        products.sort((a, b) -> Integer.compare(a.get("Id").getAsInt(), b.get("Id").getAsInt()));
        for (JsonElement e : seed.getAsJsonArray("Users")) users.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("Branchs")) {
            JsonObject b = e.getAsJsonObject();
            int id = b.get("Id").getAsInt();
            JsonObject branch = new JsonObject();
            branch.addProperty("Id", id);
            branch.add("Name", b.get("Name"));
            branches.put(id, branch);
            List<JsonObject> rs = new ArrayList<>();
            for (JsonElement r : b.getAsJsonArray("Rooms")) rs.add(r.getAsJsonObject());
            rooms.put(id, rs);
            Map<String, JsonObject> es = new LinkedHashMap<>();
            if (b.has("ServerEvents")) for (JsonElement s : b.getAsJsonArray("ServerEvents")) {
                JsonObject ev = seedEvent(id, s.getAsJsonObject());
                es.put(ev.get("RowKey").getAsString(), ev);
            }
            events.put(id, es);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Seed orders are written short: JsonContent as an object, order lines as a product Id plus what differs. */
    private JsonObject seedEvent(int branchId, JsonObject s) {
        int roomId = s.get("RoomId").getAsInt();
        String pos = s.get("Position").getAsString();
        JsonObject content = s.getAsJsonObject("JsonContent").deepCopy();
        JsonArray lines = new JsonArray();
        for (JsonElement l : content.getAsJsonArray("OrderDetails")) {
            JsonObject line = product(l.getAsJsonObject().get("Id").getAsInt()).deepCopy();
            line.addProperty("Quantity", 1);
            line.addProperty("Processed", 0);
            line.addProperty("Description", "");
            line.addProperty("IsLargeUnit", false);
            for (Map.Entry<String, JsonElement> f : l.getAsJsonObject().entrySet()) line.add(f.getKey(), f.getValue());
            if (line.get("IsLargeUnit").getAsBoolean() && !l.getAsJsonObject().has("Price")) line.add("Price", line.get("PriceLargeUnit"));
            lines.add(line);
        }
        content.add("OrderDetails", lines);
        if (!content.has("RoomName")) content.add("RoomName", room(branchId, roomId).get("Name"));
        if (!content.has("Pos")) content.addProperty("Pos", pos);
        String time = content.get("ActiveDate").getAsString();
        JsonObject ev = new JsonObject();
        ev.addProperty("PartitionKey", retailer.get("Id").getAsString() + "_" + branchId);
        ev.addProperty("RowKey", roomId + "_" + pos);
        ev.addProperty("Timestamp", time);
        ev.addProperty("ETag", "W/\"datetime'" + time + "'\"");
        ev.addProperty("RoomId", roomId);
        ev.addProperty("Position", pos);
        ev.add("Version", s.has("Version") ? s.get("Version") : new JsonPrimitive(1));
        ev.addProperty("JsonContent", GSON.toJson(content));
        return ev;
    }

    public static PosServer start(int port, Path seed) {
        try {
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
            PosServer s = new PosServer(port, data);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server: " + e, e);
        }
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    /** The entity stored under rowKey in the branch, or null. */
    public synchronized JsonObject serverEvent(int branchId, String rowKey) {
        JsonObject e = events.getOrDefault(branchId, Map.of()).get(rowKey);
        return e == null ? null : e.deepCopy();
    }

    /** Stores an entity as another device would, under its RowKey in the branch. */
    public synchronized void putServerEvent(int branchId, JsonObject entity) {
        events.get(branchId).put(entity.get("RowKey").getAsString(), entity.deepCopy());
    }

    /** A customer paid the order of that code by the shop's QR code: the bank told the server. */
    public synchronized void receiveQRCodePayment(int branchId, String code, double amount) {
        JsonObject p = new JsonObject();
        p.addProperty("Code", code);
        p.addProperty("Amount", amount);
        qrCodePayments.computeIfAbsent(branchId, b -> new ArrayList<>()).add(p);
    }

    /** Forgets every session: the next request that needs one gets 401. */
    public synchronized void expireSessions() { sessions.clear(); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9365;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        PosServer s = start(port, seed);
        System.out.println("Stand-in POS server listening on http://127.0.0.1:" + s.port() + "/ (seed " + seed + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            synchronized (this) { answer = route(ex); }
        } catch (Fail f) {
            status = f.status;
            answer = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error("Exception", String.valueOf(e));
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private JsonElement route(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (!"json".equals(query.get("format"))) throw new Fail(404, "NotFound", "No endpoint for " + route + " (every path carries ?format=json)");
        switch (route) {
            case "POST /api/auth/credentials": return login(ex);
            case "GET /api/auth/logout":
                for (String[] c : cookies(ex)) if (c[0].equals("ss-id")) sessions.remove(c[1]);
                return new JsonObject();
            case "GET /api/settings": return sessionJson(session(ex));
            case "GET /api/ping": session(ex); return new JsonObject();
            case "POST /api/branchs/change": {
                Session s = session(ex);
                Integer id = integer(body(ex), "BranchId");
                if (id == null) throw new Fail(400, "ArgumentException", "BranchId must be an integer");
                if (!mayUse(s.user, id)) throw new Fail(400, "ArgumentException", "The user may not use branch " + id);
                s.branchId = id;
                return sessionJson(s);
            }
            case "GET /api/rooms": {
                JsonArray rs = new JsonArray();
                for (JsonObject r : rooms.getOrDefault(session(ex).branchId, List.of())) {
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"Id", "Name", "RoomGroupId"}) o.add(k, r.get(k));
                    rs.add(o);
                }
                return results(rs, rs.size());
            }
            case "GET /api/products": {
                session(ex);
                int skip = paging(query, "skip", 0), top = paging(query, "top", Integer.MAX_VALUE);
                JsonArray ps = new JsonArray();
                for (int i = skip; i < products.size() && ps.size() < top; i++) ps.add(products.get(i).deepCopy());
                return results(ps, products.size());
            }
            case "GET /api/serverevents": {
                JsonArray es = new JsonArray();
                for (JsonObject e : events.getOrDefault(session(ex).branchId, Map.of()).values()) es.add(e.deepCopy());
                return results(es, es.size());
            }
            case "POST /api/serverevents": return storeEvent(session(ex), body(ex));
            case "GET /api/qrcodepayments": {
                JsonArray ps = new JsonArray();
                List<JsonObject> received = qrCodePayments.remove(session(ex).branchId);
                if (received != null) received.forEach(ps::add);
                return results(ps, ps.size());
            }
            case "GET /api/extras": {
                session(ex);
                JsonArray xs = new JsonArray();
                extras.forEach(x -> xs.add(x.deepCopy()));
                return results(xs, xs.size());
            }
            case "POST /api/extras": session(ex); return storeExtra(body(ex));
            case "DELETE /api/extras": {
                session(ex);
                int id = paging(query, "Id", -1);
                if (!extras.removeIf(x -> x.get("Id").getAsInt() == id)) throw new Fail(404, "NotFound", "No extra " + id);
                return new JsonObject();
            }
            case "GET /api/combos": {
                session(ex);
                JsonArray ps = new JsonArray();
                for (JsonObject combo : combos.values()) {
                    ps.add(combo.deepCopy());
                    ps.get(ps.size() - 1).getAsJsonObject().remove("Components");
                }
                return results(ps, ps.size());
            }
            case "GET /api/combos/components": session(ex); return components(paging(query, "ProductId", -1));
            case "POST /api/combos/components": {
                session(ex);
                JsonObject b = body(ex);
                Integer id = integer(b, "ProductId");
                if (id == null || !combos.containsKey(id) || !b.has("Components")) throw new Fail(400, "ArgumentException", "ProductId must name a combo, with its Components");
                for (JsonElement c : b.getAsJsonArray("Components"))
                    if (findProduct(integer(c.getAsJsonObject(), "ItemId")) == null) throw new Fail(400, "ArgumentException", "ItemId must name a product");
                combos.get(id).add("Components", b.getAsJsonArray("Components"));
                return components(id);
            }
            default: throw new Fail(404, "NotFound", "No endpoint for " + route);
        }
    }

    private JsonObject login(HttpExchange ex) throws IOException {
        JsonObject b = body(ex);
        String name = string(b, "UserName"), password = string(b, "Password");
        JsonObject user = null;
        for (JsonObject u : users)
            if (!name.isEmpty() && name.equalsIgnoreCase(u.get("UserName").getAsString()) && password.equals(u.get("Password").getAsString())) user = u;
        if (user == null) throw new Fail(401, "Unauthorized", "Invalid UserName or Password");
        int branchId = user.getAsJsonArray("Branchs").get(0).getAsInt();
        String wanted = "Branch_" + retailer.get("Id").getAsString() + "_" + user.get("Id").getAsString();
        for (String[] c : cookies(ex)) {
            if (!c[0].equals(wanted)) continue;
            try {
                int id = Integer.parseInt(c[1]);
                if (mayUse(user, id)) branchId = id;
            } catch (NumberFormatException ignored) { }
        }
        byte[] raw = new byte[15];
        RANDOM.nextBytes(raw);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        sessions.put(id, new Session(user, branchId));
        ex.getResponseHeaders().add("Set-Cookie", "ss-id=" + id + "; path=/");
        JsonObject o = new JsonObject();
        o.addProperty("SessionId", id);
        o.add("UserName", user.get("UserName"));
        return o;
    }

    private JsonObject storeEvent(Session s, JsonObject b) {
        Integer roomId = integer(b, "RoomId"), version = b.has("Version") ? integer(b, "Version") : Integer.valueOf(0);
        String position = string(b, "Position"), rowKey = string(b, "RowKey");
        if (roomId == null || version == null) throw new Fail(400, "ArgumentException", "RoomId and Version must be integers");
        if (position.isEmpty() || !rowKey.equals(roomId + "_" + position))
            throw new Fail(400, "ArgumentException", "RowKey must be \"<RoomId>_<Position>\", not \"" + rowKey + "\"");
        if (room(s.branchId, roomId) == null) throw new Fail(400, "ArgumentException", "Room " + roomId + " is not in branch " + s.branchId);
        if (b.has("JsonContent") && !(b.get("JsonContent").isJsonPrimitive() && b.getAsJsonPrimitive("JsonContent").isString()))
            throw new Fail(400, "ArgumentException", "JsonContent must be a JSON string");
        Map<String, JsonObject> branchEvents = events.get(s.branchId);
        JsonObject old = branchEvents.get(rowKey);
        if (old != null && old.get("Version").getAsInt() >= version)
            throw new Fail(409, "Conflict", "Order " + rowKey + " is at version " + old.get("Version").getAsInt() + "; version " + version + " is stale");
        JsonObject e = new JsonObject();
        for (String k : EVENT_KEYS) e.addProperty(k, string(b, k));
        e.addProperty("RoomId", roomId);
        e.addProperty("Version", version);
        branchEvents.put(rowKey, e);
        return e.deepCopy();
    }

    private JsonObject sessionJson(Session s) {
        JsonObject o = new JsonObject(), u = new JsonObject();
        for (String k : new String[]{"Id", "Name", "UserName", "IsAdmin"}) if (s.user.has(k)) u.add(k, s.user.get(k));
        o.add("CurrentUser", u);
        o.add("PermissionMap", s.user.has("PermissionMap") ? s.user.get("PermissionMap").deepCopy() : new JsonObject());
        o.add("CurrentRetailer", retailer.deepCopy());
        o.addProperty("CurrentBranchId", s.branchId);
        JsonArray bs = new JsonArray();
        for (JsonElement id : s.user.getAsJsonArray("Branchs")) if (branches.containsKey(id.getAsInt())) bs.add(branches.get(id.getAsInt()).deepCopy());
        o.add("Branchs", bs);
        o.add("Settings", settings.deepCopy());
        return o;
    }

    private Session session(HttpExchange ex) {
        for (String[] c : cookies(ex)) if (c[0].equals("ss-id") && sessions.containsKey(c[1])) return sessions.get(c[1]);
        throw new Fail(401, "Unauthorized", "Not authenticated: missing or unknown ss-id session cookie");
    }

    private boolean mayUse(JsonObject user, int branchId) {
        for (JsonElement id : user.getAsJsonArray("Branchs")) if (id.getAsInt() == branchId) return branches.containsKey(branchId);
        return false;
    }

    private JsonObject product(int id) {
        for (JsonObject p : products) if (p.get("Id").getAsInt() == id) return p;
        throw new IllegalArgumentException("Seed order line names unknown product " + id);
    }

    private JsonObject room(int branchId, int roomId) {
        for (JsonObject r : rooms.getOrDefault(branchId, List.of())) if (r.get("Id").getAsInt() == roomId) return r;
        return null;
    }

    private static List<String[]> cookies(HttpExchange ex) {
        List<String[]> out = new ArrayList<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) out.add(new String[]{part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
            }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq), v = eq < 0 ? "" : p.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int paging(Map<String, String> query, String name, int absent) {
        String v = query.get(name);
        if (v == null) return absent;
        try {
            int n = Integer.parseInt(v);
            if (n >= 0) return n;
        } catch (NumberFormatException ignored) { }
        throw new Fail(400, "ArgumentException", name + " must be a whole number >= 0, not \"" + v + "\"");
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) { }
        throw new Fail(400, "SerializationException", "The body is not a JSON object");
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? new BigDecimal(e.getAsString()).intValueExact() : null;
        } catch (RuntimeException notInteger) {
            return null;
        }
    }

    private static JsonObject results(JsonArray items, int count) {
        JsonObject o = new JsonObject();
        o.add("results", items);
        o.addProperty("__count", count);
        return o;
    }

    private static JsonObject error(String code, String message) {
        JsonObject status = new JsonObject(), o = new JsonObject();
        status.addProperty("ErrorCode", code);
        status.addProperty("Message", message);
        o.add("ResponseStatus", status);
        return o;
    }

    private JsonObject findProduct(Integer id) {
        for (JsonObject p : products) if (id != null && p.get("Id").getAsInt() == id) return p;
        return null;
    }

    /** Adds an extra (Id 0 or none) or replaces the one of its Id, with the name of its product. */
    private JsonObject storeExtra(JsonObject b) {
        Integer id = integer(b, "Id"), productId = integer(b, "ProductId");
        JsonObject x = b.deepCopy(), product = findProduct(productId);
        if (string(b, "Name").isBlank() || product == null) throw new Fail(400, "ArgumentException", "An extra needs a Name and the ProductId of a product");
        int index = 0, next = 1;
        for (JsonObject other : extras) next = Math.max(next, other.get("Id").getAsInt() + 1);
        while (index < extras.size() && !extras.get(index).get("Id").equals(b.get("Id"))) index++;
        if (id == null || id == 0) x.addProperty("Id", next);
        x.add("ProductName", product.get("Name"));
        if (index < extras.size()) extras.set(index, x); else extras.add(x);
        return x.deepCopy();
    }

    /** The components of a combo, each with its product, in the large unit when counted in it. */
    private JsonObject components(int comboId) {
        if (!combos.containsKey(comboId)) throw new Fail(404, "NotFound", "No combo " + comboId);
        JsonArray cs = new JsonArray();
        for (JsonElement e : combos.get(comboId).getAsJsonArray("Components")) {
            JsonObject c = e.getAsJsonObject().deepCopy(), item = findProduct(c.get("ItemId").getAsInt()).deepCopy();
            item.addProperty("IsLargeUnit", c.has("QuantityLargeUnit") && c.get("QuantityLargeUnit").getAsInt() > 0);
            c.addProperty("ProductId", comboId);
            c.add("Item", item);
            cs.add(c);
        }
        return results(cs, cs.size());
    }
}
