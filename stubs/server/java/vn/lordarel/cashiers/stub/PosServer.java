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
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's API from memory on the loopback address. The constructor copies a seed JSON
 * file into per-branch maps and lists, and start binds and starts the HTTP server. Every request
 * goes through handle, which runs route under the instance lock, so only one request at a time
 * reads or changes that state. route picks the endpoint from the method and path, and most
 * endpoints first look up the session named by the ss-id cookie that login set, failing with 401
 * when there is none. Lists come back as results with __count; a Fail or other runtime exception
 * comes back as a ResponseStatus with ErrorCode and Message. The public synchronized methods let a
 * test read or inject the same state, such as orders, QR code payments, partners or sessions.
 */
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
    /** The print templates saved per branch, by type (12 the label template). */
    private final Map<Integer, Map<Integer, JsonObject>> printTemplates = new HashMap<>();
    private int lastPrintTemplateId;
    private final List<JsonObject> categories = new ArrayList<>();
    /** The product order saved for the product screen (product ids); empty: by id. */
    private final List<Integer> productPositions = new ArrayList<>();
    /** The shop's extras (toppings), and its combo products by Id, each with its Components (ItemId, Quantity, QuantityLargeUnit). */
    private final List<JsonObject> extras = new ArrayList<>();
    private final Map<Integer, JsonObject> combos = new LinkedHashMap<>();
    /** The table order screen's data: price books with their prices, customers and their groups, promotions. */
    private final JsonArray priceBooks, partnerGroups, promotions;
    /** Quantities taken back from the kitchen, and messages to the staff's app, per branch. */
    private final Map<Integer, List<JsonObject>> roomHistories = new HashMap<>(), messages = new HashMap<>();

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
        if (seed.has("Categories")) for (JsonElement e : seed.getAsJsonArray("Categories")) categories.add(e.getAsJsonObject());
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
        if (seed.has("PrintTemplates")) for (JsonElement e : seed.getAsJsonArray("PrintTemplates")) savePrintTemplate(e.getAsJsonObject());
        if (seed.has("Vouchers")) for (JsonElement e : seed.getAsJsonArray("Vouchers")) vouchers.add(voucher(e.getAsJsonObject(), string(e.getAsJsonObject(), "CreatedDate")));
        loadOrderStocks(seed);
        priceBooks = seedArray(seed, "PriceBooks");
        partnerGroups = seedArray(seed, "PartnerGroups");
        promotions = seedArray(seed, "Promotions");
        roomGroups = seedArray(seed, "RoomGroups");
        accounts = seedArray(seed, "Accounts");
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
        if (!content.has("RoomId")) content.addProperty("RoomId", roomId);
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

    /** A partner added elsewhere, as the web would. */
    public synchronized void addPartner(JsonObject partner) { partners.add(partner.deepCopy()); }

    /** A customer paid the order of that code by the shop's QR code: the bank told the server. */
    public synchronized void receiveQRCodePayment(int branchId, String code, double amount) {
        JsonObject p = new JsonObject();
        p.addProperty("Code", code);
        p.addProperty("Amount", amount);
        qrCodePayments.computeIfAbsent(branchId, b -> new ArrayList<>()).add(p);
    }

    /** The shop's settings as the server keeps them. */
    public synchronized JsonObject settings() { return settings.deepCopy(); }

    public synchronized List<Integer> productPositions() { return new ArrayList<>(productPositions); }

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
        // ServiceStack itself picks JSON from ?format=json or from the Accept header and answers a
        // path without the parameter; this stub answers every request that lacks format=json with
        // 404, so each call must carry it.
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
                    for (String k : new String[]{"Id", "Name", "RoomGroupId", "ProductId"}) o.add(k, r.get(k));
                    rs.add(o);
                }
                return results(rs, rs.size());
            }
            case "GET /api/products": {
                session(ex);
                int skip = paging(query, "skip", 0), top = paging(query, "top", Integer.MAX_VALUE), category = paging(query, "CategoryId", 0);
                String filter = query.getOrDefault("filter", "").toLowerCase();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject p : products)
                    if ((category == 0 || p.get("CategoryId").getAsInt() == category) && (string(p, "Name") + " " + string(p, "Code")).toLowerCase().contains(filter)) found.add(p);
                JsonArray ps = new JsonArray();
                for (int i = skip; i < found.size() && ps.size() < top; i++) ps.add(found.get(i).deepCopy());
                return results(ps, found.size());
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
            case "GET /api/printtemplates": {
                int type = paging(query, "type", -1);
                if (type < 0) throw new Fail(400, "ArgumentException", "type is needed");
                JsonObject t = printTemplates.getOrDefault(session(ex).branchId, Map.of()).get(type);
                return t == null ? new JsonObject() : t.deepCopy();
            }
            case "POST /api/printtemplates": {
                Session s = session(ex);
                JsonElement t = body(ex).get("PrintTemplate");
                if (t == null || !t.isJsonObject()) throw new Fail(400, "ArgumentException", "PrintTemplate must be an object");
                JsonObject template = t.getAsJsonObject();
                if (integer(template, "Type") == null || !template.has("Content"))
                    throw new Fail(400, "ArgumentException", "PrintTemplate needs an integer Type and a Content");
                if (!Integer.valueOf(retailer.get("Id").getAsInt()).equals(integer(template, "RetailerId"))
                        || !Integer.valueOf(s.branchId).equals(integer(template, "BranchId")))
                    throw new Fail(400, "ArgumentException", "PrintTemplate must be of the session's shop and branch");
                return savePrintTemplate(template);
            }
            case "GET /api/vouchers": {
                session(ex);
                JsonArray vs = new JsonArray();
                for (JsonObject v : vouchers) vs.add(v.deepCopy());
                return results(vs, vs.size());
            }
            case "POST /api/vouchers": {
                session(ex);
                JsonObject b = body(ex);
                JsonObject v = voucher(b.has("Voucher") && b.get("Voucher").isJsonObject() ? b.getAsJsonObject("Voucher") : new JsonObject(),
                        SERVER_DATE.format(Instant.now()));
                vouchers.add(v);
                return v.deepCopy();
            }
            case "POST /api/featureconfigurations": {
                requireRight(session(ex), "Setting_Update");
                JsonObject b = body(ex);
                String key = string(b, "Key");
                JsonElement v = b.get("Value");
                boolean flag = key.startsWith("Exclude");
                if (!List.of("VATMethod", "VAT", "PointToValue", "ExcludeOrderDiscount", "ExcludeProductDiscount").contains(key) || v == null || !v.isJsonPrimitive()
                        || (flag ? !v.getAsJsonPrimitive().isBoolean() : !v.getAsJsonPrimitive().isNumber() || v.getAsDouble() < 0))
                    throw new Fail(400, "ArgumentException", "Value " + v + " is not allowed for setting \"" + key + "\"");
                settings.add(key, v);
                return new JsonObject();
            }
            case "GET /api/categories": {
                session(ex);
                JsonArray cs = new JsonArray();
                categories.forEach(c -> cs.add(c.deepCopy()));
                return results(cs, cs.size());
            }
            case "GET /api/productpositions": {
                session(ex);
                JsonArray ids = new JsonArray();
                productPositions.forEach(ids::add);
                return results(ids, ids.size());
            }
            case "POST /api/productpositions": {
                requireRight(session(ex), "Setting_Update");
                JsonElement ids = body(ex).get("ProductIds");
                if (ids == null || !ids.isJsonArray()) throw new Fail(400, "ArgumentException", "ProductIds must be a list");
                List<Integer> order = new ArrayList<>();
                for (JsonElement e : ids.getAsJsonArray()) {
                    int id = e.getAsInt();
                    if (order.contains(id) || products.stream().noneMatch(p -> p.get("Id").getAsInt() == id))
                        throw new Fail(400, "ArgumentException", "Product " + id + " is unknown or twice in the order");
                    order.add(id);
                }
                productPositions.clear();
                productPositions.addAll(order);
                return new JsonObject();
            }
            case "DELETE /api/productpositions":
                requireRight(session(ex), "Setting_Update");
                productPositions.clear();
                return new JsonObject();
            case "GET /api/orderstock": {
                session(ex);
                String code = query.getOrDefault("ProductCode", "");
                List<JsonObject> found = where(orderStocks, query);
                found.removeIf(o -> !code.isEmpty() && orderStockLines.get(o.get("Id").getAsInt()).asList().stream()
                        .noneMatch(l -> l.getAsJsonObject().getAsJsonObject("Product").get("Code").getAsString().equalsIgnoreCase(code)));
                return page(found, query, "CreatedDate desc");
            }
            case "GET /api/orderstock/detail": {
                session(ex);
                JsonArray lines = orderStockLines.get(paging(query, "Id", -1));
                if (lines == null) throw new Fail(404, "NotFound", "No stock import " + query.get("Id"));
                return results(lines.deepCopy(), lines.size());
            }
            case "POST /api/orderstock": session(ex); return saveOrderStock(body(ex));
            case "GET /api/partners": {
                session(ex);
                List<JsonObject> found = where(partners, query);
                found.removeIf(p -> !p.get("Type").getAsString().equals(query.get("Type")));
                return page(found, query, "Id asc");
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
            case "GET /api/pricebooks": {
                session(ex);
                String filter = query.getOrDefault("filter", "").toLowerCase();
                int id = paging(query, "id", 0), skip = paging(query, "skip", 0);
                JsonArray found = new JsonArray(), page = new JsonArray();
                for (JsonElement e : priceBooks) {
                    JsonObject b = e.getAsJsonObject();
                    if ((id == 0 || b.get("Id").getAsInt() == id) && b.get("Name").getAsString().toLowerCase().contains(filter)) {
                        JsonObject o = new JsonObject();
                        o.add("Id", b.get("Id"));
                        o.add("Name", b.get("Name"));
                        found.add(o);
                    }
                }
                for (int i = skip; i < found.size() && page.size() < 20; i++) page.add(found.get(i));
                return results(page, found.size());
            }
            case "POST /api/pricebooks/prices": {
                session(ex);
                int id = paging(query, "priceBookId", 0);
                JsonObject book = null;
                for (JsonElement e : priceBooks) if (e.getAsJsonObject().get("Id").getAsInt() == id) book = e.getAsJsonObject();
                if (book == null) throw new Fail(404, "NotFound", "No price book " + id);
                JsonArray prices = new JsonArray();
                for (JsonElement e : book.getAsJsonArray("Prices")) {
                    JsonObject p = e.getAsJsonObject().deepCopy();
                    p.addProperty("PriceBookId", id);
                    prices.add(p);
                }
                JsonObject o = new JsonObject();
                o.add("PriceList", prices);
                return o;
            }
            case "POST /api/roomhistories": {
                Session s = session(ex);
                JsonObject b = body(ex);
                if (!b.has("RoomHistories") || !b.get("RoomHistories").isJsonArray()) throw new Fail(400, "ArgumentException", "RoomHistories must be a list");
                for (JsonElement e : b.getAsJsonArray("RoomHistories")) {
                    JsonObject h = e.getAsJsonObject().deepCopy();
                    Integer roomId = integer(h, "RoomId");
                    if (roomId == null || room(s.branchId, roomId) == null) throw new Fail(400, "ArgumentException", "Room " + h.get("RoomId") + " is not in branch " + s.branchId);
                    h.add("UserName", s.user.get("UserName"));
                    roomHistories.computeIfAbsent(s.branchId, k -> new ArrayList<>()).add(h);
                }
                return new JsonObject();
            }
            case "POST /api/messages": {
                Session s = session(ex);
                JsonObject m = body(ex);
                if (string(m, "Content").isEmpty()) throw new Fail(400, "ArgumentException", "Content is required");
                m.add("UserName", s.user.get("UserName"));
                messages.computeIfAbsent(s.branchId, k -> new ArrayList<>()).add(m);
                return new JsonObject();
            }
            case "GET /api/partnergroups": {
                session(ex);
                int type = paging(query, "type", 0);
                JsonArray gs = new JsonArray();
                for (JsonElement e : partnerGroups) if (type == 0 || e.getAsJsonObject().get("Type").getAsInt() == type) gs.add(e.deepCopy());
                return results(gs, gs.size());
            }
            case "GET /api/promotions": {
                session(ex);
                return results(promotions.deepCopy(), promotions.size());
            }
            case "POST /api/serverevents/changetable": return changeTable(session(ex), body(ex));
            case "GET /api/roomgroups": {
                int branchId = session(ex).branchId;
                JsonArray gs = new JsonArray();
                for (JsonElement g : roomGroups) if (g.getAsJsonObject().get("BranchId").getAsInt() == branchId) gs.add(g.deepCopy());
                return results(gs, gs.size());
            }
            case "POST /api/roomgroups": {
                Session s = session(ex);
                String name = string(body(ex), "Name").trim();
                if (name.isEmpty()) throw new Fail(400, "ArgumentException", "Name is required");
                JsonObject g = new JsonObject();
                g.addProperty("Id", roomGroups.size() + 1);
                g.addProperty("Name", name);
                g.addProperty("BranchId", s.branchId);
                roomGroups.add(g);
                return g.deepCopy();
            }
            case "POST /api/partners": session(ex); return savePartner(body(ex));
            case "DELETE /api/partners": {
                session(ex);
                int id = paging(query, "Id", -1);
                if (!partners.removeIf(p -> p.get("Id").getAsInt() == id && p.get("Type").getAsInt() == 1)) throw new Fail(404, "NotFound", "No customer " + id);
                return new JsonObject();
            }
            case "POST /api/partnergroups": {
                session(ex);
                JsonObject g = body(ex);
                if (string(g, "Name").isBlank()) throw new Fail(400, "ArgumentException", "A group needs a Name");
                int id = 1;
                for (JsonElement e : partnerGroups) id = Math.max(id, e.getAsJsonObject().get("Id").getAsInt() + 1);
                g.addProperty("Id", id);
                g.addProperty("Type", 1);
                partnerGroups.add(g);
                return g.deepCopy();
            }
            case "POST /api/orders": return pay(session(ex), body(ex));
            case "GET /api/orders": {
                JsonArray is = new JsonArray();
                for (JsonObject i : invoices.getOrDefault(session(ex).branchId, List.of())) is.add(i.deepCopy());
                return results(is, is.size());
            }
            case "POST /api/products/availability": {
                session(ex);
                JsonElement lines = body(ex).get("OrderDetails");
                if (lines == null || !lines.isJsonArray()) throw new Fail(400, "ArgumentException", "OrderDetails must be a list");
                JsonArray lacking = new JsonArray();
                for (JsonElement l : lines.getAsJsonArray()) {
                    JsonObject p = findProduct(integer(l.getAsJsonObject(), "Id"));
                    if (p != null && p.has("OnHand") && number(p, "OnHand") < number(l.getAsJsonObject(), "Quantity")) lacking.add(l);
                }
                return results(lacking, lacking.size());
            }
            case "POST /api/partners/points": {
                session(ex);
                JsonObject b = body(ex), partner = null;
                for (JsonObject p : partners) if (p.get("Type").getAsInt() == 1 && Integer.valueOf(p.get("Id").getAsInt()).equals(integer(b, "PartnerId"))) partner = p;
                if (partner == null) throw new Fail(400, "ArgumentException", "PartnerId must name a customer");
                double valueToPoint = number(settings, "ValueToPoint");
                if (valueToPoint > 0) partner.addProperty("Point", number(partner, "Point") + Math.floor(number(b, "Total") / valueToPoint));
                return partner.deepCopy();
            }
            default: throw new Fail(404, "NotFound", "No endpoint for " + route);
        }
    }

    /** An administrator, or a user whose PermissionMap grants the right. */
    private static void requireRight(Session s, String right) {
        boolean admin = s.user.has("IsAdmin") && s.user.get("IsAdmin").getAsBoolean();
        JsonObject rights = s.user.has("PermissionMap") ? s.user.getAsJsonObject("PermissionMap") : new JsonObject();
        if (!admin && !(rights.has(right) && rights.get(right).getAsBoolean()))
            throw new Fail(403, "Forbidden", "The user lacks the right " + right);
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

    /** Stores the template as its branch's template of its type, under a new Id. */
    private JsonObject savePrintTemplate(JsonObject template) {
        JsonObject t = template.deepCopy();
        t.addProperty("Id", ++lastPrintTemplateId);
        printTemplates.computeIfAbsent(t.get("BranchId").getAsInt(), b -> new HashMap<>()).put(t.get("Type").getAsInt(), t);
        return t.deepCopy();
    }

    /** The branch's saved print template of that type, or null. */
    public synchronized JsonObject printTemplate(int branchId, int type) {
        JsonObject t = printTemplates.getOrDefault(branchId, Map.of()).get(type);
        return t == null ? null : t.deepCopy();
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
        o.add("Accounts", accounts.deepCopy());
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

    private static JsonArray seedArray(JsonObject seed, String key) {
        return seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray();
    }

    /** The quantities taken back from the kitchen that the branch's devices sent. */
    public synchronized List<JsonObject> roomHistories(int branchId) {
        return new ArrayList<>(roomHistories.getOrDefault(branchId, List.of()));
    }

    /** The messages to the staff's app that the branch's devices sent. */
    public synchronized List<JsonObject> messages(int branchId) {
        return new ArrayList<>(messages.getOrDefault(branchId, List.of()));
    }

    private static JsonObject results(JsonArray items, int count) {
        JsonObject o = new JsonObject();
        o.add("results", items);
        o.addProperty("__count", count);
        return o;
    }

    // Stock imports (goods bought from suppliers, Type 2 partners).
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[(),]|[^\\s(),']+");
    private static final Pattern DATETIME = Pattern.compile("datetime'\\s*(.*?)'");
    private static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SHOP_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.of("Asia/Ho_Chi_Minh"));
    private final List<JsonObject> partners = new ArrayList<>();
    private final List<JsonObject> orderStocks = new ArrayList<>();
    private final Map<Integer, JsonArray> orderStockLines = new HashMap<>();

    /** Seed imports are written short: lines as [product Id, quantity, price]. */
    private void loadOrderStocks(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("Partners")) partners.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("OrderStocks")) {
            JsonObject o = e.getAsJsonObject();
            JsonArray lines = new JsonArray();
            for (JsonElement l : o.getAsJsonArray("Lines"))
                lines.add(line(l.getAsJsonArray().get(0).getAsInt(), l.getAsJsonArray().get(1).getAsDouble(), l.getAsJsonArray().get(2).getAsDouble()));
            String date = o.get("DocumentDate").getAsString();
            addOrderStock(o.get("Id").getAsInt(), o.get("PartnerId").getAsInt(), o.get("Status").getAsInt(), date,
                    o.has("CreatedDate") ? o.get("CreatedDate").getAsString() : date, lines);
        }
    }

    private JsonObject line(int productId, double quantity, double price) {
        JsonObject product = new JsonObject(), line = new JsonObject();
        for (String k : new String[]{"Id", "Code", "Name", "Unit"}) product.add(k, product(productId).get(k));
        line.add("Product", product);
        line.addProperty("Quantity", quantity);
        line.addProperty("Price", price);
        return line;
    }

    /** Stores an import of a supplier: its code from its Id, the total of its lines, paid in full. */
    private JsonObject addOrderStock(int id, int partnerId, int status, String documentDate, String createdDate, JsonArray lines) {
        JsonObject o = new JsonObject();
        for (JsonObject p : partners) if (p.get("Id").getAsInt() == partnerId && p.get("Type").getAsInt() == 2) o.add("Partner", p);
        if (!o.has("Partner")) throw new Fail(400, "ArgumentException", "PartnerId " + partnerId + " is not a supplier");
        double total = 0;
        for (JsonElement l : lines) total += l.getAsJsonObject().get("Quantity").getAsDouble() * l.getAsJsonObject().get("Price").getAsDouble();
        o.addProperty("Id", id);
        o.addProperty("Code", String.format("PN%06d", id));
        o.addProperty("PartnerId", partnerId);
        o.addProperty("Status", status);
        o.addProperty("DocumentDate", documentDate);
        o.addProperty("DocumentDateDisplay", SHOP_DATE.format(Instant.parse(documentDate)));
        o.addProperty("CreatedDate", createdDate);
        o.addProperty("Total", total);
        o.addProperty("TotalPayment", total);
        orderStocks.add(o);
        orderStockLines.put(id, lines);
        return o.deepCopy();
    }

    /** A new import from the app: a supplier, and lines of known products, quantity above 0, price not below 0. */
    private JsonObject saveOrderStock(JsonObject b) {
        JsonArray lines = new JsonArray();
        for (JsonElement e : b.has("OrderStockDetails") ? b.getAsJsonArray("OrderStockDetails") : new JsonArray()) {
            JsonObject l = e.getAsJsonObject();
            Integer productId = l.has("Product") ? integer(l.getAsJsonObject("Product"), "Id") : null;
            double quantity = l.get("Quantity").getAsDouble(), price = l.get("Price").getAsDouble();
            if (productId == null || products.stream().noneMatch(p -> p.get("Id").getAsInt() == productId) || quantity <= 0 || price < 0)
                throw new Fail(400, "ArgumentException", "Each line needs a known product, a quantity above 0 and a price not below 0");
            lines.add(line(productId, quantity, price));
        }
        if (lines.size() == 0) throw new Fail(400, "ArgumentException", "A stock import needs a line");
        Integer partnerId = b.has("OrderStock") ? integer(b.getAsJsonObject("OrderStock"), "PartnerId") : null;
        int id = orderStocks.stream().mapToInt(o -> o.get("Id").getAsInt()).max().orElse(0) + 1;
        String now = SERVER_DATE.format(Instant.now());
        return addOrderStock(id, partnerId == null ? 0 : partnerId, 2, now, now, lines);
    }

    /** $skip rows in $orderby order ("Field [asc|desc]"), then $top (20 when not asked), with the count of all. */
    private static JsonObject page(List<JsonObject> found, Map<String, String> query, String defaultOrder) {
        // OData's $orderby takes a comma-separated list of fields, each with asc or desc; this
        // stub splits on spaces and orders by the first field alone. A second field is ignored,
        // and a comma stuck to the direction, as in "Name desc, Id", leaves the rows ascending.
        String[] order = query.getOrDefault("$orderby", defaultOrder).trim().split("\\s+");
        Comparator<JsonObject> by = (a, b) -> compare(a.get(order[0]), b.get(order[0]).getAsString());
        found.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        int skip = paging(query, "$skip", 0);
        JsonArray items = new JsonArray();
        // When $top is absent, OData sets no client limit; this stub then returns at most 20 rows,
        // while __count still gives the number of all matches.
        found.stream().skip(skip).limit(paging(query, "$top", 20)).forEach(o -> items.add(o.deepCopy()));
        return results(items, found.size());
    }

    /** A field against a value: as numbers when both are, else as text (server dates sort as text). */
    private static int compare(JsonElement field, String value) {
        if (field == null) throw new Fail(400, "ArgumentException", "Unknown field");
        try {
            return Double.compare(field.getAsDouble(), Double.parseDouble(value));
        } catch (NumberFormatException notNumbers) {
            return field.getAsString().compareTo(value);
        }
    }

    /**
     * The rows that the OData $filter keeps, read as the app sends it: substringof('text',Field),
     * Field op value (eq, ne, gt, ge, lt, le; 'datetime'<server date>'' a date), and, or, brackets.
     */
    private static List<JsonObject> where(List<JsonObject> rows, Map<String, String> query) {
        // OData's $filter grammar also has not, arithmetic operators and functions such as
        // startswith; this stub reads only the forms named above and fails with 400
        // ArgumentException on another form when parsing or testing a row meets it.
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(query.getOrDefault("$filter", ""));
        while (m.find()) t.add(m.group());
        int[] at = {0};
        Predicate<JsonObject> keep = t.isEmpty() ? o -> true : either(t, at, true);
        if (at[0] != t.size()) throw new Fail(400, "ArgumentException", "Cannot read $filter " + query.get("$filter"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : rows) if (keep.test(o)) found.add(o);
        return found;
    }

    private static Predicate<JsonObject> either(List<String> t, int[] at, boolean or) {
        Predicate<JsonObject> p = or ? either(t, at, false) : condition(t, at);
        while (at[0] < t.size() && t.get(at[0]).equalsIgnoreCase(or ? "or" : "and")) {
            at[0]++;
            Predicate<JsonObject> q = or ? either(t, at, false) : condition(t, at);
            p = or ? p.or(q) : p.and(q);
        }
        return p;
    }

    private static Predicate<JsonObject> condition(List<String> t, int[] at) {
        String first = next(t, at, null);
        if (first.equals("(")) {
            Predicate<JsonObject> p = either(t, at, true);
            next(t, at, ")");
            return p;
        }
        if (first.equalsIgnoreCase("substringof")) {
            next(t, at, "(");
            String part = literal(next(t, at, null)).toLowerCase();
            next(t, at, ",");
            String field = next(t, at, null);
            next(t, at, ")");
            // OData's substringof compares case-sensitively; this stub lowercases both the text
            // and the field, so substringof('ab',Code) also keeps a Code of "XABY", and a row
            // without the field is dropped rather than failing.
            return o -> o.has(field) && o.get(field).getAsString().toLowerCase().contains(part);
        }
        String op = next(t, at, null).toLowerCase(), value = literal(next(t, at, null));
        return o -> {
            int c = compare(o.get(first), value);
            switch (op) {
                case "eq": return c == 0;
                case "ne": return c != 0;
                case "gt": return c > 0;
                case "ge": return c >= 0;
                case "lt": return c < 0;
                case "le": return c <= 0;
                default: throw new Fail(400, "ArgumentException", "Unknown operator " + op);
            }
        };
    }

    /** The next token, which must be the one expected when one is. */
    private static String next(List<String> t, int[] at, String expected) {
        if (at[0] >= t.size() || expected != null && !t.get(at[0]).equals(expected))
            throw new Fail(400, "ArgumentException", "The $filter misses " + (expected == null ? "a value" : expected));
        return t.get(at[0]++);
    }

    /** A quoted value without its quotes ('' is one quote); a datetime'...' value gives its date. */
    private static String literal(String token) {
        if (!token.startsWith("'")) return token;
        String text = token.substring(1, token.length() - 1).replace("''", "'");
        Matcher date = DATETIME.matcher(text);
        return date.matches() ? date.group(1) : text;
    }

    private static JsonObject error(String code, String message) {
        JsonObject status = new JsonObject(), o = new JsonObject();
        status.addProperty("ErrorCode", code);
        status.addProperty("Message", message);
        o.add("ResponseStatus", status);
        return o;
    }

    /** The shop's vouchers, in the order they were made. */
    private final List<JsonObject> vouchers = new ArrayList<>();
    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault());

    /** A voucher from what was sent: a code, a number value, an expiry date or "" for none; dates also as local days. */
    private static JsonObject voucher(JsonObject b, String createdDate) {
        String code = string(b, "Code").trim(), expiryDate = string(b, "ExpiryDate");
        if (code.isEmpty()) throw new Fail(400, "ArgumentException", "Code is required");
        JsonObject v = new JsonObject();
        v.addProperty("Code", code);
        try {
            v.addProperty("Value", Double.parseDouble(string(b, "Value")));
            v.addProperty("CreatedDateDisplay", DISPLAY_DATE.format(Instant.from(SERVER_DATE.parse(createdDate))));
            v.addProperty("ExpiryDateDisplay", expiryDate.isEmpty() ? "" : DISPLAY_DATE.format(Instant.from(SERVER_DATE.parse(expiryDate))));
        } catch (NumberFormatException | DateTimeParseException e) {
            throw new Fail(400, "ArgumentException", "Value must be a number and dates server date text: " + e.getMessage());
        }
        v.addProperty("IsPercent", b.has("IsPercent") && b.get("IsPercent").getAsBoolean());
        v.addProperty("CreatedDate", createdDate);
        v.addProperty("ExpiryDate", expiryDate);
        return v;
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

    /** The table groups of every branch. */
    private final JsonArray roomGroups;

    /** Moves each order to its new table (room Id and position as its type), which must be free. */
    private JsonObject changeTable(Session s, JsonObject b) {
        Map<String, JsonObject> es = events.get(s.branchId);
        for (JsonElement e : b.getAsJsonArray("ChangeTables")) {
            JsonObject c = e.getAsJsonObject();
            Integer idNew = integer(c, "TableIdNew");
            String from = integer(c, "TableIdOld") + "_" + string(c, "TableTypeOld"), pos = string(c, "TableTypeNew"), to = idNew + "_" + pos;
            JsonObject room = room(s.branchId, idNew);
            if (!es.containsKey(from)) throw new Fail(404, "NotFound", "No order at " + from);
            if (room == null || pos.isEmpty() || es.containsKey(to)) throw new Fail(409, "Conflict", "Table " + to + " cannot take the order");
            JsonObject ev = es.remove(from), content = JsonParser.parseString(ev.get("JsonContent").getAsString()).getAsJsonObject();
            content.addProperty("RoomId", idNew);
            content.add("RoomName", room.get("Name"));
            content.addProperty("Pos", pos);
            ev.addProperty("RowKey", to);
            ev.addProperty("RoomId", idNew);
            ev.addProperty("Position", pos);
            ev.addProperty("JsonContent", GSON.toJson(content));
            es.put(to, ev);
        }
        return new JsonObject();
    }

    /** A customer from the app, with a Name: Id 0 adds one (coded from its Id), another Id changes that customer. */
    private JsonObject savePartner(JsonObject b) {
        JsonObject p = b.has("Partner") && b.get("Partner").isJsonObject() ? b.getAsJsonObject("Partner") : new JsonObject(), stored = null;
        if (string(p, "Name").isBlank()) throw new Fail(400, "ArgumentException", "A customer needs a Name");
        int id = integer(p, "Id") == null ? 0 : integer(p, "Id");
        for (JsonObject o : partners) if (o.get("Id").getAsInt() == id && o.get("Type").getAsInt() == 1) stored = o;
        if (id == 0) {
            id = partners.stream().mapToInt(o -> o.get("Id").getAsInt()).max().orElse(0) + 1;
            stored = new JsonObject();
            stored.addProperty("Type", 1);
            stored.addProperty("Id", id);
            stored.addProperty("Code", String.format("KH%03d", id));
            stored.addProperty("Point", 0);
            partners.add(stored);
        } else if (stored == null) throw new Fail(404, "NotFound", "No customer " + id);
        for (String k : new String[]{"Name", "Phone", "Email", "Address", "Province", "DOB", "PartnerGroupMembers"})
            if (p.has(k)) stored.add(k, p.get(k)); else stored.remove(k);
        return stored.deepCopy();
    }

    // Payments and invoices.
    /** The shop's payment accounts (cash is 0 and not among them). */
    private final JsonArray accounts;
    /** The invoices per branch, newest first, and each paid by the Duplicate the app sent with it. */
    private final Map<Integer, List<JsonObject>> invoices = new HashMap<>();
    private final Map<String, JsonObject> paid = new HashMap<>();
    private int lastInvoiceId;

    private static double number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    /** Pays an order: keeps its invoice, once per Duplicate, and frees its table. */
    private JsonObject pay(Session s, JsonObject b) {
        String duplicate = string(b, "Duplicate");
        if (paid.containsKey(duplicate)) return paid.get(duplicate).deepCopy();
        JsonObject order = b.has("JsonContent") && b.get("JsonContent").isJsonObject() ? b.getAsJsonObject("JsonContent") : new JsonObject();
        Integer roomId = integer(order, "RoomId");
        if (duplicate.isEmpty() || roomId == null || room(s.branchId, roomId) == null || !order.has("OrderDetails"))
            throw new Fail(400, "ArgumentException", "A payment needs a Duplicate and an order of a room of the branch");
        double subTotal = 0;
        for (JsonElement l : order.getAsJsonArray("OrderDetails")) subTotal += number(l.getAsJsonObject(), "Price") * number(l.getAsJsonObject(), "Quantity");
        String text = string(order, "MoreAttributes");
        JsonObject more = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (!more.has("PaymentMethods") || more.get("PaymentMethods").isJsonNull()) {
            JsonObject method = new JsonObject();
            method.add("AccountId", b.get("AccountId"));
            method.addProperty("Value", number(order, "TotalPayment"));
            JsonArray methods = new JsonArray();
            methods.add(method);
            more.add("PaymentMethods", methods);
        }
        JsonObject i = new JsonObject();
        i.addProperty("Id", ++lastInvoiceId);
        i.addProperty("Code", String.format("HD%06d", lastInvoiceId));
        i.addProperty("CreatedDate", SERVER_DATE.format(Instant.now()));
        i.addProperty("RoomName", string(order, "RoomName") + " [" + string(order, "Pos") + "]");
        i.addProperty("SubTotal", subTotal);
        for (String k : new String[]{"ShippingCost", "Discount", "VAT", "Total", "TotalPayment", "PartnerId", "OrderDetails"}) i.add(k, order.get(k));
        i.addProperty("MoreAttributes", GSON.toJson(more));
        invoices.computeIfAbsent(s.branchId, k -> new ArrayList<>()).add(0, i);
        events.get(s.branchId).remove(roomId + "_" + string(order, "Pos"));
        paid.put(duplicate, i);
        return i.deepCopy();
    }
}
