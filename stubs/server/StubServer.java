// Stand-in for every server the app calls: its API and portal, bus tracking, the MyGuardian server, the weather service, Google's Directions and Places web services.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server on 127.0.0.1. State lives in memory, seeded from stubs/server/data.json (read from the working
 * directory, the repo root; "{day+N}" there is the date N days from the start, "{base}" this server's address);
 * every reply is computed from that state and the request, and what is posted changes it.
 */
public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final JsonObject db;
    private final long started = System.currentTimeMillis();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> seenByNumber = new HashMap<>();
    private int nextId = 1;

    private StubServer(int port) throws IOException {
        Matcher day = Pattern.compile("\\{day([+-]\\d+)}").matcher(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        StringBuffer data = new StringBuffer();
        while (day.find()) day.appendReplacement(data, date("yyyy-MM-dd", Integer.parseInt(day.group(1))));
        db = JsonParser.parseString(day.appendTail(data).toString()).getAsJsonObject();
        for (String k : new String[]{"enquiries", "attendance", "issues", "trips"}) db.add(k, new JsonArray());
        String today = date("yyyy-MM-dd", 0);
        for (JsonObject room : list(db, "rooms")) {
            room.addProperty("exam_date", today);
            for (JsonObject exam : list(room, "room_exams")) {
                exam.addProperty("start_time", today + " " + s(exam, "start"));
                exam.addProperty("end_time", today + " " + s(exam, "end"));
                for (JsonObject st : list(exam, "students")) st.addProperty("attendance_status", "0");
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                synchronized (this) { handle(ex); }
            } catch (Exception e) {
                e.printStackTrace();
                try { send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    public static StubServer start(int port) throws IOException { return new StubServer(port); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://127.0.0.1:" + s.port() + " (-Dvws.server=http://127.0.0.1:" + s.port() + ")");
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (post && (type == null || type.startsWith("application/x-www-form-urlencoded"))) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");

        if (p.equals("/portal/login") && post) { login(ex, q, base); return; }
        if (p.equals("/portal/logout")) {
            sessions.remove(cookie(ex));
            ex.getResponseHeaders().add("Set-Cookie", "VWSSESSION=; Path=/; Max-Age=0");
            redirect(ex, base + "/portal/");
            return;
        }
        if (p.equals("/portal") || p.startsWith("/portal/")) { portal(ex, p, null); return; }
        for (String site : new String[]{"/market", "/gallery", "/web"}) {
            if (p.equals(site) || p.startsWith(site + "/")) { html(ex, 200, site.substring(1), sitePage(site, p)); return; }
        }
        if (p.startsWith("/images/")) { send(ex, 200, "image/png", png(p.substring(8))); return; }
        // None of these endpoints checks a key parameter. Google's web services answer
        // REQUEST_DENIED to a request without a valid key.
        if (p.startsWith("/maps/api/")) { json(ex, 200, maps(p.substring(10), q), base); return; }
        if (p.startsWith("/guardian/")) { json(ex, 200, guardian(p.substring(10), q), base); return; }
        if (p.startsWith("/api/vehicles/")) { json(ex, 200, o("data", vehicles(p.substring(14))), base); return; }
        switch (p) {
            case "/api/events": {
                JsonArray out = new JsonArray();
                for (JsonObject e : list(db, "events")) if ("1".equals(s(e, "status"))) out.add(e);
                json(ex, 200, out, base);
                return;
            }
            case "/api/apply": {
                JsonArray all = db.getAsJsonArray("enquiries");
                if (!post) { json(ex, 200, all, base); return; }
                JsonObject e = pick(q, "name", "email", "mobile", "course", "any_query");
                e.addProperty("created_at", date("yyyy-MM-dd HH:mm:ss", 0));
                all.add(e);
                text(ex, 200, "Thank you " + q.get("name") + ", your enquiry about " + q.get("course") + " is number " + all.size() + ".");
                return;
            }
            case "/api/config": json(ex, 200, config(user(q.get("username"))), base); return;
            case "/api/card": {
                JsonObject u = user(q.get("username"));
                if (u == null) json(ex, 404, o("error", "No user " + q.get("username")), base);
                else json(ex, 200, card(u), base);
                return;
            }
            case "/api/notifications": {
                JsonObject u = user(q.get("username"));
                if (post && q.containsKey("token")) {
                    if (u != null) { u.addProperty("push_token", q.get("token")); u.addProperty("push_type", q.get("type")); }
                    text(ex, u == null ? 404 : 200, u == null ? "No user " + q.get("username") : "Token registered for " + s(u, "username"));
                    return;
                }
                List<JsonObject> n = list(db, "notifications");
                n.sort((a, b) -> s(b, "created_at").compareTo(s(a, "created_at")));
                JsonObject reply = o("data", n);
                if (u != null) { reply.addProperty("token", s(u, "push_token")); reply.addProperty("type", s(u, "push_type")); }
                json(ex, 200, reply, base);
                return;
            }
            case "/api/issue": json(ex, 200, issue(q.get("barcode"), q.get("cardnumber")), base); return;
            case "/api/attendance": text(ex, 200, attendance(q)); return;
            case "/api/today": json(ex, 200, today(q.get("username")), base); return;
            case "/api/exams": json(ex, 200, exams(q.get("username")), base); return;
            case "/api/exams/submit": json(ex, 200, submitExams(new String(body, StandardCharsets.UTF_8)), base); return;
            case "/api/weather": json(ex, 200, weather(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))), base); return;
            case "/api/routes": json(ex, 200, routes(), base); return;
            default: text(ex, 404, "Not found: " + p);
        }
    }

    // ---- portal ----

    private void login(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        JsonObject u = user(q.get("username"));
        if (u == null || !s(u, "password").equals(q.get("password"))) { portal(ex, "/portal/", "Wrong username or password."); return; }
        String token = UUID.randomUUID().toString();
        sessions.put(token, s(u, "username"));
        ex.getResponseHeaders().add("Set-Cookie", "VWSSESSION=" + token + "; Path=/");
        redirect(ex, base + "/portal/home.php");
    }

    private void portal(HttpExchange ex, String p, String error) throws IOException {
        JsonObject u = user(sessions.get(cookie(ex)));
        if (u == null) {
            html(ex, 200, "Portal login", "<script>var vwsSession = \"0\";</script><h1>Portal login</h1>" + (error == null ? "" : "<p>" + error + "</p>")
                    + "<form method=\"post\" action=\"/portal/login\"><input id=\"username\" name=\"username\" placeholder=\"Username\">"
                    + "<input id=\"password\" name=\"password\" type=\"password\" placeholder=\"Password\"><button id=\"submit_button\" type=\"submit\">Login</button></form>");
            return;
        }
        String page = p.substring(p.lastIndexOf('/') + 1);
        if (page.isEmpty() || page.equals("portal") || page.equals("indexm.php")) {
            redirect(ex, "http://" + ex.getRequestHeaders().getFirst("Host") + "/portal/home.php");
            return;
        }
        String name = s(u, "username");
        boolean staff = "staff".equals(s(u, "type"));
        StringBuilder b = new StringBuilder("<script>var vwsSession = \"" + (staff ? "11&" : "10&") + name
                + (staff && u.has("attendance") && u.get("attendance").getAsBoolean() ? "&1" : "") + "\";</script>");
        if (page.equals("home.php")) {
            b.append("<h1>Welcome ").append(fullName(u)).append("</h1><p>").append(s(u, "designation")).append("</p><ul>")
                    .append("<li><a href=\"can.php\">My details</a></li><li><a href=\"library.php\">Library</a></li>")
                    .append("<li><a href=\"attendance.php\">Attendance</a></li><li><a href=\"logout\">Logout</a></li></ul>");
        } else if (page.equals("can.php")) {
            b.append("<h1>My details</h1><p>").append(fullName(u)).append(", ").append(s(u, "designation")).append(", batch ")
                    .append(s(u, "batch_id")).append(", valid up to ").append(s(u, "validity")).append("</p>");
        } else if (page.equals("library.php")) {
            b.append("<h1>Library</h1><ul>");
            for (JsonObject i : list(db, "issues")) if (s(i, "cardnumber").equals(name)) b.append("<li>").append(s(i, "name")).append(", due ").append(s(i, "dueDate")).append("</li>");
            b.append("</ul>");
        } else if (page.equals("attendance.php")) {
            b.append("<h1>Attendance</h1><ul>");
            for (JsonObject a : list(db, "attendance")) if (s(a, "employee_number").equals(name)) b.append("<li>").append(s(a, "time")).append(" (").append(s(a, "distance_m")).append(" m from campus)</li>");
            b.append("</ul>");
        } else {
            html(ex, 404, "Not found", b + "<h1>Not found</h1>");
            return;
        }
        html(ex, 200, "Portal", b.toString());
    }

    private String sitePage(String site, String p) {
        StringBuilder b = new StringBuilder("<h1>" + site.substring(1, 2).toUpperCase() + site.substring(2) + "</h1><p>" + p + "</p>");
        if (site.equals("/gallery")) for (JsonObject e : list(db, "events")) {
            if (("5".equals(s(e, "type")) || "6".equals(s(e, "type"))) && "1".equals(s(e, "status"))) b.append("<img src=\"/images/").append(s(e, "type")).append('/').append(s(e, "image")).append("\" alt=\"").append(s(e, "title")).append("\">");
        }
        return b.toString();
    }

    // ---- API ----

    private JsonObject config(JsonObject u) {
        JsonObject c = db.getAsJsonObject("config").deepCopy();
        JsonObject campus = db.getAsJsonObject("campus");
        c.addProperty("institute_latitude", s(campus, "lat"));
        c.addProperty("institute_longitude", s(campus, "lng"));
        if (u != null) {
            JsonObject card = card(u);
            for (String k : new String[]{"batch_id", "transport_allocation_status", "status"}) c.add(k, card.get(k));
            if (!"staff".equals(s(u, "type"))) c.addProperty("emp_attendance_module", "0");
            if (s(u, "stop").isEmpty()) c.addProperty("transport_module", "0");
        }
        return c;
    }

    private JsonObject card(JsonObject u) {
        JsonObject stop = find(db, "stops", "id", s(u, "stop"));
        JsonObject c = pick(u, "first_name", "middle_name", "last_name", "batch_id", "validity", "status");
        c.addProperty("photo_data", Base64.getEncoder().encodeToString(png(s(u, "username"))));
        c.addProperty("transport_allocation_status", stop == null ? "0" : "1");
        c.add("transport_data", o("destination", stop == null ? "" : s(stop, "name"), "designation", stop == null ? "" : s(u, "designation"),
                "mobile", stop == null ? "" : s(u, "mobile"), "transport_validity", stop == null ? "" : s(u, "validity")));
        return c;
    }

    private JsonObject issue(String barcode, String cardnumber) {
        JsonObject u = user(cardnumber);
        JsonObject book = find(db, "books", "barcode", barcode);
        if (u == null) return o("error", true, "reason", "Unknown card number " + cardnumber);
        if (book == null) return o("error", true, "reason", "No book with barcode " + barcode);
        JsonObject held = find(db, "issues", "barcode", barcode);
        if (held != null) {
            JsonObject r = held.deepCopy();
            r.addProperty("error", true);
            r.addProperty("reason", "Already issued to " + s(held, "issuedTo"));
            return r;
        }
        JsonObject r = o("error", false, "reason", "Book issued", "name", s(book, "name"), "issueDate", date("dd MMM yyyy", 0),
                "dueDate", date("dd MMM yyyy", 14), "issuedTo", fullName(u), "userPhoto", Base64.getEncoder().encodeToString(png(s(u, "username"))),
                "barcode", barcode, "cardnumber", s(u, "username"));
        db.getAsJsonArray("issues").add(r);
        return r;
    }

    private String attendance(Map<String, String> q) {
        String code = q.get("employee_number");
        JsonObject u = user(code);
        if (u == null || !"staff".equals(s(u, "type"))) return "No staff member with code " + code + "; attendance not marked.";
        String[] loc = q.get("location").split("&");
        Map<String, String> extra = form(q.get("location").substring(loc[0].length() + loc[1].length() + 2));
        double lat = Double.parseDouble(loc[0]), lng = Double.parseDouble(loc[1]);
        JsonObject campus = db.getAsJsonObject("campus");
        long metres = Math.round(distance(lat, lng, d(campus, "lat"), d(campus, "lng")));
        String today = date("yyyy-MM-dd", 0);
        int marked = 1;
        for (JsonObject a : list(db, "attendance")) if (s(a, "employee_number").equals(s(u, "username")) && s(a, "time").startsWith(today)) marked++;
        JsonObject rec = o("employee_number", s(u, "username"), "latitude", lat, "longitude", lng, "accuracy", extra.get("acc"),
                "device_time", extra.get("time"), "provider", extra.get("pro"), "isMock", extra.get("isMock"), "outside", extra.get("outside"),
                "photo_bytes", q.containsKey("mydata") ? Base64.getMimeDecoder().decode(q.get("mydata")).length : 0,
                "app_version", q.get("app_version"), "time", date("yyyy-MM-dd HH:mm:ss", 0), "distance_m", metres, "count_today", marked);
        db.getAsJsonArray("attendance").add(rec);
        return (marked == 1 ? "Check-in" : "Check-out") + " marked for " + fullName(u) + " (" + s(rec, "employee_number") + ") at " + s(rec, "time")
                + ", " + metres + " m from " + s(campus, "name") + ("Yes".equals(extra.get("outside")) ? ", outside the campus" : "")
                + ". Entry " + marked + " today." + ("0".equals(s(rec, "photo_bytes")) ? " No photo received." : "");
    }

    private JsonObject today(String username) {
        JsonObject u = user(username);
        String name = u == null ? "" : s(u, "username");
        String day = String.valueOf((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        JsonArray lectures = new JsonArray();
        for (JsonObject l : list(db, "lectures")) if (s(l, "staff").equals(name) && s(l, "days").contains(day)) lectures.add(pick(l, "subject_name", "name", "code"));
        List<String> times = new ArrayList<>();
        for (JsonObject a : list(db, "attendance")) if (s(a, "employee_number").equals(name)) times.add(s(a, "time"));
        String todayDate = date("yyyy-MM-dd", 0);
        int n = 0;
        for (String t : times) if (t.startsWith(todayDate)) n++;
        return o("status", u == null ? "0" : "1", "lecture_status", lectures.size() > 0 ? "1" : "0",
                "previous_time", times.size() > 1 ? times.get(times.size() - 2) : "No earlier attendance",
                "is_morning", n == 1, "is_evening", n > 1, "lectures", lectures);
    }

    private JsonObject exams(String username) {
        JsonArray rooms = new JsonArray();
        for (JsonObject room : list(db, "rooms")) {
            boolean mine = false;
            for (JsonElement i : room.getAsJsonArray("invigilators")) mine |= i.getAsString().equalsIgnoreCase(username);
            if (!mine) continue;
            JsonObject r = pick(room, "exam_date", "room_detail_id", "room_name");
            JsonArray exams = new JsonArray();
            for (JsonObject e : list(room, "room_exams")) {
                JsonObject x = pick(e, "exam_id", "exam_group_id", "exam_group_name", "subject_id", "name", "code", "start_time", "end_time");
                x.addProperty("room_detail_id", s(room, "room_detail_id"));
                JsonArray seats = new JsonArray();
                for (JsonObject st : list(e, "students")) {
                    JsonObject seat = st.deepCopy();
                    seat.addProperty("exam_id", s(e, "exam_id"));
                    seat.addProperty("room_detail_id", s(room, "room_detail_id"));
                    seats.add(seat);
                }
                x.add("student_exam_seatings", seats);
                exams.add(x);
            }
            r.add("room_exams", exams);
            rooms.add(r);
        }
        return o("status", rooms.size() > 0 ? "1" : "0", "data", rooms);
    }

    private JsonObject submitExams(String body) {
        int updated = 0;
        for (JsonElement el : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject in = el.getAsJsonObject();
            for (JsonObject room : list(db, "rooms")) for (JsonObject e : list(room, "room_exams")) for (JsonObject st : list(e, "students")) {
                if (s(st, "id").equals(s(in, "id")) && s(e, "exam_id").equals(s(in, "exam_id"))) {
                    st.addProperty("attendance_status", s(in, "attendance_status"));
                    st.addProperty("is_allowed", s(in, "is_allowed"));
                    updated++;
                }
            }
        }
        return o("status", "1", "updated", updated);
    }

    private JsonObject weather(double lat, double lng) {
        Calendar now = Calendar.getInstance();
        double hour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0;
        double mean = 31 - 0.45 * Math.abs(lat) - 4 * Math.cos(2 * Math.PI * (now.get(Calendar.DAY_OF_YEAR) - 15) / 365.0) * Math.signum(lat);
        long temp = Math.round(mean + 5 * Math.sin(2 * Math.PI * (hour - 9) / 24));
        String[] kinds = {"Clear sky", "Sunny", "Partly cloudy", "Light rain"};
        String kind = kinds[(int) Math.floorMod((long) Math.floor(lat * 7 + lng * 3) + now.get(Calendar.DAY_OF_YEAR), 4L)];
        JsonObject near = nearest(lat, lng).get(0);
        String place = distance(lat, lng, d(near, "lat"), d(near, "lng")) < 20000 ? s(near, "name") : String.format(Locale.US, "%.2f, %.2f", lat, lng);
        return o("weather", kind, "temp", String.valueOf(temp), "temp_min", String.valueOf(Math.round(mean - 5)), "temp_max", String.valueOf(Math.round(mean + 5)),
                "name", place, "date", date("dd MMM yyyy", 0), "desc", kind.toLowerCase(Locale.ENGLISH) + " around " + temp + "\u00B0C",
                "android_url", "{base}/web/weather", "query", "?lat=latituded&lon=longituded");
    }

    // ---- buses: each vehicle goes campus -> stops -> destination and back, at 30 km/h from the server's start ----

    private JsonObject routes() {
        JsonObject campus = db.getAsJsonObject("campus");
        JsonArray data = new JsonArray();
        for (JsonObject r : list(db, "routes")) {
            JsonArray vs = new JsonArray();
            for (JsonObject v : vehicles(s(r, "route_id"))) { v.remove("main_route_id"); vs.add(v); }
            data.add(o("route_id", s(r, "route_id"), "destination", s(r, "destination"), "destination_position", s(r, "lat") + "&" + s(r, "lng"), "main_route_id", "0", "vehicles", vs));
        }
        for (JsonObject st : list(db, "stops")) {
            List<String> on = new ArrayList<>();
            for (JsonObject r : list(db, "routes")) for (JsonElement id : r.getAsJsonArray("stops")) if (id.getAsString().equals(s(st, "id"))) on.add(s(r, "route_id"));
            data.add(o("route_id", s(st, "id"), "destination", s(st, "name"), "destination_position", s(st, "lat") + "&" + s(st, "lng"), "main_route_id", String.join(",", on), "vehicles", new JsonArray()));
        }
        return o("source_position", s(campus, "lat") + "&" + s(campus, "lng"), "source_name", s(campus, "name"), "data", data);
    }

    private List<JsonObject> vehicles(String routeId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : list(db, "routes")) {
            if (!routeId.equals("all") && !routeId.equals(s(r, "route_id"))) continue;
            List<double[]> path = new ArrayList<>();
            JsonObject campus = db.getAsJsonObject("campus");
            path.add(new double[]{d(campus, "lat"), d(campus, "lng")});
            for (JsonElement id : r.getAsJsonArray("stops")) { JsonObject st = find(db, "stops", "id", id.getAsString()); path.add(new double[]{d(st, "lat"), d(st, "lng")}); }
            path.add(new double[]{d(r, "lat"), d(r, "lng")});
            double length = 0;
            for (int i = 1; i < path.size(); i++) length += distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
            for (JsonObject v : list(r, "vehicles")) {
                double along = ((System.currentTimeMillis() - started) / 1000.0 * 30 / 3.6 + d(v, "phase") * 2 * length) % (2 * length);
                if (along > length) along = 2 * length - along;
                double[] at = path.get(path.size() - 1);
                for (int i = 1; i < path.size(); i++) {
                    double leg = distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
                    if (along <= leg) {
                        double f = leg == 0 ? 0 : along / leg;
                        at = new double[]{path.get(i - 1)[0] + f * (path.get(i)[0] - path.get(i - 1)[0]), path.get(i - 1)[1] + f * (path.get(i)[1] - path.get(i - 1)[1])};
                        break;
                    }
                    along -= leg;
                }
                out.add(o("vehicle_id", s(v, "vehicle_id"), "vehicle_name", s(v, "vehicle_name"), "latitude", String.format(Locale.US, "%.6f", at[0]),
                        "longitude", String.format(Locale.US, "%.6f", at[1]), "vehicle_mobile", s(v, "mobile"), "main_route_id", s(r, "route_id")));
            }
        }
        return out;
    }

    // ---- MyGuardian ----

    private JsonObject guardian(String which, Map<String, String> q) {
        if (which.equals("user")) {
            if (q.containsKey("executeImage")) {
                JsonObject u = find(db, "guardian_users", "user_id", q.get("id"));
                return u == null || s(u, "photo").isEmpty() ? o("error", true, "image", "") : o("error", false, "image", s(u, "photo"));
            }
            if (q.containsKey("sessionData")) {
                StringBuilder sig = new StringBuilder();
                for (JsonObject[] w : watches(q.get("user_id"))) sig.append(s(w[0], "trip_id")).append(':').append(s(w[0], "status")).append(':').append(s(w[1], "is_accepted")).append(';');
                String before = seenByNumber.put(digits(q.get("user_id")), sig.toString());
                return o("error", false, "should_return", !sig.toString().equals(before == null ? "" : before));
            }
            if (q.containsKey("push_token")) {
                JsonObject u = find(db, "guardian_users", "user_id", q.get("user_id"));
                if (u == null) return o("error", true, "reason", "No such user");
                u.addProperty("push_token", q.get("push_token"));
                u.addProperty("device_info", q.get("device_info"));
                return o("error", false);
            }
            if (q.containsKey("mobile")) {
                for (JsonObject u : list(db, "guardian_users")) {
                    if (sameNumber(s(u, "mobile"), q.get("mobile"))) return o("error", true, "reason", "You are already in our family", "user_id", s(u, "user_id"), "csrf_token", s(u, "csrf_token"));
                }
                JsonObject u = pick(q, "username", "mobile", "email", "address", "fcm_token", "gender", "type", "photo");
                u.addProperty("user_id", String.valueOf(db.getAsJsonArray("guardian_users").size() + 1));
                u.addProperty("csrf_token", UUID.randomUUID().toString());
                db.getAsJsonArray("guardian_users").add(u);
                return o("error", false, "user_id", s(u, "user_id"), "csrf_token", s(u, "csrf_token"));
            }
            if (q.containsKey("guardian_id")) {
                JsonArray out = new JsonArray();
                for (JsonObject[] w : watches(q.get("guardian_id"))) {
                    JsonObject t = w[0];
                    out.add(o("id", s(w[1], "id"), "trip_id", s(t, "trip_id"), "guardian_name", s(t, "username"), "guardian_id", s(t, "phone"),
                            "travel_mode", s(t, "travel_mode"), "arrival_text", s(t, "arrival_text"), "time_distance_text", s(t, "time_distance_text"),
                            "source_location", s(t, "source_location"), "destination_location", s(t, "destination_location"),
                            "is_accepted", w[1].get("is_accepted").getAsInt(), "status", s(t, "status")));
                }
                return o("error", false, "guardian", out);
            }
        } else if (which.equals("trip")) {
            if (!q.containsKey("latitude_start")) {
                String id = q.containsKey("end_trip_id") ? q.get("end_trip_id") : q.get("trip_id");
                JsonObject t = find(db, "trips", "trip_id", id);
                if (t == null) return o("error", true, "reason", "No such trip");
                JsonArray steps = t.getAsJsonArray("steps");
                if (q.containsKey("coordinate_update")) {
                    if (t.get("ended").getAsBoolean()) return o("error", true, "reason", "Trip has ended");
                    steps.add(o("latitude", q.get("latitude"), "longitude", q.get("longitude"), "status", q.get("status"), "time", date("yyyy-MM-dd HH:mm:ss", 0)));
                    if (!digits(q.get("phone")).isEmpty()) t.addProperty("phone", digits(q.get("phone")));
                    return o("error", false, "steps", steps.size());
                }
                if (q.containsKey("executeUpdate")) return steps.size() == 0 ? o("error", true, "reason", "No position yet") : o("error", false, "trip_steps", steps.get(steps.size() - 1));
                if (q.containsKey("executeHistory")) return o("error", false, "trip_steps", steps);
                if (q.containsKey("executeWatchers")) {
                    JsonArray out = new JsonArray();
                    for (JsonObject c : list(t, "contacts")) out.add(pick(c, "guardian_id", "name", "is_accepted"));
                    return o("error", false, "contacts", out);
                }
                if (q.containsKey("executeEnd")) {
                    t.addProperty("ended", true);
                    t.addProperty("status", "ended");
                    t.addProperty("ended_at", date("yyyy-MM-dd HH:mm:ss", 0));
                    t.addProperty("forced", "true".equals(q.get("force")));
                    return o("error", false, "trip_id", s(t, "trip_id"));
                }
                if (q.containsKey("executeConnect")) {
                    t.addProperty("status", q.get("status"));
                    return o("error", false, "status", q.get("status"));
                }
                if (q.containsKey("executeAccepted") || q.containsKey("executeRejected")) {
                    boolean yes = q.containsKey("executeAccepted");
                    for (JsonObject c : list(t, "contacts")) {
                        if (!sameNumber(s(c, "guardian_id"), q.get("guardian_id"))) continue;
                        c.addProperty("is_accepted", yes ? 1 : 0);
                        c.addProperty("rejected", !yes);
                        return o("error", false, "trip_id", s(t, "trip_id"), "guardian_id", s(c, "guardian_id"), "is_accepted", yes ? 1 : 0);
                    }
                    return o("error", true, "reason", "Not a guardian of this trip");
                }
            } else {
                JsonObject u = find(db, "guardian_users", "user_id", q.get("user_id"));
                String id = String.valueOf(db.getAsJsonArray("trips").size() + 1);
                JsonObject t = o("trip_id", id, "slug", Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()), 36), "route_created_at", date("yyyy-MM-dd HH:mm:ss", 0),
                        "user_id", q.get("user_id"), "username", q.get("username"), "phone", u == null ? "" : digits(s(u, "mobile")),
                        "travel_mode", q.get("travel_mode"), "travel_time", q.get("travel_time"), "arrival_text", q.get("arrival_text"),
                        "time_distance_text", q.get("time_distance_text"), "source_location", q.get("latitude_start") + "&" + q.get("longitude_start"),
                        "destination_location", q.get("latitude_end") + "&" + q.get("longitude_end"), "status", q.get("status"), "ended", false,
                        "steps", new JsonArray(), "alerts", new JsonArray());
                JsonArray contacts = new JsonArray();
                for (Map.Entry<String, JsonElement> c : JsonParser.parseString(q.get("contacts")).getAsJsonObject().entrySet()) {
                    String[] idName = c.getValue().getAsString().split("&", 2);
                    contacts.add(o("id", "W" + nextId++, "guardian_id", digits(idName[0]), "name", idName.length > 1 ? idName[1] : "", "is_accepted", 0, "rejected", false));
                }
                t.add("contacts", contacts);
                db.getAsJsonArray("trips").add(t);
                return pick(t, "trip_id", "slug", "route_created_at");
            }
        } else if (which.equals("nervous")) {
            JsonObject t = find(db, "trips", "trip_id", q.get("trip_id"));
            if (t == null) return o("error", true, "reason", "No such trip");
            t.getAsJsonArray("alerts").add(o("type", q.get("type"), "location", q.get("location"), "time", date("yyyy-MM-dd HH:mm:ss", 0)));
            t.addProperty("status", q.get("type"));
            return o("error", false, "alerts", t.getAsJsonArray("alerts").size());
        }
        return o("error", true, "reason", "Unknown request");
    }

    /** Each [trip, contact] of a trip not ended that names this number as a guardian who has not refused. */
    private List<JsonObject[]> watches(String number) {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonObject t : list(db, "trips")) {
            if (t.get("ended").getAsBoolean()) continue;
            for (JsonObject c : list(t, "contacts")) if (sameNumber(s(c, "guardian_id"), number) && !c.get("rejected").getAsBoolean()) out.add(new JsonObject[]{t, c});
        }
        return out;
    }

    // ---- Google's Directions and Places ----

    private JsonObject maps(String api, Map<String, String> q) {
        if (api.equals("directions/json")) {
            // Origin and destination must be "lat,lng" text here. Addresses and place IDs, which
            // Google's Directions API also accepts, get INVALID_REQUEST.
            double[] a = latLng(q.get("origin")), b = latLng(q.get("destination"));
            if (a == null || b == null) return o("status", "INVALID_REQUEST", "routes", new JsonArray());
            String mode = q.containsKey("mode") ? q.get("mode") : "driving";
            // Travel time comes from a fixed speed per mode over the straight-line distance:
            // walking 5, bicycling 15, transit 25 and any other mode 40 km/h. Google uses road or
            // transit data instead. For example, 10 km driving gives 10000 / (40 / 3.6) = 900 s,
            // shown as "15 mins".
            double kmh = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 25 : 40;
            long metres = Math.round(distance(a[0], a[1], b[0], b[1]));
            long seconds = Math.round(metres / (kmh / 3.6));
            String line = polyline(a, b);
            JsonObject dist = o("text", metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000.0) : metres + " m", "value", metres);
            long mins = Math.max(1, Math.round(seconds / 60.0));
            JsonObject dur = o("text", (mins >= 60 ? mins / 60 + (mins / 60 == 1 ? " hour " : " hours ") : "") + (mins % 60 == 0 && mins >= 60 ? "" : mins % 60 + (mins % 60 == 1 ? " min" : " mins")), "value", seconds);
            JsonObject start = o("lat", a[0], "lng", a[1]), end = o("lat", b[0], "lng", b[1]);
            JsonArray steps = new JsonArray();
            steps.add(o("polyline", o("points", line), "distance", dist, "duration", dur, "start_location", start, "end_location", end, "travel_mode", mode.toUpperCase(Locale.ENGLISH)));
            JsonArray legs = new JsonArray();
            legs.add(o("distance", dist, "duration", dur, "start_location", start, "end_location", end, "steps", steps));
            JsonArray routes = new JsonArray();
            // Only one route is returned, even when alternatives=true would ask Google for more.
            routes.add(o("summary", "Direct", "overview_polyline", o("points", line), "legs", legs));
            return o("status", "OK", "routes", routes);
        }
        if (api.equals("place/autocomplete/json")) {
            String input = q.get("input");
            if (input == null || input.trim().isEmpty()) return o("status", "INVALID_REQUEST", "predictions", new JsonArray());
            JsonArray out = new JsonArray();
            // Predictions are the seeded places whose name or address contains the trimmed input,
            // case-insensitively, in seeded order. They lack the matched_substrings, terms and
            // types fields that Google adds. The location, radius and language parameters are
            // ignored.
            for (JsonObject p : list(db, "places")) {
                if (!(s(p, "name") + " " + s(p, "formatted_address")).toLowerCase(Locale.ENGLISH).contains(input.trim().toLowerCase(Locale.ENGLISH))) continue;
                out.add(o("place_id", s(p, "place_id"), "description", s(p, "name") + ", " + s(p, "formatted_address"),
                        "structured_formatting", o("main_text", s(p, "name"), "secondary_text", s(p, "formatted_address"))));
            }
            return o("status", out.size() > 0 ? "OK" : "ZERO_RESULTS", "predictions", out);
        }
        if (api.equals("place/details/json")) {
            // The result holds only place_id, name, formatted_address and geometry.location,
            // whatever the fields parameter asks for. Google returns the requested fields instead.
            JsonObject p = find(db, "places", "place_id", q.get("placeid"));
            return p == null ? o("status", "NOT_FOUND") : o("status", "OK", "result", place(p));
        }
        if (api.equals("place/nearbysearch/json")) {
            double[] at = latLng(q.get("location"));
            if (at == null) return o("status", "INVALID_REQUEST", "results", new JsonArray());
            // A missing radius becomes 50 km here, whereas Google requires radius unless
            // rankby=distance is given. Keyword, type and rankby are ignored. Results come nearest
            // first, not in Google's default prominence order.
            double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 50000;
            JsonArray out = new JsonArray();
            for (JsonObject p : nearest(at[0], at[1])) if (distance(at[0], at[1], d(p, "lat"), d(p, "lng")) <= radius) out.add(place(p));
            return o("status", out.size() > 0 ? "OK" : "ZERO_RESULTS", "results", out);
        }
        return o("status", "INVALID_REQUEST");
    }

    private static JsonObject place(JsonObject p) {
        return o("place_id", s(p, "place_id"), "name", s(p, "name"), "formatted_address", s(p, "formatted_address"),
                "geometry", o("location", o("lat", d(p, "lat"), "lng", d(p, "lng"))));
    }

    private List<JsonObject> nearest(double lat, double lng) {
        List<JsonObject> places = list(db, "places");
        places.sort((a, b) -> Double.compare(distance(lat, lng, d(a, "lat"), d(a, "lng")), distance(lat, lng, d(b, "lat"), d(b, "lng"))));
        return places;
    }

    /** Google's encoded polyline of the straight line a-b. */
    static String polyline(double[] a, double[] b) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] pt : new double[][]{a, b}) {
            long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
            for (long delta : new long[]{lat - prevLat, lng - prevLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) { out.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
                out.append((char) (v + 63));
            }
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double[] latLng(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- helpers ----

    private JsonObject user(String username) {
        for (JsonObject u : list(db, "users")) if (username != null && s(u, "username").equalsIgnoreCase(username.trim())) return u;
        return null;
    }

    private static String fullName(JsonObject u) {
        return (s(u, "first_name") + " " + s(u, "middle_name") + " " + s(u, "last_name")).replaceAll(" +", " ");
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    /** Phone numbers match on their last ten digits, so "+91 98..." and "9198..." are one number. */
    private static boolean sameNumber(String a, String b) {
        String x = digits(a), y = digits(b);
        return x.length() >= 10 && y.length() >= 10 && x.substring(x.length() - 10).equals(y.substring(y.length() - 10));
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(JsonObject o, String key, String field, String value) {
        for (JsonObject e : list(o, key)) if (s(e, field).equals(value)) return e;
        return null;
    }

    private static String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private static double d(JsonObject o, String k) { return o.get(k).getAsDouble(); }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (from.has(k)) out.add(k, from.get(k));
        return out;
    }

    private static JsonObject pick(Map<String, String> from, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.addProperty(k, from.get(k));
        return out;
    }

    private static JsonObject o(Object... kv) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) out.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return out;
    }

    private static String date(String pattern, int plusDays) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
    }

    /** A 96x96 PNG whose colour and band are made from the name. */
    private static byte[] png(String name) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = name.hashCode();
        g.setColor(new Color(h & 0xffffff));
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(~h & 0xffffff));
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    private static String cookie(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) for (String part : c.split(";")) if (part.trim().startsWith("VWSSESSION=")) return part.trim().substring(11);
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JsonElement body, String base) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String to) throws IOException {
        ex.getResponseHeaders().add("Location", to);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
