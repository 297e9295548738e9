// Stand-in for the hospital's server (which cannot be had here): a small HTTP server that
// answers the patient app's JSON API (POST /med/index.php/mobile_patient/request) and serves
// pictures, report pages and the update apk (GET /files/<name>). All operations work on
// in-memory data seeded from stubs/server/medserver/data.json; dates in the seed are offsets
// from the day the stand-in starts. The app reaches it as an HTTP proxy, so requests carry
// absolute URIs (http://med-server.example/...); only the URI's path is looked at.
// Base folder: system property "medserver.dir" (default stubs/server/medserver).
package medserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedServerStub {
    /**
     * Matched against the path of the request URI only, so absolute proxy URIs match as well.
     */
    static final String API_PATH = "/med/index.php/mobile_patient/request";
    /**
     * Slot and report dates are compared as text in this form, both in requests and in lookups.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Profile fields as returned by "query"; sex, id_type and pat_type are kept as ints. */
    static final String[] PROFILE = {"login_id", "name", "mail", "post_code", "address", "birthdate",
            "record_id", "id_code", "sex", "id_type", "phone", "pat_type"};

    /** Thrown by an operation to answer success false (message is logged only). */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The api method turns this into success false and prints the message to the log only; the
         * client never sees it.
         */
        Fail(String why) { super(why); }
    }

    static class Patient {
        /**
         * Unique among patients, since register takes one more than the largest id so far.
         */
        int id;
        String password;
        /**
         * Holds only PROFILE keys, with values passed through norm on load, register and update.
         */
        JSONObject profile = new JSONObject(); // keys of PROFILE
        /**
         * A missing key reads as "", which patientByLogin and the record lookups rely on.
         */
        String get(String key) { return profile.optString(key, ""); }
    }

    static class Slot {
        /**
         * reserved rises with add_order and falls with cancel_order; a slot is full once reserved
         * reaches max.
         */
        int docId, depId, period, max, reserved, expert;
        LocalDate date;
    }

    static class Order {
        /**
         * status is 0 for a new order and 4 once cancelled; seeded orders bring their own value.
         */
        int id, patId, status;
        Slot slot;
        /**
         * Compared with the time window of query_updated_order; add and cancel set it to now.
         */
        LocalDateTime changed;
    }

    static class Report {
        int id, status;
        String recordId, url;
        LocalDate date;
    }

    private final Path base;
    /**
     * Base for the day offsets of the seed data and the minute offsets of seeded order changes.
     */
    private final LocalDateTime startTime = LocalDateTime.now();
    /**
     * Used only for the verification codes.
     */
    private final Random random = new SecureRandom();
    private HttpServer server;

    private String fileUrl;
    private int latestVersion;
    private String latestApkUrl;
    private JSONArray titles;
    private final List<JSONObject> doctors = new ArrayList<>();   // output keys + dep_id
    private final List<Slot> slots = new ArrayList<>();
    private final List<Patient> patients = new ArrayList<>();
    private final Map<String, String> records = new LinkedHashMap<>(); // record_id -> patient name
    private final List<Report> reports = new ArrayList<>();
    private final List<JSONObject> tips = new ArrayList<>();      // output shape, newest first
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, String> lastCodes = new HashMap<>(); // phone -> last SMS code
    private final List<String> advice = new ArrayList<>();
    /**
     * Each login takes the next number; session ids are never checked afterwards.
     */
    private int nextSession = 1001;

    private MedServerStub(Path base) { this.base = base; }

    // ---------------------------------------------------------------- public API

    public static MedServerStub start(int port) throws IOException {
        MedServerStub s = new MedServerStub(Paths.get(System.getProperty("medserver.dir", "stubs/server/medserver")));
        try {
            // JSON errors in the seed are rethrown as IOException, so start reports only one kind
            // of failure.
            s.load();
        } catch (JSONException e) {
            throw new IOException("bad data.json: " + e.getMessage(), e);
        }
        // Bound to loopback only; port 0 asks the system for a free port, which port() then
        // reports.
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context catches every path, and handle decides between the API, files and 404.
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The last verification code the "SMS gateway" sent to this phone, or null. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    public static void main(String[] args) throws Exception {
        MedServerStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MedServerStub listening on 127.0.0.1:" + s.port());
        // Joins its own thread, which never ends, so main keeps running until the process is
        // killed.
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed data

    private void load() throws IOException, JSONException {
        // Order matters: doctors load before schedules because each slot takes its dep_id from its
        // doctor, and schedules load before orders because each order looks up its slot.
        JSONObject d = new JSONObject(new String(Files.readAllBytes(base.resolve("data.json")), StandardCharsets.UTF_8));
        LocalDate today = startTime.toLocalDate();
        fileUrl = d.getString("file_url_base");
        JSONObject v = d.getJSONObject("latest_version");
        latestVersion = v.getInt("version_code");
        latestApkUrl = fileUrl + v.getString("apk");
        titles = d.getJSONArray("doc_titles");
        for (JSONObject o : list(d, "doctors")) {
            o.put("picture_url", fileUrl + o.remove("picture"));
            doctors.add(o);
        }
        for (JSONObject o : list(d, "schedules")) {
            Slot s = new Slot();
            s.docId = o.getInt("doc_id");
            s.depId = doctor(s.docId).getInt("dep_id");
            // day is an offset from the start date: 0 means today and -1 yesterday.
            s.date = today.plusDays(o.getInt("day"));
            s.period = o.getInt("period_type");
            s.max = o.getInt("max_pat_num");
            s.reserved = o.getInt("reserved");
            s.expert = o.getInt("expert");
            slots.add(s);
        }
        // Sorted by date, then period, then doctor; the schedule queries return slots in this
        // order.
        slots.sort(Comparator.comparing((Slot s) -> s.date).thenComparingInt(s -> s.period).thenComparingInt(s -> s.docId));
        for (JSONObject o : list(d, "patients")) {
            Patient p = new Patient();
            p.id = o.getInt("pat_id");
            p.password = o.getString("login_password");
            // Only PROFILE keys are kept from a seeded patient; any other keys are dropped.
            for (String k : PROFILE) p.profile.put(k, norm(k, o.opt(k)));
            patients.add(p);
        }
        for (JSONObject o : list(d, "records")) records.put(o.getString("record_id"), o.getString("name"));
        for (JSONObject o : list(d, "lab_reports")) {
            Report r = new Report();
            r.id = o.getInt("id");
            r.recordId = o.getString("record_id");
            r.status = o.getInt("status");
            r.date = today.plusDays(o.getInt("day"));
            r.url = fileUrl + o.getString("page");
            reports.add(r);
        }
        for (JSONObject o : list(d, "health_tips")) {
            JSONObject t = new JSONObject();
            t.put("id", o.getInt("id"));
            t.put("title", o.getString("title"));
            t.put("pic_url", fileUrl + o.getString("pic"));
            t.put("content", o.getString("content"));
            t.put("url", fileUrl + o.getString("page"));
            // The ISO date comes first, so comparing the text orders tips by time, given
            // zero-padded seed times.
            t.put("date", today.plusDays(o.getInt("day")) + " " + o.getString("time"));
            tips.add(t);
        }
        // Newest first; get_all_health_tip depends on this order for its cutoff and max count.
        tips.sort(Comparator.comparing((JSONObject t) -> t.optString("date")).reversed());
        for (JSONObject o : list(d, "orders")) {
            Order r = new Order();
            r.id = o.getInt("order_id");
            r.patId = o.getInt("pat_id");
            r.status = o.getInt("status");
            // A seeded order must match a scheduled slot, or slot throws Fail and loading stops.
            r.slot = slot(o.getInt("doc_id"), today.plusDays(o.getInt("day")).format(DAY), o.getInt("period_type"));
            r.changed = startTime.plusMinutes(o.getInt("changed_min"));
            orders.add(r);
        }
    }

    private static List<JSONObject> list(JSONObject d, String key) throws JSONException {
        JSONArray a = d.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Only the path is read, so the host of a proxy-style absolute URI makes no
            // difference.
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && API_PATH.equals(path)) {
                byte[] out = api(readAll(ex.getRequestBody())).getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "application/json; charset=utf-8", out);
            } else if ("GET".equals(method) && path != null && path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                Path f = base.resolve("files").resolve(name);
                // The pattern rules out slashes, and a leading dot is refused, so only plain files
                // directly in the files folder are ever served.
                boolean found = name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") && Files.isRegularFile(f);
                System.out.println("[medserver] GET /files/" + name + " -> " + (found ? 200 : 404));
                if (found) {
                    send(ex, 200, contentType(name), Files.readAllBytes(f));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            // The exchange is closed in finally, even when sending fails.
            ex.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange takes -1 as "no body"; passing 0 would mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses one API request and builds the {"success", "result"} reply. */
    private String api(String body) {
        // These defaults are what gets logged when the body is not valid JSON.
        String sub = "?";
        boolean ok = false;
        Object result = null;
        String why = "";
        try {
            JSONObject q = new JSONObject(body);
            sub = q.optString("sub", "?");
            // Operations run one at a time under this lock, which also guards the state that
            // lastCode reads from other threads.
            synchronized (this) {
                result = call(sub, q);
            }
            ok = true;
        } catch (Fail e) {
            why = " (" + e.getMessage() + ")";
        } catch (Exception e) { // bad JSON, wrong value types, ...
            why = " (" + e + ")";
        }
        System.out.println("[medserver] " + sub + " -> " + ok + why);
        try {
            JSONObject reply = new JSONObject();
            reply.put("success", ok);
            // Failures and operations that return null both reply with an empty object as result.
            reply.put("result", ok && result != null ? result : new JSONObject());
            return reply.toString();
        } catch (JSONException e) {
            return "{\"success\":false}";
        }
    }

    // ---------------------------------------------------------------- operations

    private Object call(String sub, JSONObject q) throws JSONException {
        // Returns a JSONObject, a JSONArray or null; a Fail means success false.
        switch (sub) {
            case "login": {
                Patient p = patientByLogin(str(q, "login_id"));
                // An unknown login and a wrong password fail the same way.
                if (p == null || !p.password.equals(str(q, "login_password"))) throw new Fail("wrong login_id or password");
                return obj("pat_id", p.id, "session_id", nextSession++, "record_id", p.get("record_id"), "name", p.get("name"));
            }
            case "get_guest_lab_report": {
                String rid = str(q, "record_id");
                String name = records.get(rid);
                if (name == null) throw new Fail("unknown record " + rid);
                Patient holder = null;
                // Matches the record to a registered patient; an empty record id never matches,
                // and the last match wins.
                for (Patient p : patients) if (!rid.isEmpty() && rid.equals(p.get("record_id"))) holder = p;
                return obj("pat_name", name, "login_id", holder == null ? "" : holder.get("login_id"));
            }
            case "find_login_id":
                // Answers found false rather than failing when the login is unknown.
                return obj("found", patientByLogin(str(q, "login_id")) != null);
            case "get_verification": {
                String phone = str(q, "phone");
                // With no phone given, the code goes to the phone stored for login_id.
                if (phone.isEmpty()) {
                    Patient p = patientByLogin(str(q, "login_id"));
                    if (p == null) throw new Fail("unknown login_id");
                    phone = p.get("phone");
                }
                if (phone.isEmpty()) throw new Fail("no phone");
                // nextInt(9000) gives 0 to 8999, so the code runs from 1000 to 9999.
                String code = String.valueOf(1000 + random.nextInt(9000));
                // Only the latest code per phone is kept, so any earlier code stops matching.
                lastCodes.put(phone, code);
                System.out.println("SMS to " + phone + ": your verification code is " + code);
                return null;
            }
            case "register": {
                String login = str(q, "login_id");
                if (login.isEmpty() || patientByLogin(login) != null) throw new Fail("login_id taken or empty");
                if (str(q, "login_password").isEmpty()) throw new Fail("empty password");
                // The code is checked against the phone given in this request.
                checkCode(str(q, "phone"), q);
                Patient p = new Patient();
                // New id is the largest so far plus one: ids 1 and 3 give 4, and an empty list
                // gives 1.
                for (Patient o : patients) p.id = Math.max(p.id, o.id);
                p.id++;
                p.password = str(q, "login_password");
                for (String k : PROFILE) p.profile.put(k, norm(k, q.opt(k)));
                patients.add(p);
                return obj("pat_id", p.id);
            }
            case "reset_pass": {
                Patient p = patientByLogin(str(q, "login_id"));
                if (p == null) throw new Fail("unknown login_id");
                // The code must have been sent to the phone stored on the account.
                checkCode(p.get("phone"), q);
                p.password = nonEmpty(q, "new_password");
                return null;
            }
            case "query":
                // Returns a fresh copy of the stored profile.
                return new JSONObject(patient(q).profile.toString());
            case "update_profile": {
                // A wrong password fails before any field changes.
                Patient p = patientWithPassword(q, "login_password");
                // login_id never changes, and keys missing from the request keep their stored
                // values.
                for (String k : PROFILE) if (!k.equals("login_id") && q.has(k)) p.profile.put(k, norm(k, q.opt(k)));
                return null;
            }
            case "update_pass": {
                Patient p = patientWithPassword(q, "login_password");
                p.password = nonEmpty(q, "new_password");
                return null;
            }
            case "update_pat_record":
                patient(q).profile.put("record_id", str(q, "record_id"));
                return null;
            case "get_labreport": {
                String rid = patient(q).get("record_id");
                // With no status given, the default -1 matches every status.
                int status = num(q, "status", -1);
                List<Report> found = new ArrayList<>();
                for (Report r : reports) if (!rid.isEmpty() && r.recordId.equals(rid) && (status < 0 || r.status == status)) found.add(r);
                // No match answers an object with count 0 instead of an empty array.
                if (found.isEmpty()) return obj("count", 0);
                // Newest report first.
                found.sort(Comparator.comparing((Report r) -> r.date).reversed());
                JSONArray a = new JSONArray();
                for (Report r : found) a.put(obj("id", r.id, "status", r.status, "url", r.url, "date", r.date.format(DAY)));
                return a;
            }
            case "update_report_status": {
                int id = num(q, "report_id", null);
                // The new status is read before it is assigned, so a missing status fails and
                // leaves the report unchanged.
                for (Report r : reports) if (r.id == id) { r.status = num(q, "status", null); return null; }
                throw new Fail("unknown report " + id);
            }
            case "get_all_health_tip": {
                // A max of 0 or less means no limit.
                int max = num(q, "max_num", 0);
                String after = str(q, "outdated_date").trim();
                JSONArray a = new JSONArray();
                for (JSONObject t : tips) {
                    if (max > 0 && a.length() >= max) break;
                    // Tips come newest first; a tip is taken when its date text sorts after
                    // outdated_date, and a blank cutoff takes every tip until max is reached.
                    if (after.isEmpty() || t.getString("date").compareTo(after) > 0) a.put(new JSONObject(t.toString()));
                }
                return a;
            }
            case "get_latest_version":
                // Fails unless the latest version code is above the one sent; a missing
                // version_code counts as 0.
                if (latestVersion <= num(q, "version_code", 0)) throw new Fail("no newer version");
                return obj("url", latestApkUrl);
            case "submit_user_advice": {
                String text = str(q, "advice").trim();
                if (text.isEmpty()) throw new Fail("empty advice");
                String line = "advice from pat " + str(q, "pat_id") + " (" + str(q, "contact_info") + "): " + text;
                advice.add(line);
                System.out.println("[medserver] " + line);
                return null;
            }
            case "query_updated_order": {
                int pat = num(q, "pat_id", null);
                // hours may be fractional: "1.5" becomes 90 minutes, and an order counts when it
                // changed at or after that moment.
                LocalDateTime since = LocalDateTime.now().minusMinutes(hoursInMinutes(q));
                JSONArray a = new JSONArray();
                for (Order o : orders) {
                    if (o.patId == pat && !o.changed.isBefore(since)) a.put(obj("order_id", o.id, "arrange_status", o.status));
                }
                return a;
            }
            case "query_current_order": {
                int pat = num(q, "pat_id", null);
                // Only the day of the window start counts, so every order from that day onward is
                // listed, sorted by date and period.
                LocalDate since = LocalDateTime.now().minusMinutes(hoursInMinutes(q)).toLocalDate();
                List<Order> found = new ArrayList<>();
                for (Order o : orders) if (o.patId == pat && !o.slot.date.isBefore(since)) found.add(o);
                found.sort(Comparator.comparing((Order o) -> o.slot.date).thenComparingInt(o -> o.slot.period));
                JSONArray a = new JSONArray();
                for (Order o : found) {
                    a.put(obj("order_id", o.id, "arrange_status", o.status, "doc_id", o.slot.docId,
                            "period_type", o.slot.period, "sch_date", o.slot.date.format(DAY)));
                }
                return a;
            }
            case "cancel_order": {
                int id = num(q, "order_id", null);
                for (Order o : orders) {
                    if (o.id != id) continue;
                    // Cancelling an order twice fails.
                    if (o.status == 4) throw new Fail("order " + id + " already cancelled");
                    o.status = 4;
                    o.changed = LocalDateTime.now();
                    // reserved never drops below 0.
                    o.slot.reserved = Math.max(0, o.slot.reserved - 1);
                    return null;
                }
                throw new Fail("unknown order " + id);
            }
            case "idname":
                if (!"doc_title".equals(str(q, "table"))) throw new Fail("unknown table");
                return new JSONArray(titles.toString());
            case "query_doc": {
                int dep = num(q, "dep_id", null);
                JSONArray a = new JSONArray();
                for (JSONObject d : doctors) {
                    if (d.getInt("dep_id") != dep) continue;
                    // Copies each doctor and removes the internal dep_id before replying.
                    JSONObject o = new JSONObject(d.toString());
                    o.remove("dep_id");
                    a.put(o);
                }
                return a;
            }
            case "query_schedule": {
                int dep = num(q, "dep_id", null);
                JSONArray a = new JSONArray();
                // The slots are already sorted, so results come in date, period and doctor order.
                for (Slot s : slots) if (s.depId == dep) a.put(slotJson(s, true));
                return a;
            }
            case "query_schedule_doc": {
                int doc = num(q, "doc_id", null);
                JSONArray a = new JSONArray();
                for (Slot s : slots) if (s.docId == doc) a.put(slotJson(s, true));
                return a;
            }
            case "query_schedule_dep_time": {
                int dep = num(q, "dep_id", null), period = num(q, "period_type", null);
                String date = str(q, "sch_date");
                JSONArray a = new JSONArray();
                for (Slot s : slots) {
                    // Matched on department, period and exact date text.
                    if (s.depId == dep && s.period == period && s.date.format(DAY).equals(date)) a.put(slotJson(s, false));
                }
                return a;
            }
            case "add_order": {
                Patient p = patient(q);
                Slot s = slot(num(q, "doc_id", null), str(q, "sch_date"), num(q, "period_type", null));
                // Refused once reserved reaches max.
                if (s.reserved >= s.max) throw new Fail("slot full");
                Order o = new Order();
                // Order ids are the largest so far plus one, as in register.
                for (Order other : orders) o.id = Math.max(o.id, other.id);
                o.id++;
                o.patId = p.id;
                o.status = 0;
                o.slot = s;
                o.changed = LocalDateTime.now();
                s.reserved++;
                orders.add(o);
                return obj("order_id", o.id);
            }
            default:
                throw new Fail("unknown sub");
        }
    }

    // ---------------------------------------------------------------- helpers

    private Patient patientByLogin(String login) {
        // An empty login never matches, even a patient whose stored login_id is empty.
        for (Patient p : patients) if (!login.isEmpty() && login.equals(p.get("login_id"))) return p;
        return null;
    }

    private Patient patient(JSONObject q) {
        // A missing pat_id fails here, since num gets no default.
        int id = num(q, "pat_id", null);
        for (Patient p : patients) if (p.id == id) return p;
        throw new Fail("unknown pat_id " + id);
    }

    private Patient patientWithPassword(JSONObject q, String key) {
        Patient p = patient(q);
        if (!p.password.equals(str(q, key))) throw new Fail("wrong password");
        return p;
    }

    private void checkCode(String phone, JSONObject q) {
        String code = lastCodes.get(phone);
        // The code sent is trimmed before comparing; if no code was ever sent to this phone the
        // check fails.
        if (code == null || !code.equals(str(q, "verify_code").trim())) throw new Fail("wrong verification code for " + phone);
    }

    private JSONObject doctor(int docId) throws JSONException {
        for (JSONObject d : doctors) if (d.getInt("doc_id") == docId) return d;
        // Throws JSONException rather than Fail because it runs while loading, where start turns
        // it into an IOException.
        throw new JSONException("unknown doc_id " + docId);
    }

    private Slot slot(int docId, String date, int period) {
        // The date is compared as yyyy-MM-dd text; with no matching slot, the request fails.
        for (Slot s : slots) if (s.docId == docId && s.period == period && s.date.format(DAY).equals(date)) return s;
        throw new Fail("no schedule for doctor " + docId + " on " + date + " period " + period);
    }

    private static JSONObject slotJson(Slot s, boolean withDate) throws JSONException {
        // withDate is false only for query_schedule_dep_time, where the caller already sent the
        // date and period.
        JSONObject o = obj("doc_id", s.docId, "max_pat_num", s.max, "reserved", s.reserved, "expert", s.expert);
        if (withDate) {
            o.put("sch_date", s.date.format(DAY));
            o.put("period_type", s.period);
        }
        return o;
    }

    private static long hoursInMinutes(JSONObject q) {
        String h = str(q, "hours").trim();
        try {
            // Rounded to whole minutes: "0.01" hours is 0.6 minutes, which rounds to 1.
            return Math.round(Double.parseDouble(h) * 60);
        } catch (NumberFormatException e) {
            throw new Fail("bad hours '" + h + "'");
        }
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        // Keys sit at even positions and values at odd ones; each key must be a String.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** A request value as text; "" when missing or null. Numbers arrive as their text. */
    private static String str(JSONObject q, String key) {
        Object v = q.opt(key);
        if (v == null || v == JSONObject.NULL) return "";
        // Whole numbers lose their decimal part, so 3.0 gives "3", while 3.5 stays "3.5".
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue()) return String.valueOf(((Number) v).longValue());
        return String.valueOf(v);
    }

    /** A request value as int (accepts 3 or "3"); def when missing/empty, or Fail when def is null. */
    private static int num(JSONObject q, String key, Integer def) {
        String s = str(q, key).trim();
        if (s.isEmpty()) {
            if (def == null) throw new Fail("missing " + key);
            return def;
        }
        try {
            // Casting truncates: "3.7" gives 3.
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Fail("bad " + key + " '" + s + "'");
        }
    }

    private static String nonEmpty(JSONObject q, String key) {
        String s = str(q, key);
        if (s.isEmpty()) throw new Fail("empty " + key);
        return s;
    }

    /** Stored profile value: sex/id_type/pat_type as int when numeric, everything else as text. */
    private static Object norm(String key, Object v) {
        // A null or JSON null value is stored as "".
        String s = (v == null || v == JSONObject.NULL) ? "" : String.valueOf(v);
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue()) s = String.valueOf(((Number) v).longValue());
        if (key.equals("sex") || key.equals("id_type") || key.equals("pat_type")) {
            try {
                // For example, sex "2" becomes 2, and a blank value becomes 0.
                return s.trim().isEmpty() ? 0 : Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // Text that is not a number becomes 0 for sex, while id_type and pat_type keep it
                // as text.
                return key.equals("sex") ? 0 : s;
            }
        }
        return s;
    }
}
