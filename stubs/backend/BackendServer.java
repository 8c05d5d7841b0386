// Stand-in for the car wash's back office (DRB) and catalogue (WLM) web services: one small in-memory
// server on 127.0.0.1 serving DRB under /dev and WLM under /wlm, seeded from stubs/backend/seed.json.
// Follows the client's calls in src/main/java/com/zensarel/webservice. Not the real service.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    static final String NOT_FOUND = "Customer not found. Please check your code and last name.";
    static final String UNUSABLE = "This customer record cannot be used.";
    static final String NO_PASS = "No auto-recharge plan found for this customer.";
    static final String NO_CLUB = "No club plan found for this customer.";
    static final String HAVE_PLAN = "You already have this plan.";
    static final String PAY = "Invalid payment details.";
    static final String BAD = "Invalid request.";
    // customer fields in CustomerObject order (after Id)
    static final String[] KEYS = {"Code", "FirstName", "MI", "LastName", "SearchName", "PrimaryPhone", "Email",
            "Address1", "Address2", "City", "State", "Zip", "Country", "DoNotMail"};
    // first match wins; "*" is a path parameter
    static final String[] ROUTES = {"GET dev/items", "GET dev/customer/*", "GET dev/customer/*/*", "POST dev/customer",
            "PUT dev/customer", "GET dev/command/new-passplan-lookup/*/*", "GET dev/command/new-clubplan-lookup/*/*",
            "PUT dev/sale", "POST dev/sale", "DELETE dev/sale", "GET dev/clubplan/*", "PATCH dev/passplan/creditcard",
            "GET dev/passplan/*", "PATCH dev/passplan", "DELETE dev/passplan", "GET dev/prepaid/balance/*",
            "GET wlm/organisations/*", "GET wlm/organisations/*/items/*", "GET wlm/organisations/*/locations",
            "GET wlm/organisations/*/locations/*", "GET wlm/states", "GET wlm/pages/*"};

    static class Err extends RuntimeException {
        final int code;

        Err(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Card {
        String acct;
        int month, year;
    }

    static class Plan {
        boolean club;
        int slot, credits;
        BigDecimal amount;
        LocalDate date; // PlanExp (club) or NextRechargeDate (pass)
        String status = "Active";
    }

    static class Cust {
        long id;
        Map<String, String> fields = new LinkedHashMap<>();
        boolean usable = true;
        Card card;
        Plan plan;
    }

    static class Prepaid {
        String code, type;
        long cust;
        BigDecimal balance = BigDecimal.ZERO;
        boolean active;
    }

    static class Line {
        JsonObject item;
        int qty;
        BigDecimal unit, asked;
        String code;
    }

    static class SalePrepaid {
        Prepaid p;
        BigDecimal changed, previous, current;
    }

    static class Sale {
        long id;
        String status = "Open";
        Cust c;
        BigDecimal total = BigDecimal.ZERO;
        List<Line> lines = new ArrayList<>();
        List<SalePrepaid> prepaids = new ArrayList<>();
    }

    // a value the seed leaves null (a location's Contact) is sent as null, as the back office sends it
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final HttpServer http;
    private final JsonObject seed;
    private final TreeMap<Integer, JsonObject> items = new TreeMap<>();
    private final Map<Long, Cust> customers = new LinkedHashMap<>();
    private final Map<String, Prepaid> prepaids = new LinkedHashMap<>();
    private final Map<Long, Sale> sales = new HashMap<>();
    private final Map<String, String> countries = new HashMap<>();
    private final JsonArray states = new JsonArray();
    private final List<JsonObject> locations = new ArrayList<>();
    private long nextSale = 5001, nextCustomer = 2001, nextPrepaid = 1;

    /** Starts a server with a fresh state from stubs/backend/seed.json on 127.0.0.1:port. */
    public static BackendServer start(int port) {
        try {
            BackendServer b = new BackendServer(port);
            b.http.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("DRB on http://127.0.0.1:" + port + "/dev, WLM on http://127.0.0.1:" + port + "/wlm/");
    }

    private BackendServer(int port) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), UTF_8);
        seed = new JsonParser().parse(text.replace("<port>", String.valueOf(port))).getAsJsonObject();
        List<JsonObject> st = new ArrayList<>();
        for (String country : new String[]{"USA", "Canada"}) {
            for (JsonElement e : seed.getAsJsonObject("states").getAsJsonArray(country)) {
                String s = e.getAsString();
                countries.put(s.substring(0, 2), country);
                st.add(obj("State", s.substring(3), "Statecode", s.substring(0, 2), "Country", country));
            }
        }
        st.sort(Comparator.comparing((JsonObject o) -> !s(o, "Country").equals("USA")).thenComparing(o -> s(o, "State")));
        st.forEach(states::add);
        for (JsonElement e : seed.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            String type = s(it, "ItemType");
            it.addProperty("PlanType", type.endsWith("Plan") ? type.replace("Plan", "") + " Plan" : "");
            for (String k : new String[]{"Notes", "GiftPassURL", "FreeWash", "Bonus"}) {
                if (!it.has(k)) it.addProperty(k, k.equals("FreeWash") || k.equals("Bonus") ? "0" : "");
            }
            items.put(it.get("SlotNumber").getAsInt(), it);
        }
        for (JsonElement e : seed.getAsJsonArray("customers")) {
            JsonObject in = e.getAsJsonObject();
            Cust c = new Cust();
            c.id = in.get("Id").getAsLong();
            for (String k : KEYS) c.fields.put(k, "");
            c.fields.put("Code", s(in, "Code"));
            c.fields.put("DoNotMail", "false");
            fill(c, in);
            c.usable = !in.has("Usable") || in.get("Usable").getAsBoolean();
            if (in.has("Card")) {
                JsonObject k = in.getAsJsonObject("Card");
                c.card = new Card();
                c.card.acct = s(k, "AcctNum");
                c.card.month = k.get("Month").getAsInt();
                c.card.year = k.get("Year").getAsInt();
            }
            if (in.has("Plan")) {
                JsonObject p = in.getAsJsonObject("Plan");
                int slot = p.get("Slot").getAsInt();
                c.plan = plan(slot, today().plusDays(p.get("Days").getAsLong()));
                c.plan.credits = p.has("WashCredits") ? p.get("WashCredits").getAsInt() : 0;
                if (p.has("Status")) c.plan.status = s(p, "Status");
            }
            if (in.has("Prepaids")) {
                for (JsonElement pe : in.getAsJsonArray("Prepaids")) {
                    JsonObject po = pe.getAsJsonObject();
                    Prepaid pp = new Prepaid();
                    pp.code = s(po, "Code");
                    pp.type = s(po, "Type");
                    pp.cust = c.id;
                    pp.balance = new BigDecimal(s(po, "Balance"));
                    pp.active = true;
                    prepaids.put(pp.code.toUpperCase(), pp);
                    nextPrepaid = Math.max(nextPrepaid, Long.parseLong(pp.code.substring(1)) + 1);
                }
            }
            customers.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("locations")) {
            JsonObject loc = e.getAsJsonObject();
            // a location without Hours is sent without OperationofHours
            if (loc.has("Hours")) {
                JsonArray hours = new JsonArray();
                JsonArray h = loc.remove("Hours").getAsJsonArray();
                for (int i = 0; i < 7; i++) {
                    String[] t = h.get(i).getAsString().split("-");
                    hours.add(obj("Day", DayOfWeek.of(i + 1).getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                            "StartTime", t[0], "EndTime", t[1]));
                }
                loc.add("OperationofHours", hours);
            }
            locations.add(loc);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            Object r = route(x);
            if (r instanceof String) {
                type = "text/html; charset=utf-8";
                out = (String) r;
            } else {
                out = gson.toJson((JsonElement) r);
            }
        } catch (Err e) {
            code = e.code;
            out = gson.toJson(obj("message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = gson.toJson(obj("message", "Internal server error."));
        }
        byte[] b = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    private Object route(HttpExchange x) throws IOException {
        String raw = x.getRequestURI().getRawPath();
        if (raw.length() > 1 && raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        String[] seg = raw.substring(1).split("/", -1);
        for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i]);
        boolean known = false;
        for (String r : ROUTES) {
            String[] p = r.substring(r.indexOf(' ') + 1).split("/");
            if (p.length != seg.length) continue;
            List<String> a = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < p.length && ok; i++) {
                if (p[i].equals("*")) a.add(seg[i]);
                else ok = p[i].equals(seg[i]);
            }
            if (!ok) continue;
            known = true;
            if (r.startsWith(x.getRequestMethod() + " ")) return call(r, a, x);
        }
        throw known ? new Err(405, "Method not allowed.") : new Err(404, "Not found.");
    }

    private Object call(String r, List<String> a, HttpExchange x) throws IOException {
        JsonObject b = null;
        if (!x.getRequestMethod().equals("GET")) {
            try {
                b = new JsonParser().parse(new String(x.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                b = null; // each route answers 400 for a missing body
            }
        }
        final JsonObject body = b;
        switch (r) {
            case "GET dev/items": {
                JsonArray l = new JsonArray();
                for (JsonObject it : items.values()) {
                    l.add(obj("Amount", money(price(it)), "ItemName", s(it, "ItemName"), "ItemType", s(it, "ItemType"),
                            "SlotNumber", s(it, "SlotNumber")));
                }
                return obj("Items", l);
            }
            case "GET dev/customer/*":
                return obj("Customer", customerJson(byCode(a.get(0), null)));
            case "GET dev/customer/*/*":
                return obj("Customer", customerJson(byCode(a.get(0), a.get(1))));
            case "POST dev/customer":
            case "PUT dev/customer":
                return saveCustomer(body, r.startsWith("PUT"));
            case "GET dev/command/new-passplan-lookup/*/*": {
                if (!a.get(1).matches("\\d{4}")) throw new Err(400, "Enter the last 4 digits of the card on file.");
                Cust c = byCode(a.get(0), null);
                if (!c.usable) throw new Err(404, UNUSABLE);
                if (c.plan == null || c.plan.club) throw new Err(404, NO_PASS);
                if (c.card == null || !c.card.acct.endsWith(a.get(1))) {
                    throw new Err(404, "The card digits do not match our records.");
                }
                if (c.plan.status.equals("Cancelled")) {
                    throw new Err(409, "Your pass plan has been cancelled and ends on " + mdy(c.plan.date) + ".");
                }
                if (c.plan.status.equals("Discontinued")) throw new Err(410, "Your pass plan has ended.");
                return obj("Customer", customerJson(c), "PassPlan", planJson(c));
            }
            case "GET dev/command/new-clubplan-lookup/*/*": {
                Cust c = byCode(a.get(0), a.get(1));
                if (!c.usable) throw new Err(404, UNUSABLE);
                if (c.plan == null || !c.plan.club) throw new Err(404, NO_CLUB);
                return obj("Customer", customerJson(c), "ClubPlan", planJson(c));
            }
            case "PUT dev/sale":
                return obj("Sale", saleJson(openSale(body)));
            case "POST dev/sale":
                return obj("Sale", saleJson(settle(body)));
            case "DELETE dev/sale": {
                Sale s = sale(req(() -> body.getAsJsonObject("SaleRequest").get("Id").getAsLong(), BAD));
                if (s.status.equals("Completed")) throw new Err(409, "This sale has already been completed.");
                if (s.status.equals("Open")) s.status = "Cancelled";
                return obj("Sale", saleJson(s));
            }
            case "GET dev/clubplan/*": {
                Cust c = byId(a.get(0));
                if (c == null || c.plan == null || !c.plan.club) throw new Err(404, NO_CLUB);
                return obj("ClubPlan", planJson(c));
            }
            case "GET dev/passplan/*": {
                Cust c = byId(a.get(0));
                if (c == null || c.plan == null || c.plan.club) throw new Err(404, "No pass plan found for this customer.");
                return obj("PassPlan", planJson(c));
            }
            case "PATCH dev/passplan":
                return changePassPlan(body);
            case "DELETE dev/passplan": {
                Cust c = passCustomer(body);
                if (!c.plan.status.equals("Active")) throw new Err(409, "Your pass plan is already cancelled.");
                c.plan.status = "Cancelled";
                return obj("PassPlan", planJson(c), "Message",
                        "Your pass plan is cancelled. You can keep using it until " + mdy(c.plan.date) + ".");
            }
            case "PATCH dev/passplan/creditcard": {
                JsonObject td = req(() -> body.getAsJsonObject("TenderData"), PAY);
                Cust c = passCustomer(body);
                c.card = card(td);
                return obj("PassPlan", planJson(c), "Message", "Your card ending in " + last4(c) + " is now on file.");
            }
            case "GET dev/prepaid/balance/*": {
                Prepaid p = prepaids.get(a.get(0).trim().toUpperCase());
                if (p == null || !p.active) throw new Err(404, "Prepaid code not found.");
                return obj("Prepaid", obj("Code", p.code, "Type", p.type, "Balance", money(p.balance)));
            }
            case "GET wlm/organisations/*":
                org(a.get(0));
                return seed.get("settings");
            case "GET wlm/organisations/*/items/*": {
                org(a.get(0));
                String kinds = kinds(a.get(1));
                if (kinds == null) throw new Err(404, "Unknown item type.");
                JsonArray l = new JsonArray();
                for (JsonObject it : items.values()) {
                    if (!kinds.contains(s(it, "ItemType"))) continue;
                    l.add(obj("Item", s(it, "ItemName"), "SlotNumber", s(it, "SlotNumber"), "Title", s(it, "Title"),
                            "Description", s(it, "Description"), "Notes", s(it, "Notes"),
                            "GiftPassURL", s(it, "GiftPassURL"), "FreeWash", s(it, "FreeWash"),
                            "PlanType", s(it, "PlanType")));
                }
                return l;
            }
            case "GET wlm/organisations/*/locations": {
                org(a.get(0));
                Map<String, String> q = new HashMap<>();
                String query = x.getRequestURI().getRawQuery();
                for (String kv : query == null ? new String[0] : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
                }
                String msg = "latitude and longitude must be numbers.";
                double lat = req(() -> Double.parseDouble(q.get("latitude")), msg);
                double lng = req(() -> Double.parseDouble(q.get("longitude")), msg);
                List<JsonObject> sorted = new ArrayList<>(locations);
                sorted.sort(Comparator.comparingDouble(o -> miles(o, lat, lng)));
                JsonArray l = new JsonArray();
                for (JsonObject loc : sorted) {
                    JsonObject o = copy(loc);
                    o.addProperty("Distance", BigDecimal.valueOf(miles(loc, lat, lng)).setScale(0, RoundingMode.HALF_UP).toPlainString());
                    l.add(o);
                }
                return l;
            }
            case "GET wlm/organisations/*/locations/*": {
                org(a.get(0));
                for (JsonObject loc : locations) {
                    if (s(loc, "LocationId").equals(a.get(1))) return copy(loc);
                }
                throw new Err(404, "Location not found.");
            }
            case "GET wlm/states":
                return states;
            case "GET wlm/pages/*": {
                JsonElement page = seed.getAsJsonObject("pages").get(a.get(0));
                if (page == null) throw new Err(404, "Page not found.");
                return page.getAsString();
            }
            default:
                throw new Err(404, "Not found.");
        }
    }

    // POST (update) and PUT (create) /customer
    private JsonObject saveCustomer(JsonObject body, boolean create) {
        JsonObject in = req(() -> body.getAsJsonObject("Customer"), BAD);
        long id = create ? nextCustomer : req(() -> in.get("Id").getAsLong(), "Id is required.");
        for (String k : create ? new String[]{"FirstName", "LastName", "Email"} : new String[]{"FirstName", "LastName"}) {
            if ((create || in.has(k)) && str(in, k).trim().isEmpty()) throw new Err(400, k + " is required.");
        }
        String state = str(in, "State");
        if (!state.isEmpty() && !countries.containsKey(state)) throw new Err(400, "Unknown state " + state + ".");
        Cust c = customers.get(id);
        if (create) {
            c = new Cust();
            c.id = nextCustomer++;
            for (String k : KEYS) c.fields.put(k, "");
            c.fields.put("Code", "M" + c.id);
            c.fields.put("DoNotMail", "false");
            customers.put(c.id, c);
        } else if (c == null) {
            throw new Err(404, NOT_FOUND);
        }
        fill(c, in);
        JsonObject o = customerJson(c);
        o.addProperty(create ? "Created" : "Updated", "true");
        return obj("Customer", o);
    }

    // copies the fields present in the body; Code and Country are the server's
    private void fill(Cust c, JsonObject in) {
        for (String k : KEYS) {
            if (!k.equals("Code") && !k.equals("Country") && in.has(k)) c.fields.put(k, str(in, k));
        }
        if (!in.has("SearchName")) c.fields.put("SearchName", (c.fields.get("LastName") + "," + c.fields.get("FirstName")).toUpperCase());
        c.fields.put("Country", countries.getOrDefault(c.fields.get("State"), ""));
    }

    // PUT /sale: opens a sale, superseding the customer's other Open sale, with projected prepaid balances
    private Sale openSale(JsonObject body) {
        Cust c = customer(body);
        JsonArray in = req(() -> body.getAsJsonObject("SaleRequest").getAsJsonArray("Items"), "Items are required.");
        if (in.size() == 0) throw new Err(400, "Items are required.");
        Sale s = new Sale();
        s.c = c;
        int plans = 0;
        for (JsonElement e : in) {
            Line l = line(e);
            if (s(l.item, "ItemType").endsWith("Plan")) {
                if (l.qty != 1 || ++plans > 1) throw new Err(400, "A sale can hold one plan, with quantity 1.");
                if (s(l.item, "ItemType").equals("PassPlan") && c.plan != null && !c.plan.club
                        && c.plan.status.equals("Active") && c.plan.slot == slot(l)) {
                    throw new Err(409, HAVE_PLAN);
                }
            }
            s.lines.add(l);
        }
        for (Sale o : sales.values()) {
            if (o.c == c && o.status.equals("Open")) o.status = "Superseded";
        }
        s.id = nextSale++;
        sales.put(s.id, s);
        for (Line l : s.lines) {
            String type = s(l.item, "ItemType");
            BigDecimal amount = l.unit.multiply(BigDecimal.valueOf(l.qty));
            s.total = s.total.add(amount);
            if (type.endsWith("Plan")) continue;
            SalePrepaid sp = new SalePrepaid();
            sp.changed = type.equals("Wallet")
                    ? l.unit.add(new BigDecimal(s(l.item, "Bonus"))).multiply(BigDecimal.valueOf(l.qty)) : amount;
            sp.p = target(s, type, l.code);
            s.prepaids.add(sp);
        }
        project(s, false);
        return s;
    }

    // the prepaid a gift, vacuum or wallet line goes to; a new one is reserved, not Active
    private Prepaid target(Sale s, String type, String code) {
        Prepaid wallet = null;
        for (Prepaid p : type.equals("Gift") ? new ArrayList<Prepaid>() : prepaids.values()) {
            boolean reserved = s.prepaids.stream().anyMatch(sp -> sp.p == p);
            if (p.cust != s.c.id || !p.type.equals(type) || !(p.active || reserved)) continue;
            if (p.code.equalsIgnoreCase(code.trim())) return p;
            if (wallet == null && type.equals("Wallet")) wallet = p;
        }
        if (wallet != null) return wallet;
        Prepaid p = new Prepaid();
        p.type = type;
        p.cust = s.c.id;
        p.code = type.charAt(0) + String.format("%08d", nextPrepaid++);
        prepaids.put(p.code, p);
        return p;
    }

    // computes each prepaid line's balances from the current ones; apply makes them real
    private void project(Sale s, boolean apply) {
        Map<Prepaid, BigDecimal> run = new HashMap<>();
        for (SalePrepaid sp : s.prepaids) {
            sp.previous = run.getOrDefault(sp.p, sp.p.balance);
            sp.current = sp.previous.add(sp.changed);
            run.put(sp.p, sp.current);
        }
        if (apply) {
            for (SalePrepaid sp : s.prepaids) {
                sp.p.balance = run.get(sp.p);
                sp.p.active = true;
            }
        }
    }

    // POST /sale: checks the tender and settles an Open sale
    private Sale settle(JsonObject body) {
        JsonObject sr = req(() -> body.getAsJsonObject("SaleRequest"), PAY);
        long id = req(() -> sr.get("Id").getAsLong(), PAY);
        JsonObject td = req(() -> sr.getAsJsonObject("TenderData"), PAY);
        tenderType(td);
        Sale s = sale(id);
        switch (s.status) {
            case "Superseded":
                throw new Err(409, "Another sale was started for this account. Please try again.");
            case "Completed":
                throw new Err(409, "This sale has already been completed.");
            case "Cancelled":
                throw new Err(409, "This sale was cancelled.");
        }
        Card card = tender(td, s.total);
        refresh(s.c);
        s.status = "Completed";
        for (Line l : s.lines) {
            String type = s(l.item, "ItemType");
            Plan old = s.c.plan;
            if (type.equals("ClubPlan")) {
                s.c.plan = plan(slot(l), today().plusMonths(12));
                s.c.plan.credits = l.item.get("FreeWash").getAsInt()
                        + (old != null && old.club && old.status.equals("Active") ? old.credits : 0);
            } else if (type.equals("PassPlan")) {
                s.c.plan = plan(slot(l), today().plusMonths(1));
                s.c.plan.amount = l.unit;
                if (card != null) s.c.card = card;
            }
        }
        project(s, true);
        return s;
    }

    // PATCH /passplan: charges the new plan's price now and switches the pass plan
    private JsonObject changePassPlan(JsonObject body) {
        Cust c = customer(body);
        Line l = line(req(() -> body.getAsJsonObject("SaleRequest").getAsJsonArray("Items").get(0), BAD));
        JsonObject td = req(() -> body.getAsJsonObject("SaleRequest").getAsJsonObject("TenderData"), PAY);
        if (!s(l.item, "ItemType").equals("PassPlan")) throw new Err(400, "Item " + slot(l) + " is not a pass plan.");
        if (c.plan == null || c.plan.club || c.plan.status.equals("Discontinued")) throw new Err(404, NO_PASS);
        if (c.plan.slot == slot(l)) throw new Err(409, HAVE_PLAN);
        Card card = tender(td, l.unit);
        Sale s = new Sale();
        s.id = nextSale++;
        s.c = c;
        s.status = "Completed";
        s.total = l.unit;
        s.lines.add(l);
        sales.put(s.id, s);
        c.plan = plan(slot(l), today().plusMonths(1));
        c.plan.amount = l.unit;
        if (card != null) c.card = card;
        return obj("PassPlan", planJson(c), "Message", "Your pass plan is now " + s(l.item, "Title") + ".");
    }

    // checks the sale's tender: returns the card taken, or null when no card is checked
    private Card tender(JsonObject td, BigDecimal total) {
        String type = tenderType(td);
        if (total.signum() == 0) return null;
        if (type.equals("IBTender")) throw new Err(402, "A card payment is required for this purchase.");
        return card(td);
    }

    static String tenderType(JsonObject td) {
        String type = str(td, "TenderType");
        if (!type.equals("Credit") && !type.equals("IBTender")) throw new Err(400, PAY);
        return type;
    }

    private Card card(JsonObject td) {
        Card k = new Card();
        k.acct = str(td, "AcctNum");
        if (!k.acct.matches("\\d{13,19}") || !luhn(k.acct)) throw new Err(402, "Invalid card number.");
        int exp = td.has("Exp") ? req(() -> td.get("Exp").getAsInt(), "Invalid expiry date.") : 0;
        k.year = exp >= 10000 ? exp % 10000 : 2000 + exp % 100;
        k.month = exp >= 10000 ? exp / 10000 : exp / 100;
        if (k.month < 1 || k.month > 12) throw new Err(402, "Invalid expiry date.");
        if (YearMonth.of(k.year, k.month).isBefore(YearMonth.now(ZoneOffset.UTC))) {
            throw new Err(402, "Your card has expired.");
        }
        if (!str(td, "Cvv").matches("\\d{3,4}")) throw new Err(402, "Invalid security code.");
        for (JsonElement e : seed.getAsJsonArray("declinedCards")) {
            if (e.getAsString().equals(k.acct)) throw new Err(402, "Your card was declined.");
        }
        return k;
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    // one requested line, priced from the catalogue
    private Line line(JsonElement e) {
        JsonObject in = req(e::getAsJsonObject, BAD);
        int slot = req(() -> in.get("SlotNumber").getAsInt(), "Invalid SlotNumber.");
        Line l = new Line();
        l.qty = req(() -> in.get("Quantity").getAsInt(), "Invalid Quantity.");
        l.asked = req(() -> in.get("Amount").getAsBigDecimal(), "Invalid Amount.");
        if (slot < 1 || l.qty < 1) throw new Err(400, "Invalid SlotNumber or Quantity.");
        l.item = items.get(slot);
        if (l.item == null) throw new Err(404, "Item " + slot + " not found.");
        l.unit = price(l.item);
        l.code = str(in, "PrepaidCode");
        if (l.asked.subtract(l.unit).abs().compareTo(new BigDecimal("0.005")) > 0) {
            throw new Err(409, "The price of " + s(l.item, "Title") + " has changed. Please go back and try again.");
        }
        return l;
    }

    private Sale sale(long id) {
        Sale s = sales.get(id);
        if (s == null) throw new Err(404, "Sale " + id + " not found.");
        return s;
    }

    // Customer.Id of the body; 404 if unknown
    private Cust customer(JsonObject body) {
        Cust c = customers.get(req(() -> body.getAsJsonObject("Customer").get("Id").getAsLong(), "Customer Id is required."));
        if (c == null) throw new Err(404, NOT_FOUND);
        refresh(c);
        return c;
    }

    private Cust passCustomer(JsonObject body) {
        Cust c = customer(body);
        if (c.plan == null || c.plan.club) throw new Err(404, NO_PASS);
        return c;
    }

    private Cust byId(String id) {
        Cust c = id.matches("\\d{1,18}") ? customers.get(Long.parseLong(id)) : null;
        if (c != null) refresh(c);
        return c;
    }

    private Cust byCode(String code, String lastName) {
        for (Cust c : customers.values()) {
            if (c.fields.get("Code").equalsIgnoreCase(code.trim())
                    && (lastName == null || c.fields.get("LastName").trim().equalsIgnoreCase(lastName.trim()))) {
                refresh(c);
                return c;
            }
        }
        throw new Err(404, NOT_FOUND);
    }

    // plans age with the clock: a club plan past its date expires, a cancelled pass plan ends
    private void refresh(Cust c) {
        Plan p = c.plan;
        if (p == null || p.date.isAfter(today())) return;
        if (p.club) p.status = "Expired";
        else if (p.status.equals("Cancelled")) p.status = "Discontinued";
    }

    private Plan plan(int slot, LocalDate date) {
        Plan p = new Plan();
        p.slot = slot;
        p.club = s(items.get(slot), "ItemType").equals("ClubPlan");
        p.amount = price(items.get(slot));
        p.date = date;
        return p;
    }

    private void org(String code) {
        if (!code.equals(s(seed, "organisation"))) throw new Err(404, "Unknown organisation.");
    }

    static String kinds(String list) {
        switch (list) {
            case "washplans": return "ClubPlan PassPlan";
            case "clubplans": return "ClubPlan";
            case "passplans": return "PassPlan";
            case "gifts": return "Gift";
            case "vaccum": return "Vacuum";
            case "wallet": return "Wallet";
            default: return null;
        }
    }

    // JSON shapes

    private JsonObject customerJson(Cust c) {
        JsonObject o = obj("Id", c.id);
        for (String k : KEYS) o.addProperty(k, c.fields.get(k));
        return o;
    }

    private JsonObject planJson(Cust c) {
        Plan p = c.plan;
        JsonObject it = items.get(p.slot);
        JsonObject o = obj("PlanName", s(it, "ItemName"), "Title", s(it, "Title"), "SlotNumber", String.valueOf(p.slot));
        if (p.club) return addAll(o, "WashCredits", String.valueOf(p.credits), "PlanExp", iso(p.date), "Status", p.status);
        return addAll(o, "Amount", money(p.amount), "NextRechargeDate", iso(p.date), "PlanStatus", p.status, "CardLast4", last4(c));
    }

    private JsonObject saleJson(Sale s) {
        JsonArray lines = new JsonArray(), pre = new JsonArray();
        for (Line l : s.lines) {
            lines.add(obj("SlotNumber", s(l.item, "SlotNumber"), "ItemName", s(l.item, "ItemName"),
                    "ItemType", s(l.item, "ItemType"), "Quantity", l.qty, "PackageAmount", money(l.unit),
                    "Amount", money(l.unit.multiply(BigDecimal.valueOf(l.qty)))));
        }
        for (SalePrepaid sp : s.prepaids) {
            pre.add(obj("Code", sp.p.code, "Type", sp.p.type, "PreviousBalance", money(sp.previous),
                    "AmountChanged", money(sp.changed), "CurrentBalance", money(sp.current)));
        }
        return obj("Id", s.id, "Status", s.status, "CustomerId", s.c.id, "Total", money(s.total), "SaleItems", lines,
                "SalePrepaids", pre);
    }

    // helpers

    static JsonObject obj(Object... kv) {
        return addAll(new JsonObject(), kv);
    }

    static JsonObject addAll(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    static JsonObject copy(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) c.add(e.getKey(), e.getValue());
        return c;
    }

    // a value the request needs: anything missing or of the wrong kind is a 400 with msg
    static <T> T req(Supplier<T> f, String msg) {
        T v = null;
        try {
            v = f.get();
        } catch (RuntimeException e) {
            // answered below
        }
        if (v == null) throw new Err(400, msg);
        return v;
    }

    static String s(JsonObject o, String k) {
        return o.get(k).getAsString();
    }

    // a request field as text, "" when absent
    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static String money(BigDecimal x) {
        return x.signum() == 0 ? "0" : x.stripTrailingZeros().toPlainString();
    }

    static BigDecimal price(JsonObject item) {
        return new BigDecimal(s(item, "Amount"));
    }

    static int slot(Line l) {
        return l.item.get("SlotNumber").getAsInt();
    }

    static String last4(Cust c) {
        return c.card == null ? "" : c.card.acct.substring(c.card.acct.length() - 4);
    }

    static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    static String iso(LocalDate d) {
        return d + "T00:00:00Z";
    }

    static String mdy(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }

    static double miles(JsonObject loc, double lat, double lng) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(s(loc, "Latitude")));
        double dLng = Math.toRadians(Double.parseDouble(s(loc, "Longitude")) - lng);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    // form-decodes a path segment until it stops changing (at most 3 passes): the client may encode it more than once
    static String decode(String s) {
        for (int i = 0; i < 3; i++) {
            try {
                String d = URLDecoder.decode(s, UTF_8);
                if (d.equals(s)) break;
                s = d;
            } catch (IllegalArgumentException e) {
                break;
            }
        }
        return s;
    }
}
